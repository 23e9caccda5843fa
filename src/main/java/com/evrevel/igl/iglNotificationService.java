/*
 * Posts Android notifications for three intent actions: C2DM registration results, incoming push
 * messages, and locally scheduled alarms. Push registration state lives in a private
 * shared-preferences file and moves through the GCM_* values: REGISTRATION when a request goes
 * out, TOKEN_RECIVED or REMOVE_TOKEN when the service answers, then ENABLED or DISABLED once
 * TokenRegisterd or TokenUnRegistered is called. Tokens reach native code through
 * registerPushToken and unRegisterPushToken. The static methods rely on init having stored the
 * activity and system services. Alarm timestamps are appended to local_notify.txt so they can be
 * cancelled later, and group_notify.txt keeps shown local messages so later ones merge into one
 * inbox notification.
 */
package com.evrevel.igl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evrevel.dawn.DawnActivity;
import com.evrevel.dawn.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

public final class iglNotificationService extends IntentService
{
    final static String TAG = "iglNotificationService";
    
    /**
     * The class object serves as the monitor, so this is the same lock that static synchronized
     * methods of this class would use; it guards lazy creation of sWakeLock and its release.
     */
    private final static Object LOCK = iglNotificationService.class;
    /**
     * One partial wake lock shared by every caller: runIntentInService acquires it once per
     * started intent, and onHandleIntent releases it once per handled intent if it is held.
     */
    private static PowerManager.WakeLock sWakeLock;
    
    
    /**
     * Must run before any static method that reads these fields. Before it,
     * ScheduleLocalNotification and CancelLocalNotification do nothing because m_alarmManager is
     * null, while the methods that read m_mainContext throw NullPointerException.
     */
    static void init(iglActivity context)
    {
        m_mainContext = context;
        m_alarmManager = (AlarmManager) m_mainContext.getSystemService(Context.ALARM_SERVICE);
        m_notificationManager = (NotificationManager) m_mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * Process-wide references to the activity given to init and its services; they stay until init
     * is called again.
     */
    private static iglActivity m_mainContext                = null;
    private static AlarmManager m_alarmManager              = null;
    private static NotificationManager m_notificationManager = null;
    
    /**
     * IntentService needs a public no-argument constructor to be started by the system; the string
     * passed up names its worker thread.
     */
    public iglNotificationService()
    {
        super("Notification Service");
    }
    
    /**
     * Used only by deleteFile, which builds names such as "hello_file_7" for id 7.
     */
    public static String FILENAME = "hello_file";
    
    /**
     * Creates the wake lock lazily under LOCK so concurrent callers build only one. It acquires
     * the lock before startService so the device stays awake until onHandleIntent runs, then
     * points the intent at this class while keeping its action and extras.
     */
    static void runIntentInService(Context context, Intent intent)
    {
        synchronized(LOCK)
        {
            if(sWakeLock == null)
            {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iglNotificationService");
            }
        }
        
        // Acquired outside the synchronized block; every call adds one acquire that a later
        // onHandleIntent balances.
        sWakeLock.acquire();
        // Setting the class name makes the intent explicit, so it is delivered to this service
        // whatever its action.
        intent.setClassName(context, iglNotificationService.class.getName());
        context.startService(intent);
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time. It dispatches by action and
     * ignores unknown actions. An intent without an action throws inside the try and is only
     * logged.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            if(intent != null)
            {
                String action = intent.getAction();
                
                if(action.equals("com.google.android.c2dm.intent.REGISTRATION"))
                {
                    handleRegistration(intent);
                }
                else if(action.equals("com.google.android.c2dm.intent.RECEIVE"))
                {
                    handlePushNotification(intent);
                }
                else if(action.equals("com.evrevel.igl.NOTIFICATION"))
                {
                    handleLocalNotification(intent);
                }
            }
        }
        catch(Exception e)
        {
            Log.i(TAG, "Error: " + e.getMessage());
        }
        finally
        {
            // Releasing in finally means the lock is dropped even when a handler throws, for
            // example on an intent with no extras.
            synchronized(LOCK)
            {
                if(sWakeLock != null && sWakeLock.isHeld())
                {
                    sWakeLock.release();
                }
            }
        }
    }
    
    /**
     * The three extras are tested independently, so one intent can both store a token and record
     * an unregistration.
     */
    private void handleRegistration(Intent intent)
    {
        String registration = intent.getStringExtra("registration_id");
        
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        
        // The token and TOKEN_RECIVED are committed before the native hand-off, so
        // CheckForUnfinishedRegistration can repeat the hand-off if TokenRegisterd is never
        // called.
        if(registration != null && !registration.isEmpty())
        {
            SharedPreferences pref = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_PUSH_STATUS, GCM_TOKEN_RECIVED);
            editor.putString(PREF_REGISTRAION_ID, registration);
            editor.commit();
            
            registerPushToken(registration);
        }
        
        // Status becomes REMOVE_TOKEN and the stored token is blanked before the native call;
        // TokenUnRegistered later turns this into DISABLED.
        if(unregistered != null)
        {
            SharedPreferences pref = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_PUSH_STATUS, GCM_REMOVE_TOKEN);
            editor.putString(PREF_REGISTRAION_ID, "");
            editor.commit();
            
            unRegisterPushToken();
        }
        
        // Errors leave the stored status untouched, for instance still REGISTRATION;
        // SERVICE_NOT_AVAILABLE is not even logged.
        if (error != null && !"SERVICE_NOT_AVAILABLE".equals(error))
        {
            Log.i("iglIntentService", "Received error: " + error);
        }
    }
    
    /**
     * Shows the "alert" extra as the text under the app name. Every push is posted with the fixed
     * id 5, so a new push replaces one still in the notification bar.
     */
    private void handlePushNotification(Intent intent)
    {
        String message = intent.getExtras().getString("alert");//The message to print out
        String icon = intent.getExtras().getString("badge");   //The icon to display
        String button = intent.getExtras().getString("button");//The button to display (Not used for anything yet)
        
        //sets the information to display
        Log.i("iglIntentService", message);
        NotificationCompat.Builder noti = new NotificationCompat.Builder(getApplicationContext());
        noti.setContentTitle(getString(R.string.app_name));
        noti.setContentText(message);
        noti.setSmallIcon(R.drawable.icon);
        
        // BigTextStyle is set only from Jelly Bean on, the first release with expandable
        // notifications; older versions show the single-line text.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            noti.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        
        //can be used to start the activity through the
        //notification bar.
        Intent resultIntent = new Intent(this, DawnActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
        // stacking a new one on the task.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this class shares
        // one PendingIntent, updated in place.
        noti.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent,PendingIntent. FLAG_UPDATE_CURRENT));
        
        //finished building the notification
        Notification notification = noti.build();
        
        //canceled when the notification bar is clicked
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        // Sent it off to be posted
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(5, notification);
    }
    
    /**
     * Reads the extras that ScheduleLocalNotification put on the alarm intent. time_stamp is in
     * seconds and setWhen takes milliseconds, so 90 becomes 90000.
     */
    protected void handleLocalNotification(Intent intent)
    {
        String title = intent.getExtras().getString("notification_title");
        String message = intent.getExtras().getString("notification_body");//The message to print out
        int notify_id = intent.getExtras().getInt("notification_id");
        long time_stamp =  intent.getExtras().getLong("time_stamp");
        
        //sets the information to display
        Log.i("iglIntentService", message);
        
        // The short-circuit skips groupLocalNotifications below Jelly Bean. On later versions, a
        // true result means the message was already shown inside the group notification, so no
        // single notification is posted.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !groupLocalNotifications(notify_id, message))
        {
            NotificationCompat.Builder noti = new NotificationCompat.Builder(getApplicationContext());
            noti.setContentTitle(title);
            noti.setContentText(message);
            noti.setSmallIcon(R.drawable.icon);
            noti.setWhen(time_stamp * 1000);
            
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                noti.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            
            //can be used to start the activity through the
            //notification bar.
            Intent resultIntent = new Intent(this, DawnActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            noti.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent,PendingIntent. FLAG_UPDATE_CURRENT));
            
            //finished building the notification
            Notification notification = noti.build();
            
            //canceled when the notification bar is clicked
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            
            // Sent it off to be posted
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted under the caller's notification_id, so a later message with the same id
            // replaces this one.
            notificationManager.notify(notify_id, notification);
        }
    }
    
    /**
     * Preference file and keys shared by the registration methods and by the grouping code.
     * PREF_SENDER_ID lets RegisterForPushNotifications notice a changed sender and register again.
     */
    final static public String PREF_PUSH_NOTIFICATIONS  = "push_notifications";
    final static public String PREF_PUSH_STATUS         = "push_status";
    final static public String PREF_REGISTRAION_ID      = "registration_id";
    final static public String PREF_SENDER_ID           = "sender_id";
    
    final static public String PREF_GROUP_TEXT          = "group_text";
    final static public String PREF_GROUP_TITLE         = "group_title";
    
    /**
     * Values stored under PREF_PUSH_STATUS; a missing key is read as GCM_DISABLED everywhere.
     */
    final static public int GCM_DISABLED        = 0;
    final static public int GCM_REGISTRATION    = 1;
    final static public int GCM_TOKEN_RECIVED   = 2;
    final static public int GCM_ENABLED         = 3;
    final static public int GCM_UNREGISTER      = 4;
    final static public int GCM_REMOVE_TOKEN    = 5;
    
    
    /**
     * Implemented in native code. They are called on the service worker thread from
     * handleRegistration, or on the caller's thread from CheckForUnfinishedRegistration.
     */
    public native static void registerPushToken(String token);
    public native static void unRegisterPushToken();
    
    
    /**
     * Sends a C2DM register request unless the status is ENABLED and the stored sender matches.
     * For example, ENABLED with the same sender does nothing, while ENABLED with a new sender
     * sends again.
     */
    public static void RegisterForPushNotifications()
    {
        String senderId = GreeAnalyticMarketingHelper.getGcmSenderID();
        SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        
        if(pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED) != GCM_ENABLED || !pref.getString(PREF_SENDER_ID, "").equals(senderId))
        {
            try
            {
                // The "app" extra carries a broadcast PendingIntent that identifies this package
                // to the registration service.
                Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
                intent.setPackage("com.google.android.gsf");
                intent.putExtra("app", PendingIntent.getBroadcast(m_mainContext.getApplicationContext(), 0, new Intent(), 0));
                intent.putExtra("sender", senderId);
                m_mainContext.startService(intent);
                
                // Status and sender are committed only if startService returned without a
                // SecurityException; on failure the old values stay.
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(PREF_PUSH_STATUS, GCM_REGISTRATION);
                editor.putString(PREF_SENDER_ID, senderId);
                editor.commit();
            }
            catch(SecurityException e)
            {
                Log.i("iglNotificationService", e.getMessage());
            }
        }
    }
    
    /**
     * Sends the unregister request only while TOKEN_RECIVED or ENABLED and marks UNREGISTER.
     * handleRegistration later moves this to REMOVE_TOKEN when the "unregistered" reply arrives.
     */
    public static void UnRegisterForPushNotifications()
    {
        try
        {
            if(IsRegisterdForPushNotifications())
            {
                Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
                intent.setPackage("com.google.android.gsf");
                intent.putExtra("app", PendingIntent.getBroadcast(m_mainContext.getApplicationContext(), 0, new Intent(), 0));
                m_mainContext.startService(intent);
                
                SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(PREF_PUSH_STATUS, GCM_UNREGISTER);
                editor.commit();
            }
        }
        catch(SecurityException e)
        {
            Log.i("iglNotificationService", e.getMessage());
        }
    }
    
    /**
     * TOKEN_RECIVED counts as registered even before native code has confirmed the token.
     */
    public static boolean IsRegisterdForPushNotifications()
    {
        SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        int status = pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED);
        
        return status == GCM_ENABLED || status == GCM_TOKEN_RECIVED;
    }
    
    /**
     * Only TOKEN_RECIVED moves to ENABLED; any other status, such as UNREGISTER set in the
     * meantime, is left as it is.
     */
    public static void TokenRegisterd()
    {
        SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        int status = pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED);
        
        if(status == GCM_TOKEN_RECIVED)
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_PUSH_STATUS, GCM_ENABLED);
            editor.commit();
        }
    }
    
    /**
     * Only REMOVE_TOKEN moves to DISABLED; other statuses are left unchanged.
     */
    public static void TokenUnRegistered()
    {
        SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        int status = pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED);
        
        if(status == GCM_REMOVE_TOKEN)
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_PUSH_STATUS, GCM_DISABLED);
            editor.commit();
        }
    }
    
    /**
     * Repeats the native hand-off for a stored token whose status was left in GCM_TOKEN_RECIVED or
     * GCM_REMOVE_TOKEN. Nothing happens when no token is stored and no removal is pending.
     */
    public static void CheckForUnfinishedRegistration()
    {
        SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        String registrationId = pref.getString(PREF_REGISTRAION_ID, "");
        
        // A pending removal has already cleared the stored token, so it is retried without one.
        if(!registrationId.isEmpty() || pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED) == GCM_REMOVE_TOKEN)
        {
            // REGISTRATION, ENABLED, UNREGISTER and DISABLED all fall to default and change
            // nothing.
            switch(pref.getInt(PREF_PUSH_STATUS, GCM_DISABLED))
            {
                case GCM_TOKEN_RECIVED:
                    registerPushToken(registrationId);
                    break;
                    
                case GCM_REMOVE_TOKEN:
                    // Rewrites the same status and blank token before calling native code again,
                    // so this path can be repeated any number of times.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt(PREF_PUSH_STATUS, GCM_REMOVE_TOKEN);
                    editor.putString(PREF_REGISTRAION_ID, "");
                    editor.commit();
                    
                    unRegisterPushToken();
                    break;
                
                case GCM_REGISTRATION:
                default:
                    break;
            }
        }
    }
    
    /**
     * Returns true when it posted a combined notification. It works only when a group title is
     * stored. Stored (id, message) pairs and the new one go into a TreeMap ordered by id, where a
     * repeated id keeps the newer text. Example: with no file and id 3, the map has size 1,
     * nothing is grouped, (3, msg) is saved, and the caller posts it alone. Next, id 4 reads 3,
     * cancels notification 3, and posts a two-line group.
     */
    private boolean groupLocalNotifications(int id, String message)
    {
        boolean group = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        SharedPreferences pref = getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
        String title = pref.getString(PREF_GROUP_TITLE, "");
        
        if(!title.isEmpty())
        {
            String text = pref.getString(PREF_GROUP_TEXT, "");
            Map<Integer, String> messages = new TreeMap<Integer, String>();
            
            try
            {
                // Records are an int id followed by a modified-UTF-8 string, written by the loop
                // further down.
                File inputFile = new File(getFilesDir(), "group_notify.txt");
                DataInputStream datain = new DataInputStream(new FileInputStream(inputFile));
    
                try
                {
                    while(true)
                    {
                        int notify_id = datain.readInt();
                        String notify_msg = datain.readUTF();
                        
                        // Each stored single notification is cancelled because the group
                        // notification is about to list its text instead.
                        notificationManager.cancel(notify_id);
                        
                        messages.put(notify_id, notify_msg);
                    }
                }
                catch(EOFException e)
                {
                    // EOFException is how the loop ends. The file is deleted here and rewritten in
                    // full below, so a missing file just means no earlier messages.
                    datain.close();
                    inputFile.delete();
                }
            }
            catch(FileNotFoundException e)
            {}
            catch(IOException e)
            {}
            
            // Put after reading, so a stored message with the same id is replaced by the new text.
            messages.put(id, message);
            
            if(messages.size() > 1)
            {
                NotificationCompat.Builder noti = new NotificationCompat.Builder(getApplicationContext());
                noti.setContentTitle(title);
                noti.setContentText(text);
                // setNumber shows how many messages the group holds.
                noti.setNumber(messages.size());
                noti.setSmallIcon(R.drawable.icon);
                
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                
                for(String mes : messages.values())
                {
                    inboxStyle.addLine(mes);
                }
                
                inboxStyle.setSummaryText(text);
                noti.setStyle(inboxStyle);
                Intent resultIntent = new Intent(this, DawnActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                noti.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent,PendingIntent. FLAG_UPDATE_CURRENT));
                Notification notification = noti.build();
    
                //canceled when the notification bar is clicked
                notification.flags = Notification.FLAG_AUTO_CANCEL;
    
                // Sent it off to be posted
                notificationManager.notify(GROUP_NOTIFICATION_ID, notification);
            }
            
            try
            {
                // Append is false, so the file is truncated and holds exactly the current map,
                // including when it has one entry.
                DataOutputStream dataout = new DataOutputStream(new FileOutputStream(new File(getFilesDir(), "group_notify.txt"), false));
                
                for(Map.Entry<Integer, String> entry : messages.entrySet())
                {
                    dataout.writeInt(entry.getKey());
                    dataout.writeUTF(entry.getValue());
                }
                
                dataout.flush();
                dataout.close();
            }
            catch(FileNotFoundException e)
            {
                Log.i("iglNotificationService", "failed to create/open group_notify.txt");
            }
            catch(IOException e)
            {
            
            }
            
            // Matches whether the group notification was posted above.
            group = messages.size() > 1;
        }
        
        return group;
    }
    
    /**
     * Deletes the app-private file FILENAME + "_" + notifyId; the result of the delete is not
     * returned.
     */
    public static void deleteFile(int notifyId, Context context)
    {
        context.deleteFile(FILENAME + "_" + notifyId);
    }
    
    /**
     * Stores the group title and text only on Jelly Bean and later, so earlier versions never
     * group. The stored title is also the title ScheduleLocalNotification gives each alarm. An
     * empty title turns grouping off in groupLocalNotifications. If either decode fails, nothing
     * is written.
     */
    public static void SetupGroupNotification(byte[] title, byte[] text)
    {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            String group_title;
            String group_text;
            
            try
            {
                group_title = new String(title, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                Log.d(TAG, "Non UTF-8 encoding");
                e.printStackTrace();
                return;
            }
            
            try
            {
                group_text = new String(text, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                Log.d(TAG, "Non UTF-8 encoding");
                e.printStackTrace();
                return;
            }
            
            SharedPreferences pref = m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_GROUP_TITLE, group_title);
            editor.putString(PREF_GROUP_TEXT, group_text);
            editor.commit();
        }
    }
    
    /**
     * timeStamp is in seconds since the epoch; multiplying by 1000 gives the milliseconds that
     * AlarmManager RTC times use. The title is read from preferences now, at scheduling time, not
     * when the alarm fires.
     */
    public static void ScheduleLocalNotification(long timeStamp, byte[] message, int message_id)
    {
        if(m_alarmManager != null)
        {
            String body;
            
            try
            {
                body = new String(message, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                Log.d(TAG, "Non UTF-8 encoding");
                e.printStackTrace();
                return;
            }
            
            
            // Same action that onHandleIntent routes to handleLocalNotification.
            Intent intent = new Intent("com.evrevel.igl.NOTIFICATION");
            intent.putExtra("notification_title", m_mainContext.getSharedPreferences(PREF_PUSH_NOTIFICATIONS, Context.MODE_PRIVATE).getString(PREF_GROUP_TITLE, ""));
            intent.putExtra("notification_body", body);
            intent.putExtra("notification_id", message_id);
            intent.putExtra("time_stamp", timeStamp);
            // The request code is the timestamp cast to int, so two alarms with the same timeStamp
            // share one PendingIntent, and FLAG_UPDATE_CURRENT lets the later extras win. Values
            // beyond int range wrap: 5000000000 becomes 705032704.
            PendingIntent sender = PendingIntent.getBroadcast(m_mainContext, (int) timeStamp, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Logged so CancelAllLocalNotifications can find this alarm again by its request code.
            LogTimeStamp(timeStamp);
            // RTC_WAKEUP fires even if the device is asleep at that time.
            m_alarmManager.set(AlarmManager.RTC_WAKEUP, timeStamp * 1000, sender);
        }
    }
    
    /**
     * Rebuilds a matching PendingIntent from the same action and (int) timeStamp request code;
     * extras are ignored when PendingIntents are matched, so none are needed. FLAG_CANCEL_CURRENT
     * also cancels the PendingIntent itself.
     */
    public static void CancelLocalNotification(long timeStamp)
    {
        if(m_alarmManager != null)
        {
            Intent intent = new Intent("com.evrevel.igl.NOTIFICATION");
            PendingIntent sender = PendingIntent.getBroadcast(m_mainContext, (int) timeStamp, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            m_alarmManager.cancel(sender);
            // Cancels the shown notification whose id equals the truncated timestamp, then drops
            // the timestamp from local_notify.txt.
            m_notificationManager.cancel((int) timeStamp);
            RemoveTimeStamp(timeStamp);
        }
    }
    
    /**
     * Cancels an alarm and a notification for every logged timestamp, deletes the log, clears all
     * of this app's notifications, and removes group_notify.txt. A missing log skips straight to
     * cancelAll. This needs init to have run, since m_alarmManager is used without a null check.
     */
    public static void CancelAllLocalNotifications()
    {
        try
        {
            File inputFile = new File(m_mainContext.getFilesDir(), "local_notify.txt");
            DataInputStream datain = new DataInputStream(new FileInputStream(inputFile));
            
            try
            {
                while(true)
                {
                    // Cast the same way as in ScheduleLocalNotification so the request codes
                    // match.
                    int index = (int) datain.readLong();
                    
                    Log.i(TAG, "removing: " + Integer.toString(index));
                    
                    Intent intent = new Intent("com.evrevel.igl.NOTIFICATION");
                    PendingIntent sender = PendingIntent.getBroadcast(m_mainContext, index, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    m_alarmManager.cancel(sender);
                    m_notificationManager.cancel(index);
                }
            }
            catch(EOFException e)
            {
                datain.close();
                inputFile.delete();
            }
        }
        catch(FileNotFoundException e)
        {}
        catch(IOException e)
        {}
        
        m_notificationManager.cancelAll();
        
        try
        {
            // Deleting the group file means the next local message starts a new group instead of
            // merging with cancelled ones.
            File group_notify = new File(m_mainContext.getFilesDir(), "group_notify.txt");
            group_notify.delete();
        }
        catch(NullPointerException e)
        {}
    }
    
    /**
     * Fixed id of the combined inbox notification, so each new group replaces the previous one.
     */
    final public static int GROUP_NOTIFICATION_ID = 1337;
    
    /**
     * Appends one 8-byte long, with append true keeping earlier entries. Scheduling the same
     * timestamp twice logs it twice, and errors are only logged.
     */
    private static void LogTimeStamp(long time_stamp)
    {
        try
        {
            DataOutputStream dataout = new DataOutputStream(new FileOutputStream(new File(m_mainContext.getFilesDir(), "local_notify.txt"), true));
            dataout.writeLong(time_stamp);
            dataout.flush();
            dataout.close();
        }
        catch(FileNotFoundException e)
        {
            Log.i("iglNotificationService", "failed to create/open local_notify.txt");
        }
        catch(IOException e)
        {
            Log.i("iglNotificationService", "failed to add int to data stream");
        }
    }
    
    /**
     * Copies every stored long except timeStamp into a temp file, then renames it over
     * local_notify.txt. Every copy of a duplicate value is dropped.
     */
    private static void RemoveTimeStamp(long timeStamp)
    {
        try
        {
            File inputFile = new File(m_mainContext.getFilesDir(), "local_notify.txt");
            // If the log does not exist, FileNotFoundException is caught below and nothing
            // changes.
            DataInputStream datain = new DataInputStream(new FileInputStream(inputFile));
            
            File tempFile = new File(m_mainContext.getFilesDir(), "local_notify_temp.txt");
            DataOutputStream dataout = new DataOutputStream(new FileOutputStream(tempFile));
            
            try
            {
                while(true)
                {
                    Long i = datain.readLong();
                    // The boxed Long is unboxed for this comparison, so values are compared, not
                    // references.
                    if(i != timeStamp)
                    {
                        dataout.writeLong(i);
                    }
                }
            }
            catch(EOFException e)
            {
                datain.close();
                dataout.close();
                // The rename happens only after reading to end of file, so an IOException partway
                // leaves local_notify.txt as it was.
                tempFile.renameTo(inputFile);
            }
        }
        catch(FileNotFoundException e)
        {
            Log.i("iglNotificationService", "failed to create/open local_notify.txt");
        }
        catch(IOException e)
        {
            Log.i("iglNotificationService", "failed to add int to data stream");
        }
    }
}
