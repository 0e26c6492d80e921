package com.lorrotor.model;

/**
 * An id of the model; ids are equal when their type and text are.
 */
public abstract class ModelID {

	private final String id;

	protected ModelID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && String.valueOf(id).equals(String.valueOf(((ModelID) other).id));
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
