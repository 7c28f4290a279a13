/*
 * Maps the numeric sub-action codes used across the API to named constants, each with a readable
 * description. Each constant carries an int code and a label. The static getCode(int) turns a code
 * back into its constant through a static map, which it fills from values() on its first call;
 * later calls are plain hash lookups. The instance getCode() and the static getCode(int) share a
 * name but differ by signature.
 */
package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

public enum SubActionType {
	/**
	 * UNKNOWN uses -1, so it never collides with the positive codes 1 to 49 given below.
	 */
	UNKNOWN (-1, "Unknown Sub Action"),
	LOGIN (1, "Login"),
	FIND (2, "Find"),
	ADD (3, "Add"),
	UPDATE (4, "Update"),
	SAVE_OR_UPDATE (5, "Save or Update"),
	DELETE (6, "Delete"),
	REQUEST (7, "Request"),
	DEL_REQUEST (8, "Delete Request"),
	ACCEPTED (9, "Accepted"),
	REJECTED (10, "Rejected"),
	REMOVED (11, "Removed"),
	RESULT (12, "Result"),
	VERIFY (13, "Verify"),
	BLOCK (14, "Block"),
	UNBLOCK (15, "Unblock"),
	HIDE_ON (16, "Hide On"),
	HIDE_OFF (17, "Hide Off"),
	RESET_MODE (18, "Reset Mode"),
	RESET_PWD (19, "Reset Password"),
	RESET_C2DM_ID (20, "Reset C2DM ID"),
	UPLOAD_IMAGE (21, "Upload Image"),
	MAPPING (22, "Mapping"),
	GET_INFO (23, "Get Info"),
	GET_COUNT (24, "Get Count"),
	GET_FEATURE (25, "Get Features"),
	GET_OK_LIST (26, "Get OK List"),
	GET_BLOCKED_LIST (27, "Get Blocked List"),
	SEND (28, "Send"),
	CHARGE (29, "Charge"),
	REFUND (30, "Refund"),
	FIND_FRIEND_REQ (31, "Find Friend Request"),
	FIND_FRIEND_PROCESS (32, "Find Friend Process"),
	LOC_REQ (33, "Location Request"),
	GET_TIME_SLOT (34, "Get Time Slot"),
	ERROR_RESP (35, "Error Response"),
	GET_PENDING_REQ_COUNT (36, "Get Pending Request Count"),
	AR_ON (37, "AR On"),
	AR_OFF (38, "AR Off"),
	GET_SENDER_ID(39, "Get Sender Id"),
	SHARE_LOC_HISTORY(40, "Share Location History"),
	FIND_ME_HISTORY(41, "Find ME History"),
	AR_DEFAULT_ON (42, "AR Default On"),
	AR_DEFAULT_OFF (43,"AR Default Off"),
	AR_PERSONALIZE_ON (44,"AR Personalize On"),
	AR_PERSONALIZE_OFF (45,"AR Personalize Off"),
	GET_DAY(46, "Get Day"),
	DEL_PENDING(47, "Delete Pending"),
	CHECK_IMSI(48, "Check IMSI"),
	GET_LOC_REQ_STATUS(49, "Get Loc Request Status");
	
	private int code;
	private String description;
	
	/**
	 * Starts empty and is filled lazily by getCode(int). It is keyed by code, so if two constants
	 * shared a code, only the later one would stay in the map.
	 */
	private static final Map<Integer, SubActionType> lookup = new HashMap<Integer, SubActionType>();

	private SubActionType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { 
    	return code; 
    }
    
    /**
     * Returns null, not UNKNOWN, for a code that no constant has: getCode(50) gives null, while
     * getCode(-1) gives UNKNOWN.
     */
    public static SubActionType getCode(int code) {
        // The size test is true only before the first fill, because nothing removes entries
        // afterwards.
        if (lookup.size() <= 0) {
            for (SubActionType subActionType : values()) {
                    lookup.put(subActionType.code, subActionType);
            }
        }
        return lookup.get(code);
    }
    
    public String getDescription() { 
    	return description; 
    }
}
