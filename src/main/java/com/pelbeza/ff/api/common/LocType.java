package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are lowercase strings, and the descriptions are their uppercase forms.
 */
public enum LocType {
	
	APP("app", "APP"),
	LBS("lbs", "LBS");
	
	private static final Map<String, LocType> lookup = new HashMap<String, LocType>();

    private String code;
    private String description;

    private LocType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }    
    
    /**
     * Get the constant that has the given code; the lookup map is filled on first use
     * @param code
     * @return LocType
     *          Constant for the code, or null if none matches
     */
    public static LocType getCode(String code) {
        // Matching is exact and case-sensitive: "lbs" finds LBS, while "LBS" returns null, as does
        // a null code.
        if (lookup.size() <= 0) {
            for (LocType s : LocType.values()) {
                lookup.put(s.getCode(), s);
            }
        }
        return lookup.get(code);
    }

	public String getDescription() {
		return description;
	}	
}
