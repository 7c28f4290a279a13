package com.pelbeza.ff.api.common;

import com.pelbeza.app.android.ff.util.ConfigProperties;

/**
 * Hands out the property holder, loaded once from the settings file shipped with the code.
 */
public class Resources {

	/**
	 * Name of the settings file; it is read from the class path first, then from the working
	 * directory.
	 */
	public static final String PROPERTIES_FILE = "ffapi.properties";

	private static boolean loaded = false;

	private Resources() {
	}

	public static synchronized ConfigProperties getPptyUtil() {
		if (!loaded) {
			try {
				java.net.URL url = Resources.class.getClassLoader().getResource(PROPERTIES_FILE);
				ConfigProperties.getInstance(url != null ? new java.io.File(url.toURI()).getPath() : PROPERTIES_FILE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loaded = true;
		}
		return ConfigProperties.instance;
	}
}
