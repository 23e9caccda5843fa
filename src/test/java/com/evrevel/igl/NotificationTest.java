/*
 * Drives iglNotificationService's static local-notification and push-registration calls under
 * Robolectric. It checks the alarms, notifications, preferences, started services and engine lines
 * they produce. Robolectric only records started services, so handOff() runs each queued
 * iglNotificationService intent through onHandleIntent on the test thread; every step that
 * triggers work calls it before asserting. launch() resets the static wake lock, builds
 * DawnActivity, handles what the launch queued and clears the engine log. stamps() reads the file
 * of scheduled times that the schedule and cancel calls maintain.
 */
package com.evrevel.igl;

import static com.evrevel.igl.iglNotificationService.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.evrevel.dawn.DawnActivity;
import com.evrevel.dawn.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Rule public EngineLog engine = new EngineLog();
    private Application app;
    private DawnActivity activity;
    private NotificationManager nm;
    private ShadowAlarmManager alarms;

    @Before
    public void launch() throws Exception {
        // sWakeLock is static, so it is nulled by reflection to stop a lock from an earlier test
        // carrying over into this one.
        Field lock = iglNotificationService.class.getDeclaredField("sWakeLock");
        lock.setAccessible(true);
        lock.set(null, null);
        activity = Robolectric.buildActivity(DawnActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        nm = activity.getSystemService(NotificationManager.class);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // Intents queued by the launch are handled and the log is cleared, so the assertions see
        // only what each test triggers.
        handOff();
        engine.clear();
    }

    // runs each intent the receivers handed to iglNotificationService, as its worker thread would
    private void handOff() {
        // Pending main-looper work runs first, so the receivers' service intents are queued before
        // the loop below drains them.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes the queue, so intents for other services are removed and
        // dropped here.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(iglNotificationService.class.getName()))
                Robolectric.buildService(iglNotificationService.class, i).get().onHandleIntent(i);
    }

    private void broadcast(String action, String key, String value) {
        // The action is prefixed with the c2dm intent namespace, and the app's package is added as
        // the category.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName())
                .putExtra(key, value));
        handOff();
    }

    private void fire() {
        // Fires only the earliest scheduled alarm, then handles the service work it starts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        handOff();
    }

    /**
     * The file holds one big-endian long per scheduled notification, equal to the time passed to
     * ScheduleLocalNotification. A missing file reads as an empty list.
     */
    private List<Long> stamps() throws Exception {
        List<Long> l = new ArrayList<>();
        File f = new File(activity.getFilesDir(), "local_notify.txt");
        if (f.exists())
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                while (in.available() > 0) l.add(in.readLong());
            }
        return l;
    }

    /**
     * -1 means no status has been stored yet.
     */
    private int status() {
        return app.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0).getInt(PREF_PUSH_STATUS, -1);
    }

    /**
     * String.valueOf turns a missing extra into "null" instead of throwing.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test // schedule sets an RTC_WAKEUP alarm and records it; cancel and cancel-all take it all down
    public void scheduleAndCancel() throws Exception {
        // Times are given in seconds, and the alarm fires at seconds × 1000: 1700000000 becomes
        // 1700000000000 ms.
        ScheduleLocalNotification(1700000000L, "Crops ready".getBytes(UTF_8), 7);
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        assertEquals(1700000000000L, a.getTriggerAtMs());
        assertEquals(Arrays.asList(1700000000L), stamps());
        // The cancel call removes the notification posted under the time as its id. 1700000000 is
        // below 2^31, so it fits in an int id.
        nm.notify(1700000000, new Notification());
        CancelLocalNotification(1700000000L);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(shadowOf(nm).getNotification(1700000000));
        assertEquals(0, stamps().size());
        ScheduleLocalNotification(1700000100L, "A".getBytes(UTF_8), 8);
        ScheduleLocalNotification(1700000200L, "B".getBytes(UTF_8), 9);
        // Cancel-all also removes a notification with the unrelated id 99, and it deletes the
        // stamps file rather than leaving it empty.
        nm.notify(99, new Notification());
        CancelAllLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, shadowOf(nm).size());
        assertFalse(new File(activity.getFilesDir(), "local_notify.txt").exists());
    }

    @Test // a fired alarm posts the notification; a second one is grouped into the summary 1337
    public void alarmPostsAndGroups() {
        // The first byte array becomes each notification's title, and the second becomes the
        // summary text of the group.
        SetupGroupNotification("Dawn".getBytes(UTF_8), "2 events".getBytes(UTF_8));
        ScheduleLocalNotification(1700000000L, "Crops ready".getBytes(UTF_8), 7);
        fire();
        Notification n = shadowOf(nm).getNotification(7);
        // The title is the group title and the text is the message bytes decoded as UTF-8. when is
        // the scheduled time in milliseconds.
        assertEquals("Dawn Crops ready", text(n, Notification.EXTRA_TITLE) + " " + text(n, Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals(1700000000000L, n.when);
        // The second fired alarm replaces both single notifications, 7 and 8, with the summary.
        // The summary lists their texts in firing order.
        ScheduleLocalNotification(1700000060L, "Troops trained".getBytes(UTF_8), 8);
        fire();
        Notification g = shadowOf(nm).getNotification(GROUP_NOTIFICATION_ID);
        assertEquals("[Crops ready, Troops trained]", Arrays.toString(g.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals("2 events", text(g, Notification.EXTRA_SUMMARY_TEXT));
        assertNull(shadowOf(nm).getNotification(7));
        assertNull(shadowOf(nm).getNotification(8));
    }

    @Test // register, token hand-off, enable, unregister, disable, and the repeated hand-off
    public void pushRegistration() {
        // Registering starts a REGISTER intent for the gsf package carrying the sender id and
        // stores GCM_REGISTRATION. The app still reports not registered until a registration_id
        // arrives.
        RegisterForPushNotifications();
        Intent reg = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER com.google.android.gsf", reg.getAction() + " " + reg.getPackage());
        assertEquals(GreeAnalyticMarketingHelper.getGcmSenderID(), reg.getStringExtra("sender"));
        assertEquals(GCM_REGISTRATION, status());
        assertFalse(IsRegisterdForPushNotifications());
        // The registration_id reply is passed to the engine and saved under PREF_REGISTRAION_ID.
        broadcast("REGISTRATION", "registration_id", "reg-1");
        assertEquals("[registerPushToken reg-1]", engine.lines().toString());
        assertEquals("reg-1", app.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, 0).getString(PREF_REGISTRAION_ID, ""));
        assertTrue(IsRegisterdForPushNotifications());
        // Before TokenRegisterd, the check hands the stored token to the engine again. Only
        // TokenRegisterd moves the status to GCM_ENABLED.
        CheckForUnfinishedRegistration();
        assertEquals("[registerPushToken reg-1, registerPushToken reg-1]", engine.lines().toString());
        TokenRegisterd();
        assertEquals(GCM_ENABLED, status());
        // Unregistering starts an UNREGISTER intent and reports not registered at once, before any
        // reply arrives.
        UnRegisterForPushNotifications();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        assertFalse(IsRegisterdForPushNotifications());
        // The log is cleared so that only the reply's line is compared. An unregistered extra
        // naming the package yields unRegisterPushToken.
        engine.clear();
        broadcast("REGISTRATION", "unregistered", app.getPackageName());
        assertEquals("[unRegisterPushToken]", engine.lines().toString());
        TokenUnRegistered();
        assertEquals(GCM_DISABLED, status());
    }

    @Test // a push posts notification 5 titled with the app name that opens DawnActivity
    public void pushPostsNotification() {
        // The alert extra becomes the text. The content intent is a PendingIntent, whose wrapped
        // Intent is read back through its shadow.
        broadcast("RECEIVE", "alert", "Raid!");
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals(activity.getString(R.string.app_name) + " Raid!",
                text(n, Notification.EXTRA_TITLE) + " " + text(n, Notification.EXTRA_TEXT));
        assertEquals(DawnActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test // the wake lock is held until the intent is handled, also for an unknown action
    public void wakeLockReleased() {
        // runIntentInService takes the wake lock and queues the intent. The lock must stay held
        // until handOff runs onHandleIntent, and it must be released even for an action the
        // service does not recognise.
        for (String action : new String[] {"com.google.android.c2dm.intent.RECEIVE", "com.evrevel.igl.UNKNOWN"}) {
            runIntentInService(app, new Intent(action).putExtra("alert", "x"));
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(lock.isHeld());
            handOff();
            assertFalse(lock.isHeld());
        }
    }
}
