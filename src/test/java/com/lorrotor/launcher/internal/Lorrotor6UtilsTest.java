/*
 * Checks how Lorrotor6Utils picks the mode from the lorrotor.mode system property and the team,
 * and how orderResult reorders; the property is cleared after each test.
 */
package com.lorrotor.launcher.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class Lorrotor6UtilsTest {

	@AfterEach
	public void reset() {
		System.clearProperty("lorrotor.mode");
	}

	@Test
	public void modePrecedence() {
		// Without the property the team decides: "acme" gives true, while userdata and null give
		// false. LORROTOR5 forces false, lorrotor6 forces true, and an unknown value falls back to
		// the team.
		assertTrue(Lorrotor6Utils.useLorrotor6("p", "acme"));
		assertFalse(Lorrotor6Utils.useLorrotor6("p", "userdata"));
		assertFalse(Lorrotor6Utils.useLorrotor6("p", null));
		System.setProperty("lorrotor.mode", "LORROTOR5");
		assertFalse(Lorrotor6Utils.useLorrotor6("p", "acme"));
		System.setProperty("lorrotor.mode", "lorrotor6");
		assertTrue(Lorrotor6Utils.useLorrotor6("p", "userdata"));
		assertFalse(Lorrotor6Utils.useLorrotor6("00000000", "acme"));
		System.setProperty("lorrotor.mode", "other");
		assertTrue(Lorrotor6Utils.useLorrotor6("p", "acme"));
	}

	@Test
	public void orderResultMovesTheLatestFirst() {
		// The largest value moves to the front and the rest keep their order, so {3,7,5} becomes
		// {7,3,5}.
		assertArrayEquals(new long[] { 7, 3, 5 }, Lorrotor6Utils.orderResult(new long[] { 3, 7, 5 }));
		assertArrayEquals(new long[] { 9, 1, 2 }, Lorrotor6Utils.orderResult(new long[] { 1, 2, 9 }));
		assertArrayEquals(new long[] { 0 }, Lorrotor6Utils.orderResult(new long[1]));
	}
}
