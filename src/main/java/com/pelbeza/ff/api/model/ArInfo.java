/*
 * Extends ArMaster with a type, sorted sets of time slots and calendar days, an on flag and
 * promotional key-value pairs. The TreeSet fields keep their elements in sorted order, so toString
 * lists them in that order after the parent's own text.
 */
package com.pelbeza.ff.api.model;

import com.pelbeza.ff.api.common.ArCalendar;
import com.pelbeza.ff.api.common.TimeSlot;

import java.util.Map;
import java.util.TreeSet;

public class ArInfo extends ArMaster {
	private int type;
	private TreeSet<TimeSlot> times;
	private TreeSet<ArCalendar> deliveryDays;
	private int isOn;
	private Map<String, String> promoInfo;

	/**
	 * Starts type and isOn at -1 rather than Java's default 0, so a value that was never set
	 * differs from an explicit 0.
	 */
	public ArInfo() {
		type = -1;
		isOn = -1;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public TreeSet<TimeSlot> getTimes() {
		return times;
	}

	public void setTimes(TreeSet<TimeSlot> times) {
		this.times = times;
	}

	public TreeSet<ArCalendar> getDeliveryDays() {
		return deliveryDays;
	}

	public void setDeliveryDays(TreeSet<ArCalendar> deliveryDays) {
		this.deliveryDays = deliveryDays;
	}
	
	public int getIsOn() {
		return isOn;
	}

	public void setIsOn(int isOn) {
		this.isOn = isOn;
	}
	
	public Map<String, String> getPromoInfo() {
		return promoInfo;
	}

	public void setPromoInfo(Map<String, String> promoInfo) {
		this.promoInfo = promoInfo;
	}
	
	@Override
	public String toString() {
		// Begins with ArMaster's toString, then adds one time= entry and one deliveryDay= entry
		// per element, in set order. A null set adds nothing, while a null promoInfo prints as
		// promoInfo=null.
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(", type=" + type);
		if (times != null) {
			for (TimeSlot ts : times) {
				sb.append(", time=" + ts.getValue());
			}
		}
		if (deliveryDays != null) {
			for (ArCalendar arc : deliveryDays) {
				sb.append(", deliveryDay=" + arc.getValue());
			}
		}
		sb.append(", isOn=" + isOn);
		sb.append(", promoInfo=" + promoInfo);
		return sb.toString();
	}
}
