/*
 * Builds the String-to-Object parameter maps that the analytics code consumes. Static factories
 * create a builder and seed entries, often the "_type" key. Chained setters add further entries,
 * and build returns the map. set stores a null value as JSONObject.NULL, but several setters first
 * prefix the value with "", which turns null into the string "null".
 */
package jp.talveren.marketing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class GreeMapBuilder {
	/**
	 * Used by GreeAnalyticMarketing both as the fallback type and as the key and value of an
	 * oversized event's placeholder.
	 */
	public static final String TRIMMED = "TrimmedEvent";
	public static final String TYPE = "_type";
	public static final String GREE_ID = "gree_device_id";
	public static final String ADVERTISING_ID = "google_advertiser_id";
	public static final String FACEBOOK = "fb_attribution_id";
	public static final String PLAYER_ID = "player_id";
	public static final String REFERRER = "referrer";
	public static final String IS_APP_FIRST_RUN = "is_app_first_run";

	private final Map<String, Object> map = new HashMap<String, Object>();

	/**
	 * Returns the builder's own map, not a copy, so later set calls change the map that was
	 * returned.
	 */
	public Map<String, Object> build() {
		return map;
	}

	/********************************
	 * Static creator methods
	 ********************************/

	/**
	 * Create a GreeMapBuilder with type
	 *
	 * @param type Event type
	 */
	public static GreeMapBuilder createEvent(String type) {
		GreeMapBuilder mapbuilder = new GreeMapBuilder();
		// The direct put bypasses set, so a null type is stored as Java null, not JSONObject.NULL.
		mapbuilder.map.put(TYPE, type);
		return mapbuilder;
	}

	/**
	 * Create a GreeMapBuilder with type and one key/value pair
	 */
	public static GreeMapBuilder createEvent(String type, String key, Object value) {
		GreeMapBuilder mapbuilder = new GreeMapBuilder();
		mapbuilder.map.put(TYPE, type);
		mapbuilder.map.put(key, value);
		return mapbuilder;
	}

	/**
	 * Create a SessionInfo Event
	 */
	public static GreeMapBuilder createSessionInfo(String key, Object value) {
		// No _type key is added, unlike the event factories.
		GreeMapBuilder mapbuilder = new GreeMapBuilder();
		mapbuilder.map.put(key, value);
		return mapbuilder;
	}

	/**
	 * Create a CommonInfo Event
	 */
	public static GreeMapBuilder createCommonInfo(String key, Object value) {
		GreeMapBuilder mapbuilder = new GreeMapBuilder();
		mapbuilder.map.put(key, value);
		return mapbuilder;
	}

	/**
	 * Create a GreeMapBuilder with an object json
	 */
	public static GreeMapBuilder createEvent(String name, String jsonString) {
		GreeMapBuilder mapbuilder = new GreeMapBuilder();
		// Concatenating with "" turns a null name into the string "null".
		mapbuilder.map.put(GreeMapBuilder.TYPE, "" + name);
		try {
			// On malformed JSON, the outer catch prints the error and the builder keeps only
			// _type. A key that fails inside the loop is skipped. Values stay as org.json types,
			// for example a nested JSONObject.
			JSONObject jsonObject = new JSONObject(jsonString);
			Iterator<?> it = jsonObject.keys();
			while (it.hasNext()) {
				try {
					String key = it.next().toString();
					Object value = jsonObject.get(key);
					mapbuilder.map.put(key, value);
				} catch (JSONException ignored) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mapbuilder;
	}


	public static GreeMapBuilder createConfigParameter() {
		return new GreeMapBuilder();
	}

	/**
	 * Create a Login
	 */
	public static GreeMapBuilder createLoginEvent(String playerId) {
		GreeMapBuilder mapbuilder = new GreeMapBuilder();
		mapbuilder.map.put(GreeMapBuilder.TYPE, "login");

		// Going through setPlayerId means a null id becomes JSONObject.NULL.
		mapbuilder.setPlayerId(playerId);

		return mapbuilder;
	}

	/**
	 * Create a Exception
	 */
	public static GreeMapBuilder createException(String exceptionDescription) {
		GreeMapBuilder mapbuilder = new GreeMapBuilder();
		mapbuilder.map.put(GreeMapBuilder.TYPE, "exception_client");
		mapbuilder.set("stack_trace", "" + exceptionDescription);
		return mapbuilder;
	}

	/********************************
	 * Base methods
	 ********************************/

	public Object get(String key) {
		return map.get(key);
	}

	public GreeMapBuilder set(String key, Object value) {
		// A null value becomes JSONObject.NULL, so the key stays present as a JSON null instead of
		// being left out.
		if (value == null) {
			map.put(key, JSONObject.NULL);
		} else {
			map.put(key, value);
		}
		return this;
	}

	public GreeMapBuilder setAll(Map<String, Object> params) {
		// params must be non-null; each null value in it is converted by set.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			set(entry.getKey(), entry.getValue());
		}
		return this;
	}

	/********************************
	 * Other methods
	 ********************************/

	public GreeMapBuilder setIsAppFirstRun(boolean isAppFirstRun) {
		set(IS_APP_FIRST_RUN, "" + isAppFirstRun);
		return this;
	}

	public GreeMapBuilder setReferrer(String referrer) {
		set(REFERRER, "" + referrer);
		return this;
	}

	public GreeMapBuilder setPlayerId(String playerId) {
		set(PLAYER_ID, playerId);
		return this;
	}

	public GreeMapBuilder setDeviceId(String deviceId) {
		set(GREE_ID, deviceId);
		return this;
	}

	public GreeMapBuilder setFacebookId(String id) {
		set(FACEBOOK, "" + id);
		return this;
	}

	public GreeMapBuilder setAndroidAdvertisingID(String id) {
		set(ADVERTISING_ID, "" + id);
		return this;
	}
}
