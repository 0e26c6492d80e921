package com.lorrotor.client.common.util;

/**
 * What an installation was made from, as one comparable text.
 */
public interface IInstallChangeCheck {

	String getDescription();
}
