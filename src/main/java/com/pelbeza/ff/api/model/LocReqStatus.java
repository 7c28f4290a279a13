/*
 * Reports the state of a location request between a source number and a target number for a
 * service and channel. It holds whether the request is pending, how many are pending, its charge
 * and a notification text. Values come in one at a time through setters or all at once through the
 * full constructor, and toString prints all eight fields.
 */
package com.pelbeza.ff.api.model;

public class LocReqStatus {
	private int serviceId;
	private int channelId;
	private String sourceMsisdn;
	private String targetMsisdn;
	private int isPending;
	private int pendingCount;
	/**
	 * A short, like ChargingRequest's billPrice, so the charge must fit in -32768 to 32767.
	 */
	private short locReqCharge;
	private String notification;

	/**
	 * Every numeric field starts at -1, so an unset isPending or pendingCount differs from a real
	 * 0; the strings stay null.
	 */
	public LocReqStatus() {
		serviceId = -1;
		channelId = -1;
		isPending = -1;
		pendingCount = -1;
		locReqCharge = -1;
	}
	
	/**
	 * Stores each value as given, without checks; the super() call runs Object's constructor and
	 * adds nothing.
	 */
	public LocReqStatus(int serviceId, int channelId, String sourceMsisdn, String targetMsisdn,
			int isPending, int pendingCount, short locReqCharge, String notification) {
		super();
		this.serviceId = serviceId;
		this.channelId = channelId;
		this.sourceMsisdn = sourceMsisdn;
		this.targetMsisdn = targetMsisdn;
		this.isPending = isPending;
		this.pendingCount = pendingCount;
		this.locReqCharge = locReqCharge;
		this.notification = notification;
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

	public String getTargetMsisdn() {
		return targetMsisdn;
	}

	public void setTargetMsisdn(String targetMsisdn) {
		this.targetMsisdn = targetMsisdn;
	}

	public int getIsPending() {
		return isPending;
	}

	public void setIsPending(int isPending) {
		this.isPending = isPending;
	}

	public int getPendingCount() {
		return pendingCount;
	}

	public void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public short getLocReqCharge() {
		return locReqCharge;
	}

	public void setLocReqCharge(short locReqCharge) {
		this.locReqCharge = locReqCharge;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", targetMsisdn=" + targetMsisdn);
		sb.append(", isPending=" + isPending);
		sb.append(", pendingCount=" + pendingCount);
		sb.append(", locReqCharge=" + locReqCharge);
		sb.append(", notification=" + notification);
		return sb.toString();
	}
}
