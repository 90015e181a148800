/*
 * Background task that counts three things: the device's contacts, the contacts with a phone
 * number and the contacts with an email address. doInBackground queries the providers and builds a
 * JSONObject of the counts. onPostExecute then passes it to trackContactsStats on the main thread.
 */
package com.syrozo.mycalendarmobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the device's contacts, those with a phone number and those with an email address, and
 * sends the counts with trackContactsStats.
 */
public class ContactsStats extends AsyncTask<Void, Void, JSONObject> {
	private Context context;
	
	public ContactsStats(Context context) {
		this.context = context;
	}
	
	@Override
	protected JSONObject doInBackground(Void... params) {
		ContentResolver cr = context.getContentResolver();
		JSONObject counts = new JSONObject();
		try {
			counts.put("contacts", count(cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, null, null, null), false));
			// Phone and Email hold one row per number or address, so these counts use distinct
			// contact ids: a contact with two numbers counts once.
			counts.put("phone", count(cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID }, null, null, null), true));
			counts.put("email", count(cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID }, null, null, null), true));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return counts;
	}
	
	/**
	 * Rows of the cursor, or the distinct contacts among them.
	 */
	private static int count(Cursor cur, boolean distinct) {
		// A null cursor from the provider counts as zero instead of failing.
		if (cur == null)
			return 0;
		HashSet<String> ids = new HashSet<String>();
		int rows = 0;
		while (cur.moveToNext()) {
			rows++;
			ids.add(cur.getString(0));
		}
		cur.close();
		return distinct ? ids.size() : rows;
	}
	
	@Override
	protected void onPostExecute(JSONObject counts) {
		MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
		// When no MyCalendarActivity instance is available, the counts are dropped.
		if (calendar != null)
			calendar.trackContactsStats(counts);
	}
}
