/*
 * Lists the supported mobile operators, each with a string code and a description; getCode(String)
 * resolves a code to its constant through a map it fills lazily.
 */
package com.pelbeza.ff.api.common;

import java.util.HashMap;
import java.util.Map;

public enum Telco {
	UNKNOWN ("UNKNOWN", "Unknown Telco"),
	MAXIS ("Maxis", "Maxis"),
	DIGI ("DiGi", "DiGi"),
	UMOBILE ("UMobile", "UMobile");

	private String code;
	private String description;
	
	private static final Map<String, Telco> lookup = new HashMap<String, Telco>();

	private Telco(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() { 
    	return code; 
    }
    
    /**
     * Matching is exact and case-sensitive against the stored code, so "DiGi" resolves to DIGI but
     * "DIGI" returns null rather than UNKNOWN.
     */
    public static Telco getCode(String code) {
        if (lookup.size() <= 0) {
            for (Telco telco : values()) {
                    lookup.put(telco.code, telco);
            }
        }
        return lookup.get(code);
    }
    
    public String getDescription() { 
    	return description; 
    }
}
