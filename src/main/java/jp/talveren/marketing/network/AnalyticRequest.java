/*
 * Turns a batch of analytic events that share one session into a signed message for the analytics
 * endpoint. `toJsonObject` builds a payload around `generateLogData`, which merges common info,
 * the session id, each event's session info and the event list. It then rejects the payload if its
 * UTF-8 size exceeds the configured limit, and otherwise signs the payload text with the game
 * secret. `canBatch` lets further events join only when they are analytic events with the same
 * non-null session id.
 */
package jp.talveren.marketing.network;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.data.AnalyticCommonInfo;
import jp.talveren.marketing.data.AnalyticEvent;
import jp.talveren.marketing.data.Event;
import jp.talveren.marketing.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticRequest extends Request {

    private static final String TAG = AnalyticRequest.class
            .getCanonicalName();

    private final String mSessionId;
    private final AnalyticCommonInfo mCommonInfo;

    /**
     * Takes the URL and session id from the given event but does not add that event to `events`;
     * the caller queues it.
     */
    public AnalyticRequest(AnalyticEvent e, Config config,
            AnalyticCommonInfo commonInfo) {
        super(e.mUrl, config);
        this.mSessionId = e.mSessionId;
        this.mCommonInfo = commonInfo;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("log_data", generateLogData());
            payload.put("nonce", generateNonce());
            payload.put("game_public_key", mConfig.analyticGameKey);
            payload.put("test", mConfig.test);
            payload.put("time_stamp", generateTimeStamp());
            payload.put("api_key", mConfig.analyticApiKey);

            String payloadAsString = payload.toString();
            
            // Size is counted in UTF-8 bytes, not characters, so a two-byte character counts twice
            // against `analyticPayloadMaximumSize`.
            int payloadSize = payloadAsString.getBytes("UTF-8").length;

            //Validate maximum payload size
            if (payloadSize > mConfig.analyticPayloadMaximumSize) {
                Logger.w(
                        TAG,
                        "This request is too big ("
                                + payloadSize + "), it will not be sent");
                // Null tells the caller there is nothing to send; any exception caught below gives
                // the same result.
                return null;
            }
            
            JSONObject message = new JSONObject();
            // The payload goes in as a string. The token hashes the same unchanged payload object
            // serialized again, followed by the secret.
            message.put("payload", payloadAsString);
            message.put("token", generateToken(payload, mConfig.analyticGameSecret));

            return message;
        } catch (JSONException e) {
            Logger.ex(TAG, "JSONException ", e);
        } catch (NoSuchAlgorithmException e) {
            Logger.ex(TAG, "NoSuchAlgorithmException ", e);
        } catch (UnsupportedEncodingException e) {
            Logger.ex(TAG, "UnsupportedEncodingException ", e);
        }
        return null;
    }


    private JSONObject generateLogData() {
        JSONObject log_data = new JSONObject();

        // On a JSONException the partly filled `log_data` is still returned, so later keys may be
        // missing.
        try {
            mCommonInfo.addCommonInfoToJson(log_data);
            log_data.put("session_id", mSessionId);
            addSessionData(log_data);
            log_data.put("events", batchedEventsArray());
        } catch (JSONException e) {
            Logger.ex(TAG, "JSONException in session data", e);
        }
        return log_data;
    }

    private JSONArray batchedEventsArray() {
        JSONArray eventArray = new JSONArray();
        for (Event e : events) {
            eventArray.put(e.toJSONObject());
        }

        return eventArray;
    }

    private void addSessionData(JSONObject logData) {
        // The cast needs every queued event to be an AnalyticEvent, and `canBatch` admits only
        // those. Each event's session info is written into the same `logData` object.
        for (Event e : events) {
            AnalyticEvent ae = (AnalyticEvent) e;
            ae.mSessionInfo.addToJsonObject(logData);
        }
    }

    @Override
    public boolean canBatch(Event e) {
        if (e instanceof AnalyticEvent) {
            String session = ((AnalyticEvent) e).mSessionId;
            // A null session id on either side never batches, even when both ids are null.
            if (mSessionId != null && session != null) {
                if (session.equals(mSessionId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
