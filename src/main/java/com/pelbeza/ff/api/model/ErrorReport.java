/*
 * Describes a complaint about one location result: the refId that names that result, both msisdns,
 * an error code kept as text, free-form comments, and the service and channel ids. The class only
 * stores these values and prints them in declaration order.
 */
package com.pelbeza.ff.api.model;

/**
 * A user's report on a location result that went wrong.
 */
public class ErrorReport {

	/**
	 * Ids start at -1, so an unset id is visible in toString; all the String fields stay null
	 * until they are set.
	 */
	private int serviceId = -1;
	private int channelId = -1;
	/**
	 * refId is only stored and printed here, and nothing in this class checks that it names an
	 * existing result.
	 */
	private String refId;
	private String sourceMsisdn;
	private String targetMsisdn;
	private String errorCode;
	private String comments;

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

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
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

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", refId=" + refId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", targetMsisdn=" + targetMsisdn);
		sb.append(", errorCode=" + errorCode);
		sb.append(", comments=" + comments);
		return sb.toString();
	}
}
