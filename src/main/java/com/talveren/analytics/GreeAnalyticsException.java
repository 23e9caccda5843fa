package com.talveren.analytics;

/**
 * Thrown by the GreeAnalytics calls, e.g. when no session is started or event data is not JSON.
 */
public class GreeAnalyticsException extends Exception {

	private static final long serialVersionUID = 1L;

	public GreeAnalyticsException(String message) {
		super(message);
	}

	public GreeAnalyticsException(String message, Throwable cause) {
		super(message, cause);
	}
}
