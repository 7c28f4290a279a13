/*
 * Loads a properties file from a path into a shared static Properties table and answers lookups
 * from it, so getInstance must run before getProperty returns loaded values.
 */
package com.pelbeza.app.android.ff.util;

import java.io.FileInputStream;
import java.util.Properties;

public final class ConfigProperties {

	public static ConfigProperties instance = null;

	public static String file_properties = null;
	public static Properties ppty = null;

	private ConfigProperties() {
	}

	public static ConfigProperties getInstance(String filename)
	throws Exception {
		try {
			ppty = new Properties();
			FileInputStream in = new FileInputStream(filename);
			ppty.load(in);
			in.close();
		} catch (Exception e) {
			// Any load failure becomes this RuntimeException, whatever its real cause.
			throw(new RuntimeException("File - "+ filename + " not found in the working directory"));
		}
		return instance;
	}

	/**
	 * Returns the loaded value, null for an absent key, or the key itself while no file has been
	 * loaded.
	 */
	public static String getProperty(String key) {
		try {
			key = ppty.getProperty(key);
		} catch (Exception ex) {
		}
		return key;
	}
}
