/*
 * Holds one position of a msisdn: the fix itself (provider, latitude, longitude, accuracy,
 * altitude, bearing, speed and traced time) and the parts of a geocoded address. Every member is a
 * plain getter or setter with no range check, and toString writes all twenty-two fields in
 * declaration order for logs.
 */
package com.pelbeza.ff.api.model;

/**
 * A location fix of a msisdn with its geocoded address parts. Coordinates, accuracy and time start at -1, like LocResult.
 */
public class Loc {

	/**
	 * Ids start at -1, like the other models, to mark an id that was never set.
	 */
	private int serviceId = -1;
	private int channelId = -1;
	private String msisdn;
	/**
	 * provider names the source of the fix as a free string; nothing in this class limits its
	 * values.
	 */
	private String provider;
	/**
	 * -1 marks a coordinate or accuracy that was never set, so a Loc read before its setters run
	 * keeps these values.
	 */
	private double latitude = -1.0;
	private double longitude = -1.0;
	private float accuracy = -1.0F;
	/**
	 * altitude, bearing and speed get no -1 start and read 0.0 until set, so an unset value cannot
	 * be told from a real zero.
	 */
	private double altitude;
	private float bearing;
	private float speed;
	/**
	 * tracedTime is a long, and -1L marks a time that was never set; this class does not fix a
	 * unit for it.
	 */
	private long tracedTime = -1L;
	/**
	 * The address parts have the same names as the parts of android.location.Address, and each one
	 * stays null until it is set.
	 */
	private String adminArea;
	private String countryCode;
	private String countryName;
	private String featureName;
	private String locality;
	private String postalCode;
	private String premises;
	private String subAdminArea;
	private String subLocality;
	private String subThoroughfare;
	private String thoroughfare;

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

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Stored as given with no check, so a value outside -90 to 90 is kept unchanged.
	 */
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

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public long getTracedTime() {
		return tracedTime;
	}

	public void setTracedTime(long tracedTime) {
		this.tracedTime = tracedTime;
	}

	public String getAdminArea() {
		return adminArea;
	}

	public void setAdminArea(String adminArea) {
		this.adminArea = adminArea;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getFeatureName() {
		return featureName;
	}

	public void setFeatureName(String featureName) {
		this.featureName = featureName;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPremises() {
		return premises;
	}

	public void setPremises(String premises) {
		this.premises = premises;
	}

	public String getSubAdminArea() {
		return subAdminArea;
	}

	public void setSubAdminArea(String subAdminArea) {
		this.subAdminArea = subAdminArea;
	}

	public String getSubLocality() {
		return subLocality;
	}

	public void setSubLocality(String subLocality) {
		this.subLocality = subLocality;
	}

	public String getSubThoroughfare() {
		return subThoroughfare;
	}

	public void setSubThoroughfare(String subThoroughfare) {
		this.subThoroughfare = subThoroughfare;
	}

	public String getThoroughfare() {
		return thoroughfare;
	}

	public void setThoroughfare(String thoroughfare) {
		this.thoroughfare = thoroughfare;
	}

	@Override
	public String toString() {
		// Each field goes out as name=value, joined by commas; doubles and floats print through
		// their own toString, so an unset latitude or accuracy shows as -1.0.
		StringBuffer sb = new StringBuffer();
		sb.append("serviceId=" + serviceId);
		sb.append(", channelId=" + channelId);
		sb.append(", msisdn=" + msisdn);
		sb.append(", provider=" + provider);
		sb.append(", latitude=" + latitude);
		sb.append(", longitude=" + longitude);
		sb.append(", accuracy=" + accuracy);
		sb.append(", altitude=" + altitude);
		sb.append(", bearing=" + bearing);
		sb.append(", speed=" + speed);
		// tracedTime prints as a raw number, not formatted as a date.
		sb.append(", tracedTime=" + tracedTime);
		// Address parts that were never set print as null.
		sb.append(", adminArea=" + adminArea);
		sb.append(", countryCode=" + countryCode);
		sb.append(", countryName=" + countryName);
		sb.append(", featureName=" + featureName);
		sb.append(", locality=" + locality);
		sb.append(", postalCode=" + postalCode);
		sb.append(", premises=" + premises);
		sb.append(", subAdminArea=" + subAdminArea);
		sb.append(", subLocality=" + subLocality);
		sb.append(", subThoroughfare=" + subThoroughfare);
		sb.append(", thoroughfare=" + thoroughfare);
		return sb.toString();
	}
}
