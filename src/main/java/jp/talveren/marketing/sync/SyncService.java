package jp.talveren.marketing.sync;

import android.content.Context;

import jp.talveren.marketing.Config;
import jp.talveren.marketing.utils.Logger;

/**
 * Background sender: one daemon thread that runs a SyncAdapter pass on each wakeUp and every
 * syncFrequencyMillis.
 */
public class SyncService extends Thread {

	private static final String TAG = SyncService.class.getCanonicalName();

	private static SyncService sInstance;

	private final Object mLock = new Object();
	private final Context mContext;
	private final SyncAdapter mAdapter;
	private final Config mConfig;
	private boolean mWakeUp;

	private SyncService(Context context, SyncAdapter adapter, Config config) {
		super(TAG);
		setDaemon(true);
		mContext = context;
		mAdapter = adapter;
		mConfig = config;
	}

	/**
	 * The first call starts the service; later calls keep it.
	 */
	public static synchronized void initInstance(Context context, SyncAdapter adapter, Config config) {
		if (sInstance == null) {
			sInstance = new SyncService(context.getApplicationContext(), adapter, config);
			sInstance.start();
		}
	}

	public static SyncService getInstance() {
		return sInstance;
	}

	public void wakeUp() {
		synchronized (mLock) {
			mWakeUp = true;
			mLock.notify();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (mLock) {
					if (!mWakeUp) {
						mLock.wait(mConfig.syncFrequencyMillis);
					}
					mWakeUp = false;
				}
				try {
					mAdapter.performSync(mContext, mConfig);
				} catch (RuntimeException e) {
					Logger.ex(TAG, "Sync failed", e);
				}
			}
		} catch (InterruptedException e) {
			Logger.w(TAG, "Sync stopped");
		}
	}
}
