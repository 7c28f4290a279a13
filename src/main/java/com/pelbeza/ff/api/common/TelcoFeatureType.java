/*
 * Enumerates the features that can be enabled per operator, pairing each with an int code and a
 * label. The static getCode(int) fills its code-to-constant map from values() on first use and
 * then looks the code up in it.
 */
package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

public enum TelcoFeatureType{
	UNKNOWN (-1, "Unknown Telco Feature"),
	FRIEND (1, "Friend"),
	CONTACTS (2, "Contacts"),
	ME (3, "Me"),
	AR_AUTO_SCHEDULE (4, "AR - Auto Schedule"),
	AR_MANUAL_SCHEDULE (5, "AR - Manual Schedule"),
	FACEBOOK (6, "Facebook"),
	MANUAL_SMS_VERIFICATION (7, "Manual SMS Verification");

	private int code;
	private String description;
	
	private static final Map<Integer, TelcoFeatureType> lookup = new HashMap<Integer, TelcoFeatureType>();

	private TelcoFeatureType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { 
    	return code; 
    }
    
    /**
     * Codes other than -1 and 1 to 7 return null; only getCode(-1) yields UNKNOWN.
     */
    public static TelcoFeatureType getCode(int code) {
        if (lookup.size() <= 0) {
            for (TelcoFeatureType telcoFeatureType : values()) {
                    lookup.put(telcoFeatureType.code, telcoFeatureType);
            }
        }
        return lookup.get(code);
    }
    
    public String getDescription() { 
    	return description; 
    }
}
