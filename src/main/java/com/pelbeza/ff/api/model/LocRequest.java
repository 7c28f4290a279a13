/*
 * Carries one location request: the asking source msisdn, the target msisdn, and the service and
 * channel ids. The class only stores these values and prints them.
 */
package com.pelbeza.ff.api.model;

/**
 * A request from the source msisdn to find the target's location.
 */
public class LocRequest {

	/**
	 * Ids start at -1, so an id left unset shows as -1 in toString; the msisdns start null.
	 */
	private int serviceId = -1;
	private int channelId = -1;
	private String sourceMsisdn;
	private String targetMsisdn;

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

	public String getTargetMsisdn() {
		return targetMsisdn;
	}

	public void setTargetMsisdn(String targetMsisdn) {
		this.targetMsisdn = targetMsisdn;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		// Fields print in declaration order as name=value pairs joined by commas.
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", targetMsisdn=" + targetMsisdn);
		return sb.toString();
	}
}
