/*
 * Marks a Friend as blocked; its toString prints only the wrapped user and leaves out the location
 * result.
 */
package com.pelbeza.ff.api.model;

public class BlockedFriend extends Friend {

	private static final long serialVersionUID = 5287870447496955077L;
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getUser());
		return sb.toString();
	}
}
