package com.pelbeza.ff.api.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nickname maps (msisdn to nick) kept per thread, keyed by the thread's name. Friend.setUser reads
 * the map of the thread that calls it.
 */
public class NickNameMapPoolUtil {

	private static final Map<String, Map<String, String>> pool = new ConcurrentHashMap<String, Map<String, String>>();

	private NickNameMapPoolUtil() {
	}

	public static Map<String, Map<String, String>> getPool() {
		return pool;
	}
}
