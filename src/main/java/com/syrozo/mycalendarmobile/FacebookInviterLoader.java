/*
 * Builds the contact list for an invite screen on a loader's background thread. It starts from a
 * JSON array of Facebook friend records and can add device contacts that have email addresses. A
 * static JSON map, keyed by Facebook uid or by email, records when each invite was last sent. The
 * map is read lazily from a cache file, changed in memory by sentRequest, and written back only
 * when saveImportData is called. Contacts invited within the configured interval get selection
 * status 1. Uids of friends marked installed are sent to a server request whose reply fills in
 * mobile_id on the matching contacts.
 */
package com.syrozo.mycalendarmobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviterLoader extends AsyncTaskLoader<ArrayList<CalendarContact>> {
	public final static String FILE = "fbinviter";
	final public static String IMPORT_LAST_INVITE = "last_invite";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	final public static long INVITE_TIMEOUT = (1000 * 60 * 60 * 24);
	ArrayList<CalendarContact> _data;
	private boolean loadEmails = false;
	
	/**
	 * Map from invite target to an object holding last_invite. It stays null until getImportData
	 * first runs and is shared by every loader.
	 */
	protected static JSONObject importData = null;
	/**
	 * Pending only when the target has an entry whose last_invite is later than now minus
	 * fbInviterInterval. For example, with an interval of 86,400,000 ms, an invite sent two hours
	 * ago is pending and one sent two days ago is not.
	 */
	public static boolean isRequestPending(String fb_uid) {
		JSONObject r = getImportInfo(fb_uid);
		if (r != null) {
			if (r.has(IMPORT_LAST_INVITE) && r.optLong(IMPORT_LAST_INVITE) > (new Date().getTime() - MyCalendarActivity.getConfig().fbInviterInterval())) {
				return true;
			}
		}
		return false;
	}
	public static void sentRequest(String fb_uid) {
		sentRequest(fb_uid, new Date());
	}
	/**
	 * Creates the target's entry if needed and stores the time in milliseconds. The change stays
	 * in memory until saveImportData writes it out.
	 */
	public static void sentRequest(String fb_uid, Date value) {
		JSONObject r = getImportInfo(fb_uid, true);
		try {
			r.put(IMPORT_LAST_INVITE, value.getTime());
		} catch (JSONException e) { e.printStackTrace(); }
	}
	public static JSONObject getImportInfo(String fb_uid) {
		return getImportInfo(fb_uid, false);
	}
	/**
	 * Returns null when the target is absent and createIfMissing is false. A new entry is put into
	 * the shared map, so later edits to it change the map.
	 */
	public static JSONObject getImportInfo(String fb_uid, boolean createIfMissing) {
		JSONObject r = null;
		if (getImportData().has(fb_uid)) {
			r = getImportData().optJSONObject(fb_uid);
		} else if (createIfMissing) {
			r = new JSONObject();
			try {
				getImportData().put(fb_uid, r);
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return r;
	}
	/**
	 * If the file is missing or holds invalid JSON, the map starts empty, so this never returns
	 * null.
	 */
	public static JSONObject getImportData() {
		if (importData == null) {
			JSONObject temp = null;
			String restoreData = MyCalendarActivity.getFileContents(MyCalendarActivity.getContext(), FILE);
			if (restoreData != null) {
				try {
					temp = new JSONObject(restoreData);
				} catch (JSONException e) { e.printStackTrace(); }
				if (temp != null) {
					importData = temp;
				}
			}
			if (importData == null) {
				importData = new JSONObject();
			}
		}
		return importData;
	}
	/**
	 * Writes the whole map as one JSON string. It does nothing if the map was never loaded.
	 */
	public static void saveImportData() {
		if (importData != null) {
			MyCalendarActivity.getMyCalendar().setFileContents(FILE, importData.toString());
		}
	}
	public FacebookInviterLoader(Context context, JSONArray data, boolean loadEmails) {
		this(context, data);
		this.loadEmails = loadEmails;
	}
	public FacebookInviterLoader(Context context, JSONArray data) {
		super(context);
		fbData = data;
	}

	/**
	 * Friend records, each converted by CalendarContact.createFromFBData. A record that fails to
	 * convert is skipped.
	 */
	JSONArray fbData;
	@Override
	public ArrayList<CalendarContact> loadInBackground() {
		// Gives MyCalendarActivity this loader's context before the static calls below run on the
		// worker thread.
		MyCalendarActivity.setBackupContext(getContext());
		// Keyed by display name so a device contact merges into a Facebook contact with exactly
		// the same name. With duplicate names, the last one wins.
		HashMap<String, CalendarContact> nameHash = new HashMap<String, CalendarContact>();
		// Holds only friends that have a uid and whose record has installed set to true; these are
		// the uids sent to the server.
		HashMap<String, CalendarContact> uidHashes = new HashMap<String, CalendarContact>();
		ArrayList<CalendarContact> rv = new ArrayList<CalendarContact>();
		int i = 0;
		for (i = 0; i < fbData.length(); i++) {
			CalendarContact c = null;
			try {
				c = CalendarContact.createFromFBData(fbData.getJSONObject(i), true);
			} catch (JSONException e) { e.printStackTrace(); }
			if (c != null) {
				String invite_target = c.fb_uid;
				// Contacts without a Facebook uid are tracked by their primary email instead.
				if (invite_target == null) {
					invite_target = c.getPrimaryEmail();
				}
				if (isRequestPending(invite_target)) {
					c.setSelectionStatus(1);
				}
				rv.add(c);
				nameHash.put(c.getName(), c);
				try {
					if (c.fb_uid != null && fbData.getJSONObject(i).optBoolean("installed", false)) {
						uidHashes.put(c.fb_uid, c);
					}
				} catch (JSONException e) { }
			}
		}
		
		if (loadEmails) {
			ContentResolver cr = getContext().getContentResolver();
			// Skips contacts whose display name is null or empty. The loop below checks again in
			// case one gets through.
			String sel = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
									ContactsLoader.CONTACTS_SUMMARY_PROJECTION,
									sel, 
									null,
									ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				int times_contacted = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
				long last_time_contacted = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
				long photo_id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				if (name == null || name.length() <= 0) {
					continue;
				}

				ArrayList<String> phoneNumbers = new ArrayList<String>();
				Cursor pCur = cr.query(
						Phone.CONTENT_URI,
						new String[] { Phone.NUMBER, Phone.TYPE }, 
						Phone.CONTACT_ID + " = ?",
						new String[] { id }, 
						null);
				while (pCur.moveToNext()) {
					String phoneNo = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
					String phoneType = pCur.getString(pCur.getColumnIndex(Phone.TYPE));
					// Phone.TYPE is read as a string and compared with the constant's string form;
					// mobile numbers go to the front of the list.
					if (phoneType != null && phoneType.equals(String.valueOf(Phone.TYPE_MOBILE))) {
						phoneNumbers.add(0, phoneNo);
					} else {
						phoneNumbers.add(phoneNo);
					}
				}
				pCur.close();

				ArrayList<String> emails = new ArrayList<String>();
				pCur = cr.query(
					        Email.CONTENT_URI,
					        new String[] { Email.DATA, Email.TYPE },
					        Email.CONTACT_ID + " = ?",
					        new String[] { id }, 
					        null);
				while (pCur.moveToNext()) {
					String email = pCur.getString(pCur.getColumnIndex(Email.DATA));
					String emailType = pCur.getString(pCur.getColumnIndex(Email.TYPE));
					// Home emails are placed first, so they are added to the contact ahead of
					// other types.
					if (emailType != null && emailType.equals(String.valueOf(Email.TYPE_HOME))) {
						emails.add(0, email);
					} else {
						emails.add(email);
					}
				}
				pCur.close();
				
				// Only contacts with at least one email are kept. They are merged by name into an
				// existing entry, or added as a new contact.
				if (emails.size() > 0) {
					CalendarContact c = nameHash.get(name);
					if (c == null) {
						c = new CalendarContact();
						c.setName(name);
						rv.add(c);
					}
					// Reuses the outer index i, which the Facebook loop no longer needs.
					for (i = 0; i < emails.size(); i++) {
						c.addEmail(emails.get(i));
					}
					// Checked again because a contact that came only from the device now has an
					// email to use as its invite target.
					String invite_target = c.fb_uid;
					if (invite_target == null) {
						invite_target = c.getPrimaryEmail();
					}
					if (isRequestPending(invite_target)) {
						c.setSelectionStatus(1);
					}
				}
			}
			cur.close();
		}
		
		// The reply arrives in a callback. If it is malformed or has no filtered array, it is
		// ignored, and unknown uids are skipped.
		if (uidHashes.size() > 0) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("fb_uids", new JSONArray(uidHashes.keySet()).toString());
			MyCalendarActivity.homeRequest("filter_invites", params, new AsyncHTTP.HttpListener() {
				public void onSuccess(String response) {
					JSONObject json_response = null;
					try {
						json_response = new JSONObject(response);
					} catch (JSONException e) { e.printStackTrace(); }
					if (json_response == null) {
						return;
					}
					JSONArray filtered = json_response.optJSONArray("filtered");
					if (filtered == null) {
						return;
					}
					for (int i_filtered = 0; i_filtered < filtered.length(); i_filtered++) {
						JSONObject temp = filtered.optJSONObject(i_filtered);
						if (temp == null) {
							continue;
						}
						String fb_uid = temp.optString("fb_uid", null);
						String mobile_id = temp.optString("mobile_id", null);
						if (fb_uid != null) {
							CalendarContact c = uidHashes.get(fb_uid);
							if (c != null) {
								c.mobile_id = mobile_id;
							}
						}
					}
				}
			});
		}

		if (MyCalendarActivity.getConfig().runContactStats()) {
			new ContactsStats(getContext()).execute();
		}

		// Kept so onStartLoading can return it again without reloading.
		_data = rv;
		return rv;
	}
	
	@Override
	public void deliverResult(ArrayList<CalendarContact> data) {
		_data = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (_data != null) {
			deliverResult(_data);
		}
		if (takeContentChanged() || _data == null) {
			forceLoad();
		}
	}
	  
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	  
	@Override
	public void onCanceled(ArrayList<CalendarContact> data) {
		super.onCanceled(data);
	}
	  
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}

}
