/*
 * Reads a place document from "place/<id>" on the server and links its slices to the place.
 */
package com.lorrotor.model.persistence;

import com.google.gson.Gson;
import com.lorrotor.model.Place;
import com.lorrotor.model.PlaceID;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reads places from the server.
 */
public class PlaceIO {

	private static final PlaceIO DEFAULT = new PlaceIO();

	public static PlaceIO getDefault() {
		return DEFAULT;
	}

	public Place read(PlaceID placeID, IMonsoon monsoon, IProgressMonitor monitor) throws IOException {
		Place place = new Gson().fromJson(
				new InputStreamReader(monsoon.open("place/" + placeID.getID()), StandardCharsets.UTF_8), Place.class);
		// init sets each slice's place; without it a slice's getPlaceId wraps null.
		return place.init();
	}
}
