/*
 * Pairs a User with a LocResult. Setting the user also applies a nickname from a pool of
 * per-thread maps kept by NickNameMapPoolUtil. The nickname appears only if the calling thread's
 * map was registered under its thread name before setUser runs.
 */
package com.pelbeza.ff.api.model;

import com.pelbeza.ff.api.util.NickNameMapPoolUtil;

import java.io.Serializable;
import java.util.Map;

public class Friend implements Serializable {

	private static final long serialVersionUID = 2129187174112962363L;
	
	private User user;
	private LocResult locResult;
	
	public User getUser() {
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
		
		// Apply the nickname registered for this user in the current thread's nickname map
		if (this.user != null) {
			Map<String, Map<String, String>> nickNameMapPool = NickNameMapPoolUtil.getPool();
			if (nickNameMapPool != null) {
				// The pool is keyed by thread name, so a thread with no entry leaves the nick
				// untouched.
				Map<String, String> nickNameMap = nickNameMapPool.get(Thread.currentThread().getName());
				if (nickNameMap != null) {
					String nick = nickNameMap.get(user.getMsisdn());
					if (nick != null && nick.length() > 0) {
						// Changes the caller's User object itself, so anyone else holding that
						// object also sees the new nick.
						this.user.setNick(nick);
					}
				}
			}
		}
	}

	public LocResult getLocResult() {
		return locResult;
	}

	public void setLocResult(LocResult locResult) {
		this.locResult = locResult;
	}

	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("user=" + user);
		stringBuffer.append(", locResult=" + locResult);
		return stringBuffer.toString();
	}
}
