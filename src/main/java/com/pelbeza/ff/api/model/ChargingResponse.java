/*
 * Holds the outcome of a charge: the echoed request fields plus a short code, a charge id, an
 * isInsfcBal flag and a result code. The two constructors give different defaults, and toString
 * lists all ten fields as comma-separated name=value pairs.
 */
package com.pelbeza.ff.api.model;

public class ChargingResponse {
	private String refId;
	private int serviceId;
	private int channelId;
	private String shortCode;
	private String chargeMsisdn;
	private String chargeTelco;
	private String chargeId;
	/**
	 * An int here, unlike the short in ChargingRequest, so a price copied from a response into a
	 * request must be cast down.
	 */
	private int billPrice;
	private int isInsfcBal;
	private String resultCode;

	/**
	 * Presets serviceId, channelId and billPrice to -1 and isInsfcBal to 0, so an unset id can be
	 * told apart from a real 0.
	 */
	public ChargingResponse() {
		serviceId = -1;
		channelId = -1;
		billPrice = -1;
		isInsfcBal = 0;
	}
	
	/**
	 * Sets billPrice to -1 but leaves isInsfcBal at 0 and refId, shortCode and chargeId null. The
	 * super() call runs Object's constructor and adds nothing.
	 */
	public ChargingResponse(int serviceId, int channelId, String chargeMsisdn,
			String chargeTelco, String resultCode) {
		super();
		billPrice = -1;
		this.serviceId = serviceId;
		this.channelId = channelId;
		this.chargeMsisdn = chargeMsisdn;
		this.chargeTelco = chargeTelco;
		this.resultCode = resultCode;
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

	public String getShortCode() {
		return shortCode;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getChargeMsisdn() {
		return chargeMsisdn;
	}

	public void setChargeMsisdn(String chargeMsisdn) {
		this.chargeMsisdn = chargeMsisdn;
	}

	public String getChargeTelco() {
		return chargeTelco;
	}

	public void setChargeTelco(String chargeTelco) {
		this.chargeTelco = chargeTelco;
	}

	public String getChargeId() {
		return chargeId;
	}

	public void setChargeId(String chargeId) {
		this.chargeId = chargeId;
	}

	public int getBillPrice() {
		return billPrice;
	}

	public void setBillPrice(int billPrice) {
		this.billPrice = billPrice;
	}

	public int getIsInsfcBal() {
		return isInsfcBal;
	}

	public void setIsInsfcBal(int isInsfcBal) {
		this.isInsfcBal = isInsfcBal;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("refId=" + refId);
		sb.append(", serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", shortCode=" + shortCode);
		sb.append(", chargeMsisdn=" + chargeMsisdn);
		sb.append(", chargeTelco=" + chargeTelco);
		sb.append(", chargeId=" + chargeId);
		sb.append(", billPrice=" + billPrice);
		sb.append(", isInsfcBal=" + isInsfcBal);
		sb.append(", resultCode=" + resultCode);
		return sb.toString();
	}
}
