/*
 * Base for requests that queue events for one URL and turn them into a JSON body, with helpers for
 * signing. Subclasses override `toJsonObject`, which returns null here, and may limit batching
 * through `canBatch`, which accepts any event here.
 */
package jp.talveren.marketing.network;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.data.Event;
import jp.talveren.marketing.utils.Utils;

import org.json.JSONObject;

public abstract class Request {
    /**
     * Filled from outside; subclasses read it when they build the body.
     */
    public List<Event> events = new ArrayList<Event>();
    public final String mUrl;
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";
    public final Config mConfig;
    
    public Request(String url, Config config) {
        this.mUrl = url;
        this.mConfig = config;
    }

    public boolean canBatch(Event e) {
        return true;
    }

    public JSONObject toJsonObject() {
        return null;
    }

    protected String generateTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT,
                Locale.US);
        // Fixed to GMT and the US locale, so the stamp does not depend on the device's time zone
        // or language.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }
    
    /**
     * The token is the SHA-256 of the JSON text directly followed by the secret, with no
     * separator.
     */
    protected String generateToken(JSONObject json, String gameSecret) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder hash = new StringBuilder();
        hash.append(json.toString());
        hash.append(gameSecret);

        return Utils.SHA("SHA-256", hash.toString());
    }
    
    protected String generateNonce() {
        return Utils.generateNonce(64);
    }
    
    @Override
    public String toString() {
        // Only the URL is printed, not the queued events.
        StringBuilder sb = new StringBuilder();
        sb.append(mUrl);

        return sb.toString();
    }
}
