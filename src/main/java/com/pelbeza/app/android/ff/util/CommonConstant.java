package com.pelbeza.app.android.ff.util;

public class CommonConstant {

	/**
	 * Not final, so reads see the current value rather than an inlined constant.
	 */
	public static int LOGOUT = 1;

	/**
	 * private constructor for utility class
	 */
	private CommonConstant() {
	}

}
