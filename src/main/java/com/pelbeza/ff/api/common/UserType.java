/*
 * Classifies a user by the channels they use, with an int code per type; getCode(int) maps a code
 * back to its constant.
 */
package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

public enum UserType {
	UNKNOWN (-1, "Unknown User Type"),
	SMS (1, "SMS User"),
	APP (2, "APP User"),
	SMS_AND_APP (3, "SMS & APP User");

	private int code;
	private String description;
	
	private static final Map<Integer, UserType> lookup = new HashMap<Integer, UserType>();
	
	private UserType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { 
    	return code; 
    }
    
    /**
     * Synchronized, so concurrent first callers fill the map one at a time. A code with no match,
     * such as 4, returns null.
     */
    public static synchronized UserType getCode(int code) {
        if (lookup.size() <= 0) {
            for (UserType userType : values()) {
                    lookup.put(userType.code, userType);
            }
        }
        return lookup.get(code);
    }
    
    public String getDescription() { 
    	return description; 
    }
}
