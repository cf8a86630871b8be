package com.landeto.mobile.config;

/**
 * Thrown when a requested configuration has not been loaded.
 * 
 */
public class ConfigNotLoadedException extends Exception {

	/**
	 * Auto-Generated SerialUID
	 */
	private static final long serialVersionUID = -8518865456339597456L;
	/**
	 * No constructor sets these public fields, so the thrower assigns them directly.
	 */
	public String key;
	public String defaultValue;
}
