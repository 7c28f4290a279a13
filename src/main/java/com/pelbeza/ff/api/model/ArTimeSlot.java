package com.pelbeza.ff.api.model;

import java.util.List;

/**
 * Time slots (HHMM values of TimeSlot) and delivery days (ArCalendar values) that an auto report may use.
 */
public class ArTimeSlot {

	private List<String> list;
	private List<String> day;

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public List<String> getDay() {
		return day;
	}

	public void setDay(List<String> day) {
		this.day = day;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("list=" + list);
		sb.append(", day=" + day);
		return sb.toString();
	}
}
