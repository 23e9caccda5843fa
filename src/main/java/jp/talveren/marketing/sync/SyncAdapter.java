package jp.talveren.marketing.sync;

import android.content.Context;

import com.talveren.analytics.util.GreeAnalyticsHttpManager;

import java.util.ArrayList;
import java.util.List;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.data.AnalyticCommonInfo;
import jp.talveren.marketing.data.AnalyticEvent;
import jp.talveren.marketing.data.Event;
import jp.talveren.marketing.data.MarketingCommonInfo;
import jp.talveren.marketing.data.MarketingEvent;
import jp.talveren.marketing.data.db.DataStore;
import jp.talveren.marketing.data.db.EventDataStore;
import jp.talveren.marketing.network.AnalyticRequest;
import jp.talveren.marketing.network.MarketingRequest;
import jp.talveren.marketing.network.Request;
import jp.talveren.marketing.utils.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * One sync pass over the stored events: analytic events of one session go out together in
 * AnalyticRequests of up to eventDefaultBatchSize events, each marketing event alone in a
 * MarketingRequest. Each request's JSON is posted as form field "data" to its url,
 * requestDelayMillis apart. Sent events leave the store; a failed request counts a retry on its
 * events, and an event that reaches requestMaxRetryCount failures is dropped.
 */
public class SyncAdapter {

	private static final String TAG = SyncAdapter.class.getCanonicalName();

	public void performSync(Context context, Config config) throws InterruptedException {
		DataStore store = new EventDataStore(context);
		// Read afresh on each pass, so changes saved since the last pass are sent.
		AnalyticCommonInfo analyticCommonInfo = new AnalyticCommonInfo(context, config);
		MarketingCommonInfo marketingCommonInfo = new MarketingCommonInfo(context, config);

		List<Request> requests = new ArrayList<Request>();
		for (Event e : store.getData()) {
			Request request = null;
			for (Request r : requests) {
				if (r.canBatch(e) && r.events.size() < config.eventDefaultBatchSize) {
					request = r;
					break;
				}
			}
			if (request == null) {
				request = (e instanceof AnalyticEvent) ? new AnalyticRequest((AnalyticEvent) e, config, analyticCommonInfo)
						: new MarketingRequest((MarketingEvent) e, config, marketingCommonInfo);
				requests.add(request);
			}
			request.events.add(e);
		}

		for (int i = 0; i < requests.size(); i++) {
			if (i > 0) {
				Thread.sleep(config.requestDelayMillis);
			}
			Request request = requests.get(i);
			boolean sent = send(request);
			for (Event e : request.events) {
				if (sent || ++e.mTotalRetryCount >= config.requestMaxRetryCount) {
					store.remove(e);
				} else {
					store.updateRetryCount(e);
				}
			}
		}
	}

	/**
	 * True for a 200 answer whose JSON reports no errors. A request without JSON (too big) is
	 * not sent and counts as failed.
	 */
	private boolean send(Request request) {
		JSONObject json = request.toJsonObject();
		if (json == null) {
			return false;
		}
		try {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("data", json.toString()));
			HttpPost post = new HttpPost(request.mUrl);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			Logger.v(TAG, "Sending to " + request.mUrl + ": " + json);
			HttpResponse response = GreeAnalyticsHttpManager.execute(post);
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "{}";
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && new JSONObject(body).optInt("errors") <= 0;
		} catch (Exception e) {
			Logger.ex(TAG, "Request to " + request.mUrl + " failed", e);
			return false;
		}
	}
}
