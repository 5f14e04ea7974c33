/*
 * Defines purchase type codes for credit packs and maps some of them to their credit counts, once
 * as strings and once as integers, filled in a static block when the class loads.
 */
package com.milador.musicplayalong.credits.api.entity;

import java.util.HashMap;
import java.util.Map;

public class IAPType {
	
	public static final String A_1 					= "A0001";
	public static final String A_10 				= "A0010";
	public static final String A_25 				= "A0025";
	public static final String A_50 				= "A0050";
	public static final String A_100 				= "A0100";
	public static final String A_500 				= "A0500";
	
	public static final Map<String, String> CREDIT_NUMBER_MAP = new HashMap<String, String>();
	public static final Map<String, Integer> CREDIT_NUMBER_INT_MAP;
	
	static {
		
		// Only A_1, A_10 and A_50 get entries, so looking up A_25, A_100 or A_500 in either map
		// returns null.
		CREDIT_NUMBER_MAP.put(A_1, "1");
		CREDIT_NUMBER_MAP.put(A_10, "10");
		CREDIT_NUMBER_MAP.put(A_50, "50");
		
		CREDIT_NUMBER_INT_MAP = new HashMap<String, Integer>();
		CREDIT_NUMBER_INT_MAP.put(A_1, 1);
		CREDIT_NUMBER_INT_MAP.put(A_10, 10);
		CREDIT_NUMBER_INT_MAP.put(A_50, 50);
	}
}
