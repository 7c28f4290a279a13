package com.pelbeza.ff.api.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists of blocked msisdns kept per thread, keyed by the thread's name. OkFriend.setUser reads
 * the list of the thread that calls it.
 */
public class BlockedFriendsPoolUtil {

	private static final Map<String, List<String>> pool = new ConcurrentHashMap<String, List<String>>();

	private BlockedFriendsPoolUtil() {
	}

	public static Map<String, List<String>> getPool() {
		return pool;
	}
}
