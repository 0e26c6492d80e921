/*
 * A profile's component, identified here only by its id.
 */
package com.lorrotor.model;

public interface ILorrotorInstallable {

	String getId();
}
