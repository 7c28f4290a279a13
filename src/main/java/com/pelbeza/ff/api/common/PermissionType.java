package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes 1 to 4 cover requesting, granting and deleting a request or grant. 98 and 99 sit outside
 * that range, and -1 marks unknown.
 */
public enum PermissionType {
	
	UNKNOWN(-1, "Unknown Permission Type"),
	ADD(1, "request(add)"),	
	OK(2, "grant(ok)"),
	DEL_REQ(3, "del request(del)"),
	DEL_OK(4, "del grant(delok)"),
	
	DEL_PENDING(98, "del pending"),
	REJECT(99, "reject");
	
	private static final Map<Integer, PermissionType> lookup = new HashMap<Integer, PermissionType>();

    private int code;
    private String description;

    private PermissionType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }    
    
    /**
     * Get the constant that has the given code; the lookup map is filled on first use
     * @param code
     * @return PermissionType
     *          Constant for the code, or null if none matches
     */
    public static PermissionType getCode(int code) {
        // An unmatched code such as 0 or 5 returns null, not UNKNOWN.
        if (lookup.size() <= 0) {
            for (PermissionType s : PermissionType.values()) {
                lookup.put(s.getCode(), s);
            }
        }
        return lookup.get(code);
    }

	public String getDescription() {
		return description;
	}
}
