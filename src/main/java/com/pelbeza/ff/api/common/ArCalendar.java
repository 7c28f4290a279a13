package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Delivery days of an auto report, Monday (1) to Sunday (7). Declared in week order, so a TreeSet
 * of them iterates from Monday to Sunday.
 */
public enum ArCalendar {
	MONDAY(1),
	TUESDAY(2),
	WEDNESDAY(3),
	THURSDAY(4),
	FRIDAY(5),
	SATURDAY(6),
	SUNDAY(7);

	private static final Map<Integer, ArCalendar> lookup = new HashMap<Integer, ArCalendar>();

	private int value;

	private ArCalendar(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Get the constant that has the given value; the lookup map is filled on first use
	 * @param value
	 * @return ArCalendar
	 *          Constant for the value, or null if none matches
	 */
	public static ArCalendar getEnum(int value) {
		if (lookup.size() <= 0) {
			for (ArCalendar s : ArCalendar.values()) {
				lookup.put(s.getValue(), s);
			}
		}
		return lookup.get(value);
	}
}
