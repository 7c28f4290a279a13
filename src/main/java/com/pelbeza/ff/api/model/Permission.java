/*
 * Carries one permission message between two msisdns: its type code, the linked notification id,
 * and the service and channel ids. It is a plain bean whose toString prints all six fields.
 */
package com.pelbeza.ff.api.model;

/**
 * A permission request between two msisdns; permissionType is a PermissionType code, and notificationId names the request that an OK answers.
 */
public class Permission {

	/**
	 * Ids start at -1, like the other models, and the msisdns start null.
	 */
	private int serviceId = -1;
	private int channelId = -1;
	private String sourceMsisdn;
	private String targetMsisdn;
	/**
	 * -1 marks a type that was never set.
	 */
	private int permissionType = -1;
	/**
	 * -1 means no request is linked, as when the message is a new request rather than an answer;
	 * Harness.friends sends -1 with ADD and the real id with OK.
	 */
	private int notificationId = -1;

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

	public int getPermissionType() {
		return permissionType;
	}

	public void setPermissionType(int permissionType) {
		this.permissionType = permissionType;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", targetMsisdn=" + targetMsisdn);
		sb.append(", permissionType=" + permissionType);
		sb.append(", notificationId=" + notificationId);
		return sb.toString();
	}
}
