package com.evrevel.util;

public class IabHelper {

	private static final String[] RESPONSE_DESC = { "OK", "User canceled", "Service unavailable",
			"Billing unavailable", "Item unavailable", "Developer error", "Error", "Item already owned",
			"Item not owned" };

	/**
	 * Text for a billing response code, as "code:text".
	 */
	public static String getResponseDesc(int code) {
		if (code < 0 || code >= RESPONSE_DESC.length) {
			return code + ":Unknown response";
		}
		return code + ":" + RESPONSE_DESC[code];
	}
}
