package com.lorrotor.model;

/**
 * FIXED keeps the profile's slice, LATEST follows the newest slice of the place.
 */
public enum UpdateStrategy {
	FIXED, LATEST
}
