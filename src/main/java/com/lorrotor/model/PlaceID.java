/*
 * Identifies a place; equality and hashing come from ModelID by text.
 */
package com.lorrotor.model;

public class PlaceID extends ModelID {

	public PlaceID(String id) {
		super(id);
	}
}
