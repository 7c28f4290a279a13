package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes 1 and 2 are the two schedule kinds, and -1 marks an unknown type.
 */
public enum ArType {
	UNKNOWN(-1, "Unknown AR Type"),
	AUTO_SCHEDULE(1, "Auto Schedule"),
	MANUAL_SCHEDULE(2, "Manual Schedule");
	
	private static final Map<Integer, ArType> lookup = new HashMap<Integer, ArType>();

    private int code;
    private String description;

    private ArType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }    
    
    /**
     * Get the constant that has the given code; the lookup map is filled on first use
     * @param code
     * @return ArType
     *          Constant for the code, or null if none matches
     */
    public static ArType getCode(int code) {
        // An unmatched code such as 0 or 3 returns null rather than UNKNOWN.
        if (lookup.size() <= 0) {
            for (ArType s : ArType.values()) {
                lookup.put(s.getCode(), s);
            }
        }
        return lookup.get(code);
    }

	public String getDescription() {
		return description;
	}
}
