/*
 * Carries one hide or show order for a single msisdn, together with its service and channel ids.
 * The class only stores the values and prints them.
 */
package com.pelbeza.ff.api.model;

/**
 * Hides (isHidden 1) or shows (0) the location of a msisdn to others.
 */
public class HideInfo {

	private int serviceId = -1;
	private int channelId = -1;
	/**
	 * A single msisdn stands alone here, unlike the source and target pair that the other orders
	 * carry.
	 */
	private String msisdn;
	/**
	 * Starts at -1, so a flag that was never set differs from both 1 and 0.
	 */
	private int isHidden = -1;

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

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public int getIsHidden() {
		return isHidden;
	}

	public void setIsHidden(int isHidden) {
		this.isHidden = isHidden;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", msisdn=" + msisdn);
		sb.append(", isHidden=" + isHidden);
		return sb.toString();
	}
}
