/*
 * Identifies a slice; equal to another SliceID with the same text.
 */
package com.lorrotor.model;

public class SliceID extends ModelID {

	public SliceID(String id) {
		super(id);
	}
}
