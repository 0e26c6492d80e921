package com.lorrotor.model;

public class PlaceID {

	private final String id;

	public PlaceID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PlaceID && String.valueOf(id).equals(String.valueOf(((PlaceID) other).id));
	}

	@Override
	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
