/*
 * Extends Friend with a block flag that is worked out when the user is set, by looking up the
 * user's number in a list of blocked numbers that BlockedFriendsPoolUtil keeps under the current
 * thread's name.
 */
package com.pelbeza.ff.api.model;

import com.pelbeza.ff.api.common.Constants;
import com.pelbeza.ff.api.util.BlockedFriendsPoolUtil;

import java.util.List;

public class OkFriend extends Friend {

	private static final long serialVersionUID = -3840540740773624510L;

	private int isBlocked = 0;

	@Override
	public void setUser(User user) {
		// The superclass is set first, so the null check below reads the new user.
		super.setUser(user);
		if(super.getUser() != null) {
			// blocked list is kept per request thread
			List<String> blockedList = (List<String>) BlockedFriendsPoolUtil.getPool()
					.get(Thread.currentThread().getName());
			// A match only raises the flag; nothing here resets it to 0, so setIsBlocked must be
			// used to clear it.
			if(blockedList!=null && blockedList.contains(user.getMsisdn())) {
				this.isBlocked = Constants.INT_TRUE;
			}
		}
	}
	
	public int getIsBlocked() {
		return isBlocked;
	}

	public void setIsBlocked(int isBlocked) {
		this.isBlocked = isBlocked;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getUser());
		sb.append(", isBlocked=" + isBlocked);
		return sb.toString();
	}
}
