/*
 * Carries the parameters of a charge against a subscriber: a reference id, service and channel
 * ids, the number and operator to bill, and a price. It is built either empty and filled through
 * setters, or in one call with the full constructor. toString renders every field as
 * comma-separated name=value pairs.
 */
package com.pelbeza.ff.api.model;

public class ChargingRequest {
	private String refId;
	private int serviceId;
	private int channelId;
	private String chargeMsisdn;
	private String chargeTelco;
	/**
	 * Held as a short, so prices must fit in -32768 to 32767; ChargingResponse stores the same
	 * value as an int.
	 */
	private short billPrice;

	/**
	 * Only billPrice is preset, to -1; serviceId and channelId stay 0 and the strings stay null.
	 */
	public ChargingRequest() {
		billPrice = -1;
	}
	
	public ChargingRequest(String refId, int serviceId, int channelId, String chargeMsisdn,
			String chargeTelco, short billPrice) {
		super();
		this.refId = refId;
		this.serviceId = serviceId;
		this.channelId = channelId;
		this.chargeMsisdn = chargeMsisdn;
		this.chargeTelco = chargeTelco;
		this.billPrice = billPrice;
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

	public short getBillPrice() {
		return billPrice;
	}

	public void setBillPrice(short billPrice) {
		this.billPrice = billPrice;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("refId=" + refId);
		sb.append(", serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", chargeMsisdn=" + chargeMsisdn);
		sb.append(", chargeTelco=" + chargeTelco);
		sb.append(", billPrice=" + billPrice);
		return sb.toString();
	}
}
