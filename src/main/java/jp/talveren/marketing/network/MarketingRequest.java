/*
 * Builds a signed message for one marketing event. The event's JSON is extended with common info,
 * a send time and the game key, and each string value is URL-encoded. That text, followed by the
 * marketing secret, is hashed with SHA-256 to make the token. Because `canBatch` returns false,
 * each request holds one event.
 */
package jp.talveren.marketing.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Iterator;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.data.Event;
import jp.talveren.marketing.data.MarketingCommonInfo;
import jp.talveren.marketing.data.MarketingEvent;
import jp.talveren.marketing.utils.Logger;
import jp.talveren.marketing.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingRequest extends Request {
    
    private static final String TAG = MarketingRequest.class
            .getCanonicalName();
    
    private final MarketingCommonInfo mCommonInfo;
    
    public MarketingRequest(MarketingEvent event, Config config, MarketingCommonInfo commonInfo) {
        super(event.mUrl, config);
        mCommonInfo = commonInfo;
    }

    @Override
    public JSONObject toJsonObject() {
        // Needs at least one queued event, and only the first one is read.
        JSONObject payload =  events.get(0).toJSONObject();
        mCommonInfo.addCommonInfoToJson(payload);
        try {
            // One clock reading feeds both `datetime_stamp` and `time_sent`, so the two always
            // match.
            long time = Calendar.getInstance().getTimeInMillis();
            payload.put("datetime_stamp", time);
            payload.put("time_sent", time);
            payload.put("game_public_key", mConfig.marketingGameKey);
        } catch (JSONException e) {
            Logger.ex(TAG, "Error building payload", e);
        }
        
        // Replacing the values of existing keys leaves the key set unchanged while it is iterated.
        // `URLEncoder` turns a value such as `a b&c` into `a+b%26c`, and numbers and other
        // non-string values stay as they are.
        Iterator<?> keys = payload.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            try {
                Object value = payload.get(key);
                if (value != null && value instanceof String) {
                    String string = (String) value;
                    try {
                        payload.put(key, URLEncoder.encode(string, "UTF8"));
                    } catch (UnsupportedEncodingException e) {
                        Logger.ex(TAG, "Error while encoding marketing request 1", e);
                    }
                }
            } catch (JSONException e) {
                Logger.ex(TAG, "Error while encoding marketing request 2", e);
            }
        }
        
        // The hash covers the payload after encoding, which matches the text placed in the message
        // below.
        StringBuilder hash = new StringBuilder(payload.toString());
        hash.append(mConfig.marketingGameSecret);
        
        JSONObject message = new JSONObject();
        try {
            String hashed = Utils.SHA("SHA-256",hash.toString());
            message.put("token", hashed);
            message.put("payload", payload.toString());
        } catch (JSONException e) {
            Logger.ex(TAG, "Error building payload", e);
        }
        catch (NoSuchAlgorithmException e) {
            Logger.ex(TAG, "Error Encrypting value", e);
        } catch (UnsupportedEncodingException e) {
            Logger.ex(TAG, "Error Encrypting value", e);
        }
        
        // Unlike AnalyticRequest, errors do not give null here: the message comes back possibly
        // without a token or payload, and no size limit is checked.
        return message;
    }
    
    @Override
    public boolean canBatch(Event e) {
        return false;
    }
}
