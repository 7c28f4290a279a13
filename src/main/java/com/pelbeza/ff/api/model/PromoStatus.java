/*
 * Holds one number's promotion state for a service and channel: a promo-user flag, the billed
 * price, and a total count against a usage count. The no-argument constructor leaves every numeric
 * field at -1 and sourceMsisdn null, while the full constructor sets all seven fields at once;
 * after that both are plain beans.
 */
package com.pelbeza.ff.api.model;

public class PromoStatus {
	private int serviceId = -1;
	private int channelId = -1;
	private int isPromoUser = -1;
	/**
	 * A short holds only -32768 to 32767, so callers must cast an int price to store it here.
	 */
	private short billPrice = -1;
	private int totalCount = -1;
	private int usageCount = -1;
	private String sourceMsisdn;
	
	public PromoStatus() {
	}
	
	/**
	 * The parameters put sourceMsisdn third, between channelId and isPromoUser, unlike the field
	 * order, so positional callers must follow this order.
	 */
	public PromoStatus(int serviceId, int channelId, String sourceMsisdn, int isPromoUser,
			short billPrice, int totalCount, int usageCount) {
		this.serviceId = serviceId;
		this.channelId = channelId;
		this.sourceMsisdn = sourceMsisdn;
		this.isPromoUser = isPromoUser;
		this.billPrice = billPrice;
		this.totalCount = totalCount;
		this.usageCount = usageCount;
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

	public int getIsPromoUser() {
		return isPromoUser;
	}

	public void setIsPromoUser(int isPromoUser) {
		this.isPromoUser = isPromoUser;
	}

	public short getBillPrice() {
		return billPrice;
	}

	public void setBillPrice(short billPrice) {
		this.billPrice = billPrice;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getUsageCount() {
		return usageCount;
	}

	public void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", isPromoUser=" + isPromoUser);
		sb.append(", billPrice=" + billPrice);
		sb.append(", totalCount=" + totalCount);
		sb.append(", usageCount=" + usageCount);
		return sb.toString();
	}
}
