/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelbeza.app.android.ff.util;

public class ConfigUtil {
	
}
