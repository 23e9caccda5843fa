/*
 * Caches the device's contacts that have an email address or phone number, for lookup by index.
 * FindContacts and FindPhoneContacts each query ContactsContract through s_activity, which
 * SetActivity must set first. Each fills a map from display name to address or number, then copies
 * its keys and values into two parallel lists and counts them. The getters read these static
 * collections, and the IsFinished flags tell callers when a search has completed. SendSMS opens a
 * messaging app with the recipients and text filled in.
 */
package com.evrevel.igl;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class iglContactManager {

	private static List<String> m_contactNames;
	private static List<String> m_contactPhoneNames;
	private static List<String> m_contactEmails;
	private static List<String> m_contactPhoneNumbers;
	private static Map<String,String> m_emailContacts;
	private static Map<String,String> m_phoneContacts;
	public static iglActivity s_activity = null;
	private static int m_numberOfEmailContacts = 0;
	private static int m_numberOfPhoneContacts = 0;
	private static boolean isFinishedFindingContacts = false;
	private static boolean isFinishedFindingPhoneContacts = false;
	

	/**
	 * Creating the instance during class initialization runs the private constructor, which
	 * allocates the static lists and maps before any static method can use them.
	 */
	public static iglContactManager s_instance = new iglContactManager();

	public static void SetActivity(iglActivity p_activity) {
		s_activity = p_activity;
	}

	private iglContactManager() {
		m_contactNames = new ArrayList<String>();
		m_contactPhoneNames = new ArrayList<String>();
		m_contactEmails = new ArrayList<String>();
		m_contactPhoneNumbers = new ArrayList<String>();
		m_emailContacts = new TreeMap<String,String>();
		m_phoneContacts = new TreeMap<String,String>();
	}

	/**
	 * Returns false only when the query gives no cursor; zero matching rows still returns true,
	 * with empty lists.
	 */
	public static boolean FindContacts() {
		ContentResolver cr = s_activity.getContentResolver();
		String[] PROJECTION = new String[] {ContactsContract.RawContacts._ID, 
				ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.DATA, };

		// Rows whose display name has no "@" come first, then rows are ordered by name, then by
		// address compared without case. Because put replaces, a name with several addresses keeps
		// the last row: Ann with a@x and b@x keeps b@x.
		String order = "CASE WHEN " 
				+ ContactsContract.Contacts.DISPLAY_NAME 
				+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
				+ ContactsContract.Contacts.DISPLAY_NAME 
				+ ", " 
				+ ContactsContract.CommonDataKinds.Email.DATA
				+ " COLLATE NOCASE";
		// In SQL a null address also fails NOT LIKE, so those rows are left out along with empty
		// ones.
		String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
		if (cur == null){
			return false;
		}

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String name;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				} else {
					name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
				String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if (email != null && email.length() > 0){	
					// A row whose display name is exactly its address is skipped.
					if (name.compareTo(email) != 0) {
						// The TreeMap sorts by name with String.compareTo, so "Zed" comes before
						// "alice", and two contacts with the same display name collapse into one
						// entry.
						m_emailContacts.put(name, email);
					}
				}
			}
		}
		cur.close();

		Iterator<String> it = m_emailContacts.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			m_contactNames.add(key);
			// The count is the number of distinct names, not the number of query rows.
			m_numberOfEmailContacts++;
		}
		
		// Values come in the same key order, so GetContactEmailAtIndex(i) is the address for
		// GetContactNameAtIndex(i).
		it = m_emailContacts.values().iterator();
		while(it.hasNext()) {
			String value = it.next();
			m_contactEmails.add(value);
		}
		isFinishedFindingContacts = true;
		return true;
	}

	/**
	 * Same steps as FindContacts, over phone rows; a name with several numbers keeps the last one
	 * in sort order.
	 */
	public static boolean FindPhoneContacts() {
		ContentResolver cr = s_activity.getContentResolver();
		String[] PROJECTION = new String[] {ContactsContract.RawContacts._ID, 
				ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER, };

		String order = "CASE WHEN " 
				+ ContactsContract.Contacts.DISPLAY_NAME 
				+ " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
				+ ContactsContract.Contacts.DISPLAY_NAME 
				+ ", " 
				+ ContactsContract.CommonDataKinds.Phone.NUMBER
				+ " COLLATE NOCASE";
		String filter = ContactsContract.CommonDataKinds.Phone.NUMBER + " NOT LIKE ''";
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, filter, null, order);
		if (cur == null){
			return false;
		}

		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String name;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					name = cur.getString(cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				} else {
					name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
				String phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (phoneNumber != null && phoneNumber.length() > 0){	
					if (name.compareTo(phoneNumber) != 0) {
						m_phoneContacts.put(name, phoneNumber);
					}
				}
			}
		}
		cur.close();

		Iterator<String> it = m_phoneContacts.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			m_contactPhoneNames.add(key);
		}
		
		it = m_phoneContacts.values().iterator();
		while(it.hasNext()) {
			String value = it.next();
			m_contactPhoneNumbers.add(value);
			// Counted over values here, which gives the same total as counting keys.
			m_numberOfPhoneContacts++;
		}
		isFinishedFindingPhoneContacts = true;
		return true;
	}

	public static int GetNumberOfEmailContacts() {
		return m_numberOfEmailContacts;
	}
	
	public static int GetNumberOfPhoneContacts() {
		return m_numberOfPhoneContacts;
	}
	
	/**
	 * Returns the live map, so changes made by the caller alter the cache.
	 */
	public static Map<String, String> GetContactMap() {
		return m_emailContacts;
	}
	
	public static Map<String, String> GetPhoneContactMap() {
		return m_phoneContacts;
	}
	
	public static List<String> GetContactNameList() {
		return m_contactNames;
	}
	
	public static List<String> GetContactPhoneNameList() {
		return m_contactPhoneNames;
	}
	
	public static List<String> GetContactEmailList() {
		return m_contactEmails;
	}
	
	public static List<String> GetContactPhoneList() {
		return m_contactPhoneNumbers;
	}
	
	/**
	 * An index at or past the size gives "OUT OF BOUNDS"; a negative index reaches List.get and
	 * throws IndexOutOfBoundsException.
	 */
	public static String GetContactNameAtIndex(int pIndex) {
		if (pIndex < m_contactNames.size())	{
			return m_contactNames.get(pIndex);
		} else {
			return "OUT OF BOUNDS";
		}
	}
	
	public static String GetContactPhoneNameAtIndex(int pIndex) {
		if (pIndex < m_contactPhoneNames.size())	{
			return m_contactPhoneNames.get(pIndex);
		} else {
			return "OUT OF BOUNDS";
		}
	}
	
	public static String GetContactPhoneAtIndex(int pIndex) {
		if (pIndex < m_contactPhoneNumbers.size())	{
			return m_contactPhoneNumbers.get(pIndex);
		} else {
			return "OUT OF BOUNDS";
		}
	}
	
	public static String GetContactEmailAtIndex(int pIndex) {
		if (pIndex < m_contactEmails.size())	{
			return m_contactEmails.get(pIndex);
		} else {
			return "OUT OF BOUNDS";
		}
	}
	
	public static boolean IsFinishedFindingContacts(){
		return isFinishedFindingContacts;
	}
	
	public static boolean IsFinishedFindingPhoneContacts(){
		return isFinishedFindingPhoneContacts;
	}
	
	public static void SendSMS(String pPhoneList, String pMessageText) {
		//need to replace the semicolons in the phone number with commas or it won't send properly on the samsung.
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			pPhoneList = pPhoneList.replaceAll(";", ",");
		} 
		
		Intent sendIntent;
		try {
			// On a Samsung device a list "555;666" becomes "sms:555,666". Any failure building or
			// starting the intent, for example no app able to handle it, shows the error dialog
			// instead.
			sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + pPhoneList));
			sendIntent.putExtra("sms_body", pMessageText);
			s_activity.startActivity(sendIntent);
		} catch (Exception e) {
			iglHelper.showSmsErrorDialog();
			e.printStackTrace();
		}
	}
}
