/*
 * Holds the outcome of one location lookup between a source and a target number: service and
 * channel, coordinates with accuracy, an address, the traced time and result codes. It is a
 * Serializable bean of plain getters and setters. The only logic is in setTracedTime, which stores
 * epoch milliseconds and also derives a display string into tracedTimeStr, so that field depends
 * on the order in which its two setters are called.
 */
package com.pelbeza.ff.api.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class LocResult implements Serializable {

	private static final long serialVersionUID = 8166236398498286450L;

	private String refId;
	private int serviceId;
	private int channelId;
	private String provider;
	private String sourceMsisdn;
	private String sourceTelco;
	private String targetMsisdn;
	private String targetTelco;
	/**
	 * Latitude, longitude and accuracy start at -1 and keep that value until a setter runs, so a
	 * result with no position shows -1 for them.
	 */
	private double latitude = -1.0;
	private double longitude = -1.0;
	private float accuracy = -1.0F;
	private String address;
	/**
	 * Starts at -1L, and setTracedTime skips formatting for exactly this value, so tracedTimeStr
	 * stays null or keeps its earlier value.
	 */
	private long tracedTime = -1L;
	private String tracedTimeStr;
	
	private String extResultCode;
	private String resultCode;
	private String priceTag;
	private String errorMsg;
	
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
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getSourceMsisdn() {
		return sourceMsisdn;
	}
	public void setSourceMsisdn(String sourceMsisdn) {
		this.sourceMsisdn = sourceMsisdn;
	}
	public String getSourceTelco() {
		return sourceTelco;
	}
	public void setSourceTelco(String sourceTelco) {
		this.sourceTelco = sourceTelco;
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
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public float getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public long getTracedTime() {
		return tracedTime;
	}
	public void setTracedTime(long tracedTime) {
		// The raw value is stored before formatting, so it is kept even if the try block below
		// throws.
		this.tracedTime = tracedTime;
		try {
			if(this.tracedTime != -1L) {
				Date tracedDate = new Date(this.tracedTime);
				DateTime tracedDateTime = new DateTime(tracedDate);
				// Day keys are year-month-day without zero padding, in the JVM default time zone,
				// so month 3 day 5 gives a key ending in -3-5; they are only compared for
				// equality, so the missing padding does no harm.
				String tracedTimeStr = new StringBuilder()
						.append(tracedDateTime.getYear()).append("-")
						.append(tracedDateTime.getMonthOfYear()).append("-")
						.append(tracedDateTime.getDayOfMonth()).toString();
				// Now is read at call time, so a string that holds only the time of day is not
				// updated when the day later changes.
				DateTime nowDateTime = new DateTime();
				String nowStr = new StringBuilder()
						.append(nowDateTime.getYear()).append("-")
						.append(nowDateTime.getMonthOfYear()).append("-")
						.append(nowDateTime.getDayOfMonth()).toString();
				// traced today: show time only, otherwise show the date
				if(tracedTimeStr.equals(nowStr)) {
					// H is not padded, so a time of day formats as 9:05:07 or 14:05:09.
					SimpleDateFormat sd = new SimpleDateFormat("H:mm:ss");
					this.tracedTimeStr = sd.format(tracedDate);
				} else {
					// Month abbreviations come from the default locale.
					SimpleDateFormat sd = new SimpleDateFormat("MMM dd yyyy");
					this.tracedTimeStr = sd.format(tracedDate);
				}
			}
		} catch (Exception e) {
			// Any failure is printed and swallowed, leaving tracedTime set and tracedTimeStr at
			// its earlier value.
			e.printStackTrace();
		}
	}
	public String getTracedTimeStr() {
		return tracedTimeStr;
	}
	/**
	 * Overwrites the derived string directly; a later setTracedTime with any value other than -1L
	 * replaces it again.
	 */
	public void setTracedTimeStr(String tracedTimeStr) {
		this.tracedTimeStr = tracedTimeStr;
	}
	public String getExtResultCode() {
		return extResultCode;
	}
	public void setExtResultCode(String extResultCode) {
		this.extResultCode = extResultCode;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getPriceTag() {
		return priceTag;
	}
	public void setPriceTag(String priceTag) {
		this.priceTag = priceTag;
	}
	public String getErrorMsg() {
		return errorMsg;
	}
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("refId=" + refId);
		sb.append(", serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", provider=" + provider);
		sb.append(", sourceMsisdn=" + sourceMsisdn);
		sb.append(", sourceTelco=" + sourceTelco);
		sb.append(", targetMsisdn=" + targetMsisdn);
		sb.append(", targetTelco=" + targetTelco);
		sb.append(", latitude=" + latitude);
		sb.append(", longitude=" + longitude);
		sb.append(", accuracy=" + accuracy);
		sb.append(", address=" + address);
		sb.append(", tracedTime=" + tracedTime);
		sb.append(", tracedTimeStr=" + tracedTimeStr);
		sb.append(", extResultCode=" + extResultCode);
		sb.append(", resultCode=" + resultCode);
		sb.append(", priceTag=" + priceTag);
		sb.append(", errorMsg=" + errorMsg);
		return sb.toString();
	}
}
