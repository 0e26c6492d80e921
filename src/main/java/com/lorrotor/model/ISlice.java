package com.lorrotor.model;

/**
 * A slice of a place: which repository holds each component.
 */
public interface ISlice {

	SliceID getSliceID();

	PlaceID getPlaceId();

	/**
	 * The fragment that amends this slice, or null.
	 */
	ISlice getSliceFragment();

	boolean isUndefined();

	boolean isExperimental();

	/**
	 * The repository location of the component, relative to the server, or null.
	 */
	String getLocation(String componentId);
}
