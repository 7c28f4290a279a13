/*
 * Copies the service id, channel id, source number and friend map out of an API ContactMapping
 * into a mutable holder. The friend map becomes an immutable Guava copy, so later changes to the
 * source map do not show here.
 */
package com.pelbeza.app.android.ff.util;

import com.pelbeza.ff.api.model.ContactMapping;
import com.google.common.collect.ImmutableMap;

public class CustomContactMapping {
	private int serviceId = -1;
	private int channelId = -1;
	private String sourceMsisdn;
    private ImmutableMap friendMap;

	public CustomContactMapping(ContactMapping cm) {
		this.serviceId = cm.getServiceId();
		this.channelId = cm.getChannelId();
		this.sourceMsisdn = cm.getSourceMsisdn();
		// A null source map leaves friendMap null. copyOf throws NullPointerException if the map
		// holds a null key or value.
		if(cm.getFriendMap() != null) {
			friendMap = ImmutableMap.copyOf(cm.getFriendMap());
		}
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
	public ImmutableMap getFriendMap() {
		return friendMap;
	}
	public void setFriendMap(ImmutableMap friendMap) {
		this.friendMap = friendMap;
	}
}
