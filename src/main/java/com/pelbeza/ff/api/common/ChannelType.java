package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are 7 and 8, so 1 to 6 match no channel. -1 is the unknown marker.
 */
public enum ChannelType {

	UNKNOWN(-1, "Unknown channel"),
	ANDROID(7, "Android"),
	IPHONE(8, "iPhone");
	
	private static final Map<Integer, ChannelType> lookup = new HashMap<Integer, ChannelType>();

    private int code;
    private String description;

    private ChannelType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }    
    
    /**
     * Get the constant that has the given code; the lookup map is filled on first use
     * @param code
     * @return ChannelType
     *          Constant for the code, or null if none matches
     */
    public static ChannelType getCode(int code) {
        // Any code not listed, including 0, returns null rather than UNKNOWN.
        if (lookup.size() <= 0) {
            for (ChannelType s : ChannelType.values()) {
                lookup.put(s.getCode(), s);
            }
        }
        return lookup.get(code);
    }

	public String getDescription() {
		return description;
	}
	
}
