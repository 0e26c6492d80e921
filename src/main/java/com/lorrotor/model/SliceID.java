package com.lorrotor.model;

public class SliceID {

	private final String id;

	public SliceID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SliceID && String.valueOf(id).equals(String.valueOf(((SliceID) other).id));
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
