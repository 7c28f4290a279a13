package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant carries a numeric code and a display text. Codes run from 1 to 20, and -1 marks
 * UNKNOWN.
 */
public enum ActionType {
	
	UNKNOWN(-1, "Unknown Action"),
	APP(1, "APP"),
	LBS(2, "LBS"),
	TELCO(3, "Telco"),
	API_AUTH(4, "API Authentication"),
	MSISDN_AUTH(5, "MSISDN Authentication"),
	USER(6, "User"),
	FRIEND(7, "Friend"),
	CONTACT(8, "Contact"),
	PERMISSION(9, "Permission"),
	LOCATION(10, "Location"),
	NOTIFICATION(11, " Notification"),
	C2DM_MT(12, "C2DM MT"),
	XMPP_MT(13, "XMPP MT"),
	SMS_MT(14, "SMS MT"),
	CHARGING(15, "Charging"),
	AR(16, "Auto Report"),
	ERROR_REPORT(17, "Error Report"),
	C2DM(18, "C2DM"),
	ME(19, "Me"),
	FACEBOOK(20, "Facebook");
	

	private static final Map<Integer, ActionType> lookup = new HashMap<Integer, ActionType>();

    private int code;
    private String description;

    private ActionType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }    
    
    /**
     * Get the constant that has the given code; the lookup map is filled on first use
     * @param code
     * @return ActionType
     *          Constant for the code, or null if none matches
     */
    public static ActionType getCode(int code) {
        // The map is filled from values() only while it is empty. If two constants shared a code,
        // the later one would win. An unmatched code returns null, not UNKNOWN.
        if (lookup.size() <= 0) {
            for (ActionType s : ActionType.values()) {
                lookup.put(s.getCode(), s);
            }
        }
        return lookup.get(code);
    }

	public String getDescription() {
		return description;
	}	
}
