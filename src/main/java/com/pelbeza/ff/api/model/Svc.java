/*
 * Carries one service request: source and target numbers, service, channel, keyword, action and
 * sub-action, plus a slot for whatever response object the handler produces. The full constructor
 * fills every field except respObject, which is set only through its setter afterwards.
 */
package com.pelbeza.ff.api.model;

public class Svc {

	private String refId;
	private int serviceId;
	private int channelId;
	private String moId;
	private int seqId;
	private String sourceMsisdn;
	private String targetMsisdn;
	private String keyword;
	private int action;
	private int subAction;
	/**
	 * Typed as Object, so readers must cast it to whatever was stored; nothing here checks its
	 * type.
	 */
	private Object respObject;

	/**
	 * Leaves the int fields at 0 and the Strings and respObject null, for filling through setters.
	 */
	public Svc() {

	}

	public Svc(String refId, int serviceId, int channelId, String moId,
			int seqId, String sourceMsisdn, String targetMsisdn,
			String keyword, int action, int subAction) {
		this.refId = refId;
		this.serviceId = serviceId;
		this.channelId = channelId;
		this.moId = moId;
		this.seqId = seqId;
		this.sourceMsisdn = sourceMsisdn;
		this.targetMsisdn = targetMsisdn;
		this.keyword = keyword;
		this.action = action;
		this.subAction = subAction;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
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

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public int getSeqId() {
		return seqId;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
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

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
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

	public Object getRespObject() {
		return respObject;
	}

	public void setRespObject(Object respObject) {
		this.respObject = respObject;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("refId=" + refId);
		sb.append(", serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", moId=" + moId);
		sb.append(", seqId=" + seqId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", targetMsisdn=" + targetMsisdn);
		sb.append(", keyword=" + keyword);
		sb.append(", action=" + action);
		sb.append(", subAction=" + subAction);
		// The concatenation prints respObject through its own toString, or null when it is unset.
		sb.append(", respObject=" + respObject);
		return sb.toString();
	}
}
