/*
 * Queues analytics and marketing events and stores them for a sync service, on a background
 * executor. Every public method posts a Runnable to one single-thread executor, so tasks run one
 * at a time in the order they were submitted. init builds the Config and the shared info objects.
 * activityStart opens the session, stores a marketing event, replays events that were queued
 * before init and wakes the sync service. send turns each parameter map into a stored analytic
 * event, and oversized events are replaced with a trimmed placeholder. An init task must run
 * before activityStart, otherwise the activityStart task throws.
 */
package jp.talveren.marketing;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.talveren.marketing.data.AnalyticCommonInfo;
import jp.talveren.marketing.data.AnalyticEvent;
import jp.talveren.marketing.data.MarketingCommonInfo;
import jp.talveren.marketing.data.MarketingEvent;
import jp.talveren.marketing.data.SessionInfo;
import jp.talveren.marketing.data.db.DataStore;
import jp.talveren.marketing.data.db.EventDataStore;
import jp.talveren.marketing.sync.SyncAdapter;
import jp.talveren.marketing.sync.SyncService;
import jp.talveren.marketing.utils.Logger;
import jp.talveren.marketing.utils.Utils;

public class GreeAnalyticMarketing {

	protected static final String TAG = GreeAnalyticMarketing.class.getCanonicalName();

	/**
	 * Created eagerly and returned by getInstance; the private constructor means this is the only
	 * instance.
	 */
	private static final GreeAnalyticMarketing mInstance = new GreeAnalyticMarketing();

	private DataStore mDataStore;
	private AnalyticCommonInfo mAnalyticCommonInfo;
	private MarketingCommonInfo mMarketingCommonInfo;
	private SessionInfo mSessionInfo;
	private Config mConfig;
	/**
	 * Set by whichever init task runs first, and set before the work starts, so every later init
	 * call of either overload does nothing.
	 */
	private boolean isInit = false;
	private ExecutorService mThreadPool;

	/**
	 * Holds send parameters that arrive before initialization, in arrival order; activityStart
	 * replays them and then clears the list.
	 */
	private final List<Map<String, Object>> mPreInitEventList = new ArrayList<Map<String, Object>>();

	private GreeAnalyticMarketing() {
	}

	/**
	 * The Config is read from the XML resource on the executor thread, not on the caller's thread.
	 */
	public void init(final Context context, final int xmlResourceId) {
		Logger.v(TAG, "init1");
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				if (!isInit) {
					isInit = true;
					mConfig = new Config(context, xmlResourceId);
					internalInit(context);
				}
			}
		});
	}

	public void init(final Context context, final Config config) {
		Logger.v(TAG, "init2");
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				if (!isInit) {
					isInit = true;
					mConfig = config;
					internalInit(context);
				}
			}
		});
	}

	/**
	 * Each shared object is created only if it is still null, so existing instances are kept. With
	 * a null config nothing is created, but isInit is already true.
	 */
	private void internalInit(Context context) {
		if (mConfig != null) {
			Logger.DEBUG = mConfig.isDebug;

			if (mAnalyticCommonInfo == null) {
				mAnalyticCommonInfo = new AnalyticCommonInfo(context, mConfig);
			}
			if (mMarketingCommonInfo == null) {
				mMarketingCommonInfo = new MarketingCommonInfo(context, mConfig);
			}
			if (mDataStore == null) {
				mDataStore = new EventDataStore(context);
			}
			if (mSessionInfo == null) {
				mSessionInfo = new SessionInfo(context, mConfig);
			}
		} else {
			Logger.e(TAG, "Config is null, aborting");
		}
	}

	public void activityStart(final Context context) {
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				Logger.v(TAG, "activityStart");
				if (isInit) {
					// The session is opened before the marketing event and the replayed events are
					// built.
					mSessionInfo.open(context);

					// Drop stored events when the database is too big and cannot be synced now
					if (Utils.getFileSizeinMb(context.getDatabasePath("GreeAnalyticsV2.db")) > mConfig.databaseMaximumSizeMb) {
						// When the device is online, the oversized store is kept so the sync
						// service can send it.
						if (!Utils.isInternetConnected(context)) {
							Logger.v(TAG, "Database file is too big, drop everything");
							mDataStore.removeAll();
						}
					}

					SyncService.initInstance(context, new SyncAdapter(), mConfig);

					// The additional parameters are merged into both common infos on every
					// activity start.
					if (mConfig.additionnalParameters != null) {
						// Init the differents commons
						mAnalyticCommonInfo.updateCommonInfo(context, mConfig.additionnalParameters);
						mMarketingCommonInfo.updateCommonInfo(context, mConfig.additionnalParameters);
					}
					// Add default marketing event
					Logger.v(TAG, "Adding a marketing event to the database");
					mDataStore.putData(new MarketingEvent(context));

					// Each queued map goes through internalSend, so it gets the same size check
					// and sync threshold as a direct send. The list is cleared only after the loop
					// because clearing inside the for-each would break the iteration.
					for (Map<String, Object> eventParam : mPreInitEventList) {
						Logger.v(TAG, "Dequeue preInit event" + (eventParam != null ? eventParam.toString() : ""));
						internalSend(context, eventParam);
					}
					mPreInitEventList.clear();
					// Wake up
					SyncService ssi = SyncService.getInstance();
					if (ssi != null) {
						ssi.wakeUp();
					}
				} else {
					// This is thrown on the executor thread, so the caller of activityStart never
					// receives it.
					throw new InvalidParameterException("No configuration found, you must call init(config) first");
				}
			}
		});
	}

	public void activityStop(final Context context) {
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				Logger.v(TAG, "activityStop");
				// The session is closed through a static call, so this works even if init never
				// ran.
				SessionInfo.close(context);

				// Wake up
				SyncService ssi = SyncService.getInstance();
				if (ssi != null) {
					ssi.wakeUp();
				}
			}
		});
	}

	public void addToAnalyticCommonInfo(final Context context, final Map<String, Object> param) {
		Logger.v(TAG, "addToAnalyticCommonInfo " + (param != null ? param.toString() : ""));
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				// Before initialization these calls are dropped, unlike send, which queues.
				if (mAnalyticCommonInfo != null) {
					mAnalyticCommonInfo.addToCommonInfo(context, param);
				}
			}
		});
	}

	public void addToMarketingCommonInfo(final Context context, final Map<String, Object> param) {
		Logger.v(TAG, "addToMarketingCommonInfo " + (param != null ? param.toString() : ""));
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				if (mMarketingCommonInfo != null) {
					mMarketingCommonInfo.addToCommonInfo(context, param);
				}
			}
		});
	}

	public void clearAnalyticCommonInfo(final Context context) {
		Logger.v(TAG, "clearAnalyticCommonInfo");
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				if (mAnalyticCommonInfo != null) {
					mAnalyticCommonInfo.clearInfo(context, mConfig);
				}
			}
		});
	}

	public void addToSessionInfo(final Context context, final Map<String, Object> param) {
		Logger.v(TAG, "addToSessionInfo " + (param != null ? param.toString() : ""));
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				if (mSessionInfo != null) {
					mSessionInfo.addToSessionInfo(context, param);
				}
			}
		});
	}

	public void clearSessionInfo(final Context context) {
		Logger.v(TAG, "clearSessionInfo");
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				if (mSessionInfo != null) {
					mSessionInfo.clearInfo(context);
				}
			}
		});
	}

	public void send(final Context context, final Map<String, Object> param) {
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				Logger.v(TAG, "send " + (param != null ? param.toString() : ""));
				// Events that arrive before init are buffered instead of dropped, and
				// activityStart replays them later.
				if (!isInit || mAnalyticCommonInfo == null || mMarketingCommonInfo == null) {
					Logger.w(TAG, "Initialization is not done, delaying that event");
					mPreInitEventList.add(param);
				} else {
					internalSend(context, param);
				}
			}
		});
	}

	/**
	 * The caller must have checked that init finished, because the common infos, the store and the
	 * config are used without null checks.
	 */
	private void internalSend(final Context context, final Map<String, Object> param) {
		mAnalyticCommonInfo.updateCommonInfo(context, param);
		mMarketingCommonInfo.updateCommonInfo(context, param);
		// Put the event to database
		AnalyticEvent event = new AnalyticEvent(context, mSessionInfo, param);
		// Check if the Object is not too big
		int size = 0;
		try {
			// The size is the UTF-8 byte length of the JSON form. If encoding fails, size stays 0
			// and the event is stored unchecked.
			size = event.toJSONObject().toString().getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			Logger.ex(TAG, "Error while creating analytic event ", e);
		}
		if (size <= mConfig.analyticEventMaximumSize) {
			mDataStore.putData(event);
		} else {
			Logger.e(TAG, "This event is too big (" + size + "), removing it's data ");
			// Example: with a limit of 1000 bytes, a 1200-byte event of type "purchase" becomes
			// {_type: "purchase", TrimmedEvent: "TrimmedEvent"}. Without a _type, "TrimmedEvent"
			// is used as the type.
			String type = GreeMapBuilder.TRIMMED;
			if (param != null && param.containsKey(GreeMapBuilder.TYPE)) {
				type = (String) param.get(GreeMapBuilder.TYPE);
			}
			// Create an empty AnalyticEvent with just a type
			Map<String, Object> emptyParams = GreeMapBuilder.createEvent(type, GreeMapBuilder.TRIMMED, GreeMapBuilder.TRIMMED).build();
			AnalyticEvent emptyEvent = new AnalyticEvent(context, mSessionInfo, emptyParams);
			// And put that new event on the Database
			mDataStore.putData(emptyEvent);
		}

		// Wake up the SyncService once enough events are stored
		if (mDataStore.getCount() >= mConfig.syncStartMinEventCount) {
			// dispatch posts a new task, so the wake-up runs after the current task finishes. With
			// a threshold of 10, the tenth stored event and each one after it trigger a dispatch.
			dispatch(context);
		}
	}

	/**
	 * Apps can call this at any time to force a sync attempt; it does nothing until SyncService
	 * has an instance.
	 */
	public void dispatch(final Context context) {
		getThread().execute(new Runnable() {
			@Override
			public void run() {
				Logger.v(TAG, "dispatch");
				SyncService ssi = SyncService.getInstance();
				if (ssi != null) {
					ssi.wakeUp();
				}
			}
		});
	}

	public static GreeAnalyticMarketing getInstance() {
		return mInstance;
	}

	/**
	 * Every method shares this one single-thread executor, which is what gives tasks their strict
	 * order.
	 */
	private ExecutorService getThread() {
		if (mThreadPool == null) {
			mThreadPool = Executors.newSingleThreadExecutor();
		}
		return mThreadPool;
	}
}
