/*
 * Records one location share: the sharing msisdn, the provider and address of the location, the
 * outcome code, and the service and channel ids. It is a plain bean whose toString lists all six
 * fields.
 */
package com.pelbeza.ff.api.model;

/**
 * A location shared on Facebook.
 */
public class FBHistory {

	/**
	 * -1 marks an id that was never set; the String fields start null.
	 */
	private int serviceId = -1;
	private int channelId = -1;
	private String sourceMsisdn;
	private String provider;
	/**
	 * Held as text, like resultCode in Result and BlockResult, so it is printed exactly as stored.
	 */
	private String resultCode;
	private String address;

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

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", provider=" + provider);
		sb.append(", resultCode=" + resultCode);
		sb.append(", address=" + address);
		return sb.toString();
	}
}
