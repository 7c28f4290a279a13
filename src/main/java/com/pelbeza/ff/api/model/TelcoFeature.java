/*
 * Groups a telco name with a map of feature names to integer values and an error message slot.
 */
package com.pelbeza.ff.api.model;

import java.util.HashMap;
import java.util.Map;

public class TelcoFeature {
	private String telco;
	/**
	 * Starts as an empty HashMap, so getFeatureMap returns null only after setFeatureMap(null);
	 * the getter returns the live map, so entries put through it change this object.
	 */
	private Map<String, Integer> featureMap = new HashMap<String, Integer>();
	private String errorMsg;
	
	public String getTelco() {
		return telco;
	}
	public void setTelco(String telco) {
		this.telco = telco;
	}
	public Map<String, Integer> getFeatureMap() {
		return featureMap;
	}
	public void setFeatureMap(Map<String, Integer> featureMap) {
		this.featureMap = featureMap;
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
		sb.append("telco=" + telco);
		sb.append(", featureMap=" + featureMap);
		sb.append(", errorMsg=" + errorMsg);
		return sb.toString();
	}
}
