/*
 * Groups a source number's friends for one service and channel in friendMap, a map from string
 * keys to User values. The ids default to -1, and toString prints the map through the map's own
 * toString.
 */
package com.pelbeza.ff.api.model;

import java.util.Map;

public class ContactMapping {

	private int serviceId;
	private int channelId;
	private String sourceMsisdn;
	/**
	 * Stays null until setFriendMap is called. The setter stores the caller's map reference
	 * directly, so later changes the caller makes show up here.
	 */
	private Map<String, User> friendMap;

	public ContactMapping() {
		serviceId = -1;
		channelId = -1;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public String getSourceMsisdn() {
		return sourceMsisdn;
	}

	public void setSourceMsisdn(String sourceMsisdn) {
		this.sourceMsisdn = sourceMsisdn;
	}

	public Map<String, User> getFriendMap() {
		return friendMap;
	}

	public void setFriendMap(Map<String, User> friendMap) {
		this.friendMap = friendMap;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", friendMap=" + friendMap);
		return sb.toString();
	}
}
