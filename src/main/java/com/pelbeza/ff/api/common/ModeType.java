package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Code and description both equal the constant name, so getCode(c.name()) returns c for every
 * constant.
 */
public enum ModeType {
	
	ONLINE("ONLINE", "ONLINE"),
	OFFLINE("OFFLINE", "OFFLINE"),
	INVISIBLE("INVISIBLE", "INVISIBLE"),
	AWAY("AWAY", "AWAY"),
	BUSY("BUSY", "BUSY"),
	DND("DND", "DND");
		
	private static final Map<String, ModeType> lookup = new HashMap<String, ModeType>();

    private String code;
    private String description;

    private ModeType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }    
    
    /**
     * Get the constant that has the given code; the lookup map is filled on first use
     * @param code
     * @return ModeType
     *          Constant for the code, or null if none matches
     */
    public static ModeType getCode(String code) {
        // Matching is case-sensitive: "ONLINE" finds ONLINE, but "online" returns null. There is
        // no UNKNOWN constant, so callers get null for any miss.
        if (lookup.size() <= 0) {
            for (ModeType s : ModeType.values()) {
                lookup.put(s.getCode(), s);
            }
        }
        return lookup.get(code);
    }

	public String getDescription() {
		return description;
	}	
	
}
