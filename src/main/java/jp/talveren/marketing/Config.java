/*
 * Holds the settings for an analytics and marketing client: tuning values, keys and secrets,
 * flags, and extra parameters. Each constructor first applies hard-coded defaults. It then either
 * takes the production flag directly or lets an XmlConfigLoader fill the fields from a resource,
 * and finally picks the endpoint URLs. Those URLs live in static fields, so whichever Config is
 * built last decides them for the whole process. toString renders every setting on its own line
 * for logging, masking the two secrets.
 */
package jp.talveren.marketing;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.talveren.marketing.utils.Logger;
import jp.talveren.marketing.xml.XmlConfigLoader;

public class Config {

	private static final String TAG = Config.class.getCanonicalName();

	/**
	 * Production endpoints use https and development ones use http; setEndPointUrl picks one whole
	 * set.
	 */
	private static final String ANALYTICS_PRODUCTION_URL = "https://analytics-api.example/v1";

	private static final String ANALYTICS_DEVELOPMENT_URL = "http://analytics-api.example/v1";

	private static final String MARKETING_PRODUCTION_URL = "https://marketing-api.example/index.php/leviathan/marketing";

	private static final String MARKETING_DEVELOPMENT_URL = "http://marketing-api-stg.example/leviathan/marketing";

    public static final String CHECK_CONNECTION_PRODUCTION_URL = "https://analytics-api.example/index.php/admin/status";
    
    public static final String CHECK_CONNECTION_DEVELOPEMENT_URL = "http://analytics-api.example/index.php/admin/status";
	/*
	 * APP INFO
	 */
	public static final String SDK_NAME_AND_VERSION = "v2.1-79";
	public static final String SDK_IDENTIFIER = "Android";

	/* Session time out , in millis  */
	public long sessionTimeOutMillis;

	public int requestDelayMillis;
	public long syncFrequencyMillis;
	public int syncRetryCount;
	public int syncStartMinEventCount;
	public int requestMaxRetryCount;

	public String analyticApiKey;
	public String analyticGameKey;
	public String analyticGameSecret;
	
	public String marketingGameKey;
	public String marketingGameSecret;
	
	public int eventDefaultBatchSize;

	public String test;
	public int databaseMaximumSizeMb;
	public int analyticPayloadMaximumSize;
	public int analyticEventMaximumSize;
	public boolean useAndroidID;
	public boolean isProduction;
	public boolean isDebug;

	/**
	 * Stays null until addParameters is first called, which is why toString checks it for null.
	 */
	public Map<String, Object> additionnalParameters;

	/**
	 * Static and rewritten by every constructor through setEndPointUrl, so two Configs with
	 * different production flags share whichever was built last.
	 */
	public static String ANALYTICS_URL;
	public static String MARKETING_URL;
	public static String CHECK_CONNECTION_URL;

	/**
	 * test becomes "0" for production and "1" otherwise, and the URLs follow the same flag.
	 */
	public Config(boolean isProduction) {
		setDefaultValues();

		this.test = isProduction ? "0" : "1";
		setEndPointUrl(isProduction);

		Logger.v(TAG, "Loaded GreeAnalyticMarketing from default values");
	}

	/**
	 * Order matters here. Defaults go first, then the loader writes into this instance, and only
	 * then are Logger.DEBUG, test and the URLs derived from isDebug and isProduction as they stand
	 * after loading. setDefaultValues never sets isProduction, so if the loader leaves it alone it
	 * stays false and the development URLs are chosen.
	 */
	public Config(Context context, int configId) {
		setDefaultValues();
		
		XmlConfigLoader loader = new XmlConfigLoader();
		loader.loadConfigFromXml(context, configId, this);
		Logger.DEBUG = this.isDebug;
		this.test = isProduction ? "0" : "1";
		
		setEndPointUrl(isProduction);

		Logger.v(TAG, "Loaded GreeAnalyticMarketing config file :" + this.toString());
	}

	/**
	 * Creates the map on first use. putAll replaces any existing entry with the same key, so the
	 * latest call wins, and passing null throws NullPointerException.
	 */
	public void addParameters(Map<String, Object> params) {

		if (this.additionnalParameters == null) {
			this.additionnalParameters = new HashMap<String, Object>();
		}

		this.additionnalParameters.putAll(params);
	}

	private void setDefaultValues() {
		requestDelayMillis = 500;
		// 10 * 60 * 1000 = 600000 ms, ten minutes; sessionTimeOutMillis below is 300000 ms, five
		// minutes.
		syncFrequencyMillis = 10 * 60 * 1000;
		syncRetryCount = 3;
		syncStartMinEventCount = 100;
		requestMaxRetryCount = 100;
		eventDefaultBatchSize = 100;
		sessionTimeOutMillis = 5 * 60 * 1000;
		isDebug = false;
		analyticApiKey = "";
		analyticGameSecret = "";
		analyticGameKey = "";
		marketingGameSecret = "";
		marketingGameKey = "";
		databaseMaximumSizeMb = 10;
		analyticPayloadMaximumSize = 50000;
		analyticEventMaximumSize = 10000;
		// Logger.DEBUG is static, so building any Config turns debug logging off again until the
		// XML constructor sets it from isDebug.
		Logger.DEBUG = false;
		useAndroidID = true;
	}

	/**
	 * @param isProduction whether to use the production endpoints
	 */
	private void setEndPointUrl(boolean isProduction) {

		// Stores the flag so that toString reports the same choice the URLs reflect.
		this.isProduction = isProduction;

		if (isProduction) {
			ANALYTICS_URL = ANALYTICS_PRODUCTION_URL;
			MARKETING_URL = MARKETING_PRODUCTION_URL;
			CHECK_CONNECTION_URL = CHECK_CONNECTION_PRODUCTION_URL;
		} else {
			ANALYTICS_URL = ANALYTICS_DEVELOPMENT_URL;
			MARKETING_URL = MARKETING_DEVELOPMENT_URL;
			CHECK_CONNECTION_URL = CHECK_CONNECTION_DEVELOPEMENT_URL;
		}
	}

	/**
	 * Builds one name=value line per setting, each ending in a newline, and shows the static URLs
	 * alongside the instance fields.
	 */
	public String toString() {
		StringBuilder sBuilder = new StringBuilder();

		sBuilder.append("Gree Analytic Marketing configuration :\n");

		sBuilder.append("isProduction");
		sBuilder.append('=');
		sBuilder.append(this.isProduction);
		sBuilder.append('\n');

		sBuilder.append("ANALYTICS_URL");
		sBuilder.append('=');
		sBuilder.append(ANALYTICS_URL);
		sBuilder.append('\n');

		sBuilder.append("MARKETING_URL");
		sBuilder.append('=');
		sBuilder.append(MARKETING_URL);
		sBuilder.append('\n');

		sBuilder.append("DEBUG");
		sBuilder.append('=');
		sBuilder.append(this.isDebug);
		sBuilder.append('\n');

		sBuilder.append("useAndroidID");
		sBuilder.append('=');
		sBuilder.append(this.useAndroidID);
		sBuilder.append('\n');

		sBuilder.append("databaseMaximumSizeMb");
		sBuilder.append('=');
		sBuilder.append(this.databaseMaximumSizeMb);
		sBuilder.append('\n');

		sBuilder.append("analyticPayloadMaximumSize");
		sBuilder.append('=');
		sBuilder.append(this.analyticPayloadMaximumSize);
		sBuilder.append('\n');

		sBuilder.append("analyticEventMaximumSize");
		sBuilder.append('=');
		sBuilder.append(this.analyticEventMaximumSize);
		sBuilder.append('\n');

		sBuilder.append("syncFrequencyMillis");
		sBuilder.append('=');
		sBuilder.append(this.syncFrequencyMillis);
		sBuilder.append('\n');

		sBuilder.append("syncRetryCount");
		sBuilder.append('=');
		sBuilder.append(this.syncRetryCount);
		sBuilder.append('\n');

		sBuilder.append("syncStartMinEventCount");
		sBuilder.append('=');
		sBuilder.append(this.syncStartMinEventCount);
		sBuilder.append('\n');

		sBuilder.append("requestDelayMillis");
		sBuilder.append('=');
		sBuilder.append(this.requestDelayMillis);
		sBuilder.append('\n');

		sBuilder.append("requestMaxRetryCount");
		sBuilder.append('=');
		sBuilder.append(this.requestMaxRetryCount);
		sBuilder.append('\n');

		sBuilder.append("eventDefaultBatchSize");
		sBuilder.append('=');
		sBuilder.append(this.eventDefaultBatchSize);
		sBuilder.append('\n');

		sBuilder.append("sessionTimeOutMillis");
		sBuilder.append('=');
		sBuilder.append(this.sessionTimeOutMillis);
		sBuilder.append('\n');

		sBuilder.append("analyticApiKey");
		sBuilder.append('=');
		sBuilder.append(this.analyticApiKey);
		sBuilder.append('\n');

		// Secrets are masked so they do not end up in the logs
		sBuilder.append("analyticGameSecret");
		sBuilder.append('=');
		// A null secret prints as "null"; any other value, even an empty string, prints as "****".
		sBuilder.append(this.analyticGameSecret == null ? null : "****");
		sBuilder.append('\n');

		sBuilder.append("analyticGameKey");
		sBuilder.append('=');
		sBuilder.append(this.analyticGameKey);
		sBuilder.append('\n');
		
		sBuilder.append("marketingGameSecret");
		sBuilder.append('=');
		sBuilder.append(this.marketingGameSecret == null ? null : "****");
		sBuilder.append('\n');
		
		sBuilder.append("marketingGameKey");
		sBuilder.append('=');
		sBuilder.append(this.marketingGameKey);
		sBuilder.append('\n');
		
		// Entries follow the HashMap's iteration order, which is not the order they were added in.
		if (this.additionnalParameters != null) {
			sBuilder.append("Additionnal Parameters");
			sBuilder.append('\n');
		    Iterator<Map.Entry<String,Object>> iter = this.additionnalParameters.entrySet().iterator();

		    Map.Entry<String, Object> entry = null;
		    while (iter.hasNext())
		    {
		      entry = iter.next();
		      sBuilder.append(entry.getKey());
		      sBuilder.append('=');
		      sBuilder.append(entry.getValue());
		      sBuilder.append('\n');
		    }
		}

		return sBuilder.toString();
	}

}
