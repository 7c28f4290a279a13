/*
 * Holds one notice between two msisdns: its id, the action and sub-action codes, title, message,
 * read status and create time. Besides plain getters and setters, it formats the create time for
 * display and prints every field for logs.
 */
package com.pelbeza.ff.api.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A notice from the source msisdn to the target. action and subAction are ActionType and
 * SubActionType codes; status is Constants.NOTICE_UNREAD or NOTICE_READ. For a location result
 * the message holds the LocResult as JSON.
 */
public class Notification {

	/**
	 * Every int field starts at -1, so a field that was never set differs from a real 0.
	 */
	private int notificationId = -1;
	private int serviceId = -1;
	private int channelId = -1;
	private String sourceMsisdn;
	private String targetMsisdn;
	private int action = -1;
	private int subAction = -1;
	private String title;
	private String message;
	private int status = -1;
	/**
	 * createTime is stored and returned as the same Date object, with no copy in either direction.
	 */
	private Date createTime;

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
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

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getSubAction() {
		return subAction;
	}

	public void setSubAction(int subAction) {
		this.subAction = subAction;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * The create time as the list shows it, such as "Mar 05 2012 14:30"; empty when unset.
	 */
	public String getCreateTimeStr() {
		// A null time gives an empty string instead of the exception SimpleDateFormat.format
		// throws on null.
		if (createTime == null) {
			return "";
		}
		// A new formatter is built on each call, so no SimpleDateFormat state is shared between
		// callers. It uses the default locale and time zone, so MMM gives a month name in that
		// locale, dd pads the day to two digits, and HH gives a 24-hour hour, with 2 pm shown as
		// 14.
		return new SimpleDateFormat("MMM dd yyyy HH:mm").format(createTime);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("notificationId=" + notificationId);
		sb.append(", serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", targetMsisdn=" + targetMsisdn);
		sb.append(", action=" + action);
		sb.append(", subAction=" + subAction);
		sb.append(", title=" + title);
		sb.append(", message=" + message);
		sb.append(", status=" + status);
		// Here createTime prints through Date.toString, not through the getCreateTimeStr pattern.
		sb.append(", createTime=" + createTime);
		return sb.toString();
	}
}
