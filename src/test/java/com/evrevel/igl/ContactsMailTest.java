/*
 * Robolectric tests for contact lookup, SMS, email, sharing, store pages and package checks done
 * by static igl helpers on a fresh DawnActivity. Contacts is an in-memory SQLite provider
 * registered under the contacts authority, so the helpers' queries read rows the test chose. It
 * keeps every cursor it returns, so closing can be checked. next() reads started activities in
 * order, and the package manager shadow decides which apps seem installed.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;

import com.evrevel.dawn.DawnActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsMailTest {
    private DawnActivity a;

    /** The device's contacts: tables "emails" and "phones" answer the Email and Phone data URIs. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the test can fill the database before Robolectric creates the provider; each
         * query reads it then.
         */
        static SQLiteDatabase db;
        static List<Cursor> given = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] args, String order) {
            // The URI's last path segment is the table name, so the Email and Phone data URIs read
            // emails and phones; projection, selection, args and order pass through.
            Cursor c = db.query(u.getLastPathSegment(), p, s, args, null, null, order);
            // Every cursor handed out is kept, so the test can check the caller closed it.
            given.add(c);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] args) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
    }

    @Before
    public void start() {
        a = Robolectric.buildActivity(DawnActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next() {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void rows(String table, String... nameValue) {
        for (int i = 0; i < nameValue.length; i += 2) {
            // Values are bound as arguments, so null and empty strings are stored as given; only
            // the table name is concatenated.
            Contacts.db.execSQL("insert into " + table + "(display_name, data1) values (?, ?)", new Object[] {nameValue[i], nameValue[i + 1]});
        }
    }

    // name/email and name/number rows from the contacts provider; lists, counts, AtIndex agree; cursors closed.
    @Test
    public void findContacts() {
        Contacts.db = SQLiteDatabase.create(null);
        for (String t : new String[] {"emails", "phones"}) {
            Contacts.db.execSQL("create table " + t + " (_id integer primary key, display_name, photo_id, data1, contact_id)");
        }
        // Name and data1 pairs. Only Ann's first row and Dee are expected to remain; rows whose
        // name equals the address, rows with empty or null data, and a second row for a name
        // already seen are all dropped.
        rows("emails", "Ann", "b@x.com", "Ann", "a@x.com", "bob@x.com", "bob@x.com", "Cy", "", "Cy", null, "Dee", "d@x.com");
        // The same pattern for numbers: Eve's first row and Gus remain, Eve's second, the
        // name-equals-number row and Fay's empty one do not.
        rows("phones", "Eve", "555", "Eve", "111", "777", "777", "Fay", "", "Gus", "222");
        // Registers the provider under the contacts authority, so queries on its content URIs
        // reach Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

        assertTrue(iglContactManager.FindContacts());
        assertTrue(iglContactManager.FindPhoneContacts());
        // One query per search, with both cursors closed afterwards.
        assertEquals(2, Contacts.given.size());
        assertTrue(Contacts.given.get(0).isClosed() && Contacts.given.get(1).isClosed());
        assertEquals(List.of("Ann", "Dee"), iglContactManager.GetContactNameList());
        assertEquals(List.of("b@x.com", "d@x.com"), iglContactManager.GetContactEmailList());
        assertEquals(List.of("Eve", "Gus"), iglContactManager.GetContactPhoneNameList());
        assertEquals(List.of("555", "222"), iglContactManager.GetContactPhoneList());
        assertEquals(2, iglContactManager.GetNumberOfEmailContacts());
        assertEquals(2, iglContactManager.GetNumberOfPhoneContacts());
        assertEquals("Dee d@x.com Gus 222", iglContactManager.GetContactNameAtIndex(1) + " " + iglContactManager.GetContactEmailAtIndex(1)
                + " " + iglContactManager.GetContactPhoneNameAtIndex(1) + " " + iglContactManager.GetContactPhoneAtIndex(1));
        // An index past the end returns the string OUT OF BOUNDS instead of throwing.
        assertEquals("OUT OF BOUNDS", iglContactManager.GetContactNameAtIndex(2));
        assertEquals("OUT OF BOUNDS", iglContactManager.GetContactEmailAtIndex(2));
        assertEquals("OUT OF BOUNDS", iglContactManager.GetContactPhoneNameAtIndex(2));
        assertEquals("OUT OF BOUNDS", iglContactManager.GetContactPhoneAtIndex(2));
        assertTrue(iglContactManager.IsFinishedFindingContacts() && iglContactManager.IsFinishedFindingPhoneContacts());
    }

    // sms: intent with the body, commas on samsung; a failed start shows the SMS error dialog.
    @Test
    public void sendSms() {
        iglContactManager.SendSMS("1;2", "hi");
        Intent sms = next();
        // The data is "sms:" plus the numbers as given, and the body rides in the sms_body extra.
        assertEquals("sms:1;2 hi", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        // With Build.MANUFACTURER set to Samsung, the semicolon between numbers becomes a comma.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Samsung");
        iglContactManager.SendSMS("1;2", "hi");
        assertEquals("sms:1,2", next().getDataString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Makes startActivity fail when nothing resolves the intent, which drives the path that
        // shows the SMS failed dialog.
        shadowOf(a.getApplication()).checkActivities(true);
        iglContactManager.SendSMS("1", "hi");
        idle();
        assertEquals("SMS failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static void sendApp(ShadowPackageManager pm, String pkg, String activity) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + "." + activity);
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("text/*");
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
    }

    // the email goes only to an app with "mail" in its name, with all fields; plain or HTML body.
    @Test
    public void emailGoesToMailApp() throws Exception {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        sendApp(pm, "com.example.chat", "Share");
        iglEmailMessage m = new iglEmailMessage();
        m.SetRecipient("to@x.com");
        m.AddCC("cc@x.com");
        m.AddBCC("bcc@x.com");
        m.SetSubject("Sub");
        m.SetMessage(false, "Hello");
        m.SendMessage();
        // Only a chat-named app accepts the send, so nothing is started.
        assertNull(next());

        sendApp(pm, "com.example.mail", "Compose");
        m.SendMessage();
        // The started intent wraps the real send intent in EXTRA_INTENT; that intent is aimed at
        // the mail app's package.
        Intent e = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " com.example.mail text/plain Sub Hello", e.getAction() + " " + e.getPackage() + " "
                + e.getType() + " " + e.getStringExtra(Intent.EXTRA_SUBJECT) + " " + e.getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"to@x.com"}, e.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"cc@x.com"}, e.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"bcc@x.com"}, e.getStringArrayExtra(Intent.EXTRA_BCC));

        m.SetMessage(true, "<b>Hi</b>");
        m.SendMessage();
        e = next().getParcelableExtra(Intent.EXTRA_INTENT);
        CharSequence body = e.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // An HTML body goes out as text/html and is turned into styled text, so the tags are gone
        // and only "Hi" remains.
        assertEquals("text/html Hi", e.getType() + " " + body);
        assertTrue(body instanceof Spanned);
    }

    // share, rate and store pages start their intents; installed packages and telephony answer.
    @Test
    public void shareStoreAndPackages() {
        iglHelper.sendShareIntent("Subj", "Text");
        idle();
        Intent chooser = next();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " text/plain Subj Text", chooser.getAction() + " " + share.getAction()
                + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_SUBJECT) + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        iglHelper.showRate();
        // Rate opens the store page for the app's own package.
        assertEquals("market://details?id=com.evrevel.dawn", next().getDataString());
        iglHelper.showStorePageForPackageName("com.other.game");
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.other.game", store.getAction() + " " + store.getDataString());

        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.addPackage("com.other.game");
        assertTrue(iglHelper.appInstalledOrNot("com.other.game"));
        assertFalse(iglHelper.appInstalledOrNot("com.not.there"));
        // SMS support follows the telephony system feature.
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(iglHelper.isSMSCompatible());
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertFalse(iglHelper.isSMSCompatible());
    }
}
