/*
 * Carries one block or unblock order: a source msisdn, the list of target msisdns it applies to,
 * the flag, and the service and channel ids. The class only stores these values and prints them.
 */
package com.pelbeza.ff.api.model;

import java.util.List;

/**
 * Blocks (isBlocked 1) or unblocks (0) the target msisdns for the source.
 */
public class BlockInfo {

	private int serviceId = -1;
	private int channelId = -1;
	private String sourceMsisdn;
	/**
	 * Null until set; the setter stores the caller's list itself, not a copy, so later changes to
	 * that list show here too.
	 */
	private List<String> targetMsisdnList;
	/**
	 * Starts at -1, which is neither of the two flag values, so a flag that was never set can be
	 * told apart from a real order.
	 */
	private int isBlocked = -1;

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

	public List<String> getTargetMsisdnList() {
		return targetMsisdnList;
	}

	public void setTargetMsisdnList(List<String> targetMsisdnList) {
		this.targetMsisdnList = targetMsisdnList;
	}

	public int getIsBlocked() {
		return isBlocked;
	}

	public void setIsBlocked(int isBlocked) {
		this.isBlocked = isBlocked;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		// List.toString prints the targets in brackets, such as [601, 602], or prints null when no
		// list was set.
		sb.append(", targetMsisdnList=" + targetMsisdnList);
		sb.append(", isBlocked=" + isBlocked);
		return sb.toString();
	}
}
