/*
 * Carries a request count for one number and the time it was last updated, as a plain bean: the
 * count is only stored, never incremented here, and toString prints updateTime through Date's own
 * toString.
 */
package com.pelbeza.ff.api.model;

import java.util.Date;

public class MsisdnAuthCounter {
	private String msisdn;
	private int totalRequest;
	private Date updateTime;
	
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public int getTotalRequest() {
		return totalRequest;
	}
	public void setTotalRequest(int totalRequest) {
		this.totalRequest = totalRequest;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("msisdn=" + msisdn);
		sb.append(", totalRequest=" + totalRequest);
		sb.append(", updateTime=" + updateTime);
		return sb.toString();
	}
}
