package com.talveren.analytics.db;

/**
 * Columns of the tables GreeAnalyticsDBProvider creates.
 */
public class GreeAnalyticsDBConstants {

	public static class Event {
		public static final String[] EVENT_PROJECTION = { "_id", "session_id", "jsonevent", "priority", "date" };
	}

	public static class Session {
		public static final String[] SESSION_PROJECTION = { "_id", "session_id", "session", "date" };
	}
}
