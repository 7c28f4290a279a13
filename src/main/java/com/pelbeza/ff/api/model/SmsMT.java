/*
 * Models one outgoing text message as a mutable bean: routing by channel, short code and service,
 * the requesting, charged and target numbers, callback details, billing fields, message body and
 * type, a transaction id, four extension strings, and create and update times. It has no logic
 * beyond getters, setters and toString, so any rule on these values, such as which status or
 * processFlag values are valid, lives in the code that fills it.
 */
package com.pelbeza.ff.api.model;

import java.util.Date;

/**
 * SMS MT (Mobile Terminated) object
 *
 */
public class SmsMT {
	/**
	 * Int fields such as id, channelId, billPrice, serviceId and isNormalize default to 0 when
	 * unset, so 0 cannot be told apart from a value never filled; String fields default to null.
	 */
	private int id;
	private int channelId;
	private String status;
	private String processFlag;
	private String moId;
	private String requestMsisdn;
	/**
	 * The requesting, charged and target numbers are separate fields with no check linking them,
	 * so the charged number can be set apart from the requester.
	 */
	private String chargeMsisdn;
	private String targetMsisdn;
	private String targetTelco;
	private String callBackNumber;
	private String callBackUrl;
	private String carrierBillId;
	private String billType;
	/**
	 * Stored as an int here, while PromoStatus keeps its price as a short, so copying from this
	 * field to that one needs a cast and loses values above 32767.
	 */
	private int billPrice;
	private String messageType;
	private String message;
	private String tranId;
	private int serviceId;
	private String shortCode;
	/**
	 * The four extend fields are plain strings with no format rule here; their content is set by
	 * whatever code writes them.
	 */
	private String extendA;
	private String extendB;
	private String extendC;
	private String extendD;
	private int isNormalize;
	/**
	 * The setters keep the Date object passed in, not a copy, so later changes to the caller's
	 * Date show up here, and the getters hand out that same object.
	 */
	private Date createTime;
	private Date updateTime;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getChannelId() {
		return channelId;
	}
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getProcessFlag() {
		return processFlag;
	}
	public void setProcessFlag(String processFlag) {
		this.processFlag = processFlag;
	}
	public String getMoId() {
		return moId;
	}
	public void setMoId(String moId) {
		this.moId = moId;
	}
	public String getRequestMsisdn() {
		return requestMsisdn;
	}
	public void setRequestMsisdn(String requestMsisdn) {
		this.requestMsisdn = requestMsisdn;
	}
	public String getChargeMsisdn() {
		return chargeMsisdn;
	}
	public void setChargeMsisdn(String chargeMsisdn) {
		this.chargeMsisdn = chargeMsisdn;
	}
	public String getTargetMsisdn() {
		return targetMsisdn;
	}
	public void setTargetMsisdn(String targetMsisdn) {
		this.targetMsisdn = targetMsisdn;
	}
	public String getTargetTelco() {
		return targetTelco;
	}
	public void setTargetTelco(String targetTelco) {
		this.targetTelco = targetTelco;
	}
	public String getCallBackNumber() {
		return callBackNumber;
	}
	public void setCallBackNumber(String callBackNumber) {
		this.callBackNumber = callBackNumber;
	}
	public String getCallBackUrl() {
		return callBackUrl;
	}
	public void setCallBackUrl(String callBackUrl) {
		this.callBackUrl = callBackUrl;
	}
	public String getCarrierBillId() {
		return carrierBillId;
	}
	public void setCarrierBillId(String carrierBillId) {
		this.carrierBillId = carrierBillId;
	}
	public String getBillType() {
		return billType;
	}
	public void setBillType(String billType) {
		this.billType = billType;
	}
	public int getBillPrice() {
		return billPrice;
	}
	public void setBillPrice(int billPrice) {
		this.billPrice = billPrice;
	}
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getTranId() {
		return tranId;
	}
	public void setTranId(String tranId) {
		this.tranId = tranId;
	}
	public int getServiceId() {
		return serviceId;
	}
	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}
	public String getShortCode() {
		return shortCode;
	}
	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}
	public String getExtendA() {
		return extendA;
	}
	public void setExtendA(String extendA) {
		this.extendA = extendA;
	}
	public String getExtendB() {
		return extendB;
	}
	public void setExtendB(String extendB) {
		this.extendB = extendB;
	}
	public String getExtendC() {
		return extendC;
	}
	public void setExtendC(String extendC) {
		this.extendC = extendC;
	}
	public String getExtendD() {
		return extendD;
	}
	public void setExtendD(String extendD) {
		this.extendD = extendD;
	}
	public int getIsNormalize() {
		return isNormalize;
	}
	public void setIsNormalize(int isNormalize) {
		this.isNormalize = isNormalize;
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
		// Prints every field in declaration order, including the full message text and all
		// numbers; null fields appear as null and Dates in Date's default format.
		StringBuffer sb = new StringBuffer();
		sb.append("id=" + id);
		sb.append(", channelId=" + channelId);
		sb.append(", status=" + status);
		sb.append(", processFlag=" + processFlag);
		sb.append(", moId=" + moId);
		sb.append(", requestMsisdn=" + requestMsisdn);
		sb.append(", chargeMsisdn=" + chargeMsisdn);
		sb.append(", targetMsisdn=" + targetMsisdn);
		sb.append(", targetTelco=" + targetTelco);
		sb.append(", callBackNumber=" + callBackNumber);
		sb.append(", callBackUrl=" + callBackUrl);
		sb.append(", carrierBillId=" + carrierBillId);
		sb.append(", billType=" + billType);
		sb.append(", billPrice=" + billPrice);
		sb.append(", messageType=" + messageType);
		sb.append(", message=" + message);
		sb.append(", tranId=" + tranId);
		sb.append(", serviceId=" + serviceId);
		sb.append(", shortCode=" + shortCode);
		sb.append(", extendA=" + extendA);
		sb.append(", extendB=" + extendB);
		sb.append(", extendC=" + extendC);
		sb.append(", extendD=" + extendD);
		sb.append(", isNormalize=" + isNormalize);
		sb.append(", createTime=" + createTime);
		sb.append(", updateTime=" + updateTime);
		return sb.toString();
	}
}
