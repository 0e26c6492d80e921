package com.lorrotor.model;

/**
 * Names a slice by its place and slice ids; two references are equal when both ids are.
 */
public class SliceReference {

	private final PlaceID placeID;
	private final SliceID sliceID;

	public SliceReference(PlaceID placeID, SliceID sliceID) {
		this.placeID = placeID;
		this.sliceID = sliceID;
	}

	public PlaceID getPlaceID() {
		return placeID;
	}

	public SliceID getSliceID() {
		return sliceID;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SliceReference && placeID.equals(((SliceReference) other).placeID)
				&& sliceID.equals(((SliceReference) other).sliceID);
	}

	@Override
	public int hashCode() {
		return placeID.hashCode() * 31 + sliceID.hashCode();
	}
}
