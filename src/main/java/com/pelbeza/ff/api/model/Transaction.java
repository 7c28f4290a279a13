/*
 * Holds one transaction record as plain mutable fields, each exposed through a matching getter and
 * setter with no checks, conversion or defaults, so int and long fields read 0 and object fields
 * read null until set. toString is the only method with logic: it writes every field as name=value
 * pairs separated by commas, and it expands the reserved5 Blob into its individual byte values.
 * Nothing in the class depends on call order, so calling toString on a fresh instance simply
 * prints zeros and nulls.
 */
package com.pelbeza.ff.api.model;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;

public class Transaction {
	private String refId;
	private int serviceId;
	private int channelId;
	private int node;
	private String moId;
	private int seqId;
	private String sourceMsisdn;
	private String targetMsisdn;
	private String keyword;
	private int action;
	private int subAction;
	private String params;
	private String resultCode;
	private String reserved1;
	private String reserved2;
	private String reserved3;
	private String reserved4;
	/**
	 * Only field that is not a plain value: toString reads its contents through JDBC, so printing
	 * an instance reads the Blob itself, not just a stored reference.
	 */
	private Blob reserved5;
	/**
	 * Like every other int field in this class, these have no initializer and read 0 until set,
	 * unlike the -1 defaults used in User.
	 */
	private int requeueRequired;
	private int requeueResult;
	private int responseSent;
	private long overallSpentTime;
	private long svcSpentTime;
	private Date createTime;
	private Date updateTime;
	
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
	public int getNode() {
		return node;
	}
	public void setNode(int node) {
		this.node = node;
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
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getReserved1() {
		return reserved1;
	}
	public void setReserved1(String reserved1) {
		this.reserved1 = reserved1;
	}
	public String getReserved2() {
		return reserved2;
	}
	public void setReserved2(String reserved2) {
		this.reserved2 = reserved2;
	}
	public String getReserved3() {
		return reserved3;
	}
	public void setReserved3(String reserved3) {
		this.reserved3 = reserved3;
	}
	public String getReserved4() {
		return reserved4;
	}
	public void setReserved4(String reserved4) {
		this.reserved4 = reserved4;
	}
	public Blob getReserved5() {
		return reserved5;
	}
	public void setReserved5(Blob reserved5) {
		this.reserved5 = reserved5;
	}
	public int getRequeueRequired() {
		return requeueRequired;
	}
	public void setRequeueRequired(int requeueRequired) {
		this.requeueRequired = requeueRequired;
	}
	public int getRequeueResult() {
		return requeueResult;
	}
	public void setRequeueResult(int requeueResult) {
		this.requeueResult = requeueResult;
	}
	public int getResponseSent() {
		return responseSent;
	}
	public void setResponseSent(int responseSent) {
		this.responseSent = responseSent;
	}
	public long getOverallSpentTime() {
		return overallSpentTime;
	}
	public void setOverallSpentTime(long overallSpentTime) {
		this.overallSpentTime = overallSpentTime;
	}
	public long getSvcSpentTime() {
		return svcSpentTime;
	}
	public void setSvcSpentTime(long svcSpentTime) {
		this.svcSpentTime = svcSpentTime;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	@Override
	public String toString() {
		// Appends in a fixed order that mostly follows the field declarations, except that
		// resultCode is printed before params.
		StringBuffer sb = new StringBuffer();
		sb.append("refId=" + this.refId);
		sb.append(", serviceId=" + this.serviceId);
		sb.append(", channelId=" + this.channelId);
		sb.append(", node=" + this.node);
		sb.append(", moId=" + this.moId);
		sb.append(", seqId=" + this.seqId);
		sb.append(", sourceMsisdn=" + this.sourceMsisdn);
		sb.append(", targetMsisdn=" + this.targetMsisdn);
		sb.append(", keyword=" + this.keyword);
		
		sb.append(", action=" + this.action);
		sb.append(", subAction=" + this.subAction);
		sb.append(", resultCode=" + this.resultCode);
		sb.append(", params=" + this.params);
		
		sb.append(", reserved1=" + this.reserved1);
		sb.append(", reserved2=" + this.reserved2);
		sb.append(", reserved3=" + this.reserved3);
		sb.append(", reserved4=" + this.reserved4);
		sb.append(", reserved5=");
		// Blob positions are 1-based under JDBC, so reading from position 1 for length() bytes
		// takes the whole content; the long length is cast to int because getBytes takes an int
		// count.
		try {
			if(this.reserved5 != null) {
				byte[] bytesInBlob = this.reserved5.getBytes(1, (int)this.reserved5.length());
				// Each byte is written as a signed decimal followed by a bar, so bytes 0x01 and
				// 0xFE print as 1|-2|, with a trailing bar right before ", requeueRequired=".
				for(int i=0; i<bytesInBlob.length; i++) {
					sb.append(bytesInBlob[i] + "|");
				}
				
			} else {
				sb.append("null");
			}
		} catch (SQLException e) {
			// Only length() and getBytes can throw here, and both run before any byte is appended,
			// so a failed read yields the same "null" text as an absent Blob.
			sb.append("null");
		}
		
		sb.append(", requeueRequired=" + this.requeueRequired);
		sb.append(", requeueResult=" + this.requeueResult);
		sb.append(", responseSent=" + this.responseSent);
		sb.append(", overallSpentTime=" + this.overallSpentTime);
		sb.append(", svcSpentTime=" + this.svcSpentTime);
		// Dates print through Date.toString, or as null when unset.
		sb.append(", createTime=" + this.createTime);
		sb.append(", updateTime=" + this.updateTime);
		return sb.toString();
	}
}
