/*
 * Reads the device's contacts off the UI thread and builds one CalendarContact per distinct
 * display name that has at least one kept email address, merging contacts that share a name. It
 * also owns a static JSON map, keyed by email or fb_uid, that records when an invite was last
 * sent. The map is read lazily from the "emailinviter" file through MyCalendarActivity and written
 * back only by saveImportData. During a load, contacts whose last invite falls within the
 * configured interval are marked with selection status 1. The result is cached in _data and
 * delivered again when loading restarts.
 */
package com.syrozo.mycalendarmobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailInviterLoader extends AsyncTaskLoader<ArrayList<CalendarContact>> {
	public static final String IMPORT_LAST_INVITE = "last_invite";
	
	public static final String FILE = "emailinviter";
	
	/**
	 * Seven days in milliseconds: 604,800,000.
	 */
	public static final long INVITE_TIMEOUT = 7 * 24 * 60 * 60 * 1000L;
	
	public EmailInviterLoader(Context context) {
		super(context);
	}
	
	public static boolean isRequestPending(String fb_uid) {
		JSONObject fb_data = getImportInfo(fb_uid);
		// Pending means the stored time is later than now minus the configured interval. With a
		// one-day interval, an invite sent two hours ago is pending, and one sent two days ago is
		// not.
		return (fb_data != null && fb_data.has(IMPORT_LAST_INVITE) 
				&& fb_data.optLong(IMPORT_LAST_INVITE) > (new Date().getTime() - MyCalendarActivity.getConfig().emailInviterInterval()));
	}
	
	public static void sentRequest(String fb_uid) {
		sentRequest(fb_uid, new Date());
	}
	
	public static void sentRequest(String fb_uid, Date date) {
		// create is true, so an entry is made if missing; the change stays in memory until
		// saveImportData runs.
		JSONObject import_info = getImportInfo(fb_uid, true);
		try {
			import_info.put(IMPORT_LAST_INVITE, date.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONObject getImportInfo(String fb_uid) {
		return getImportInfo(fb_uid, false);
	}
	
	public static JSONObject getImportInfo(String fb_uid, boolean create) {
		JSONObject fb_data = null;
		// If the stored value is not a JSON object, optJSONObject returns null and no new entry is
		// created, even when create is set.
		if (getImportData().has(fb_uid)) {
			fb_data = getImportData().optJSONObject(fb_uid);
		} else if (create) {
			fb_data = new JSONObject();
			try {
				getImportData().put(fb_uid, fb_data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fb_data;
	}
	
	protected static JSONObject importData = null;
	public static JSONObject getImportData() {
		// The file is read only on the first call. Missing or unparsable contents give an empty
		// object, so the method never returns null. The file is read through getMyCalendar, which
		// must be non-null at that point.
		if (importData == null) {
			JSONObject newData = null;
			
			String contents = MyCalendarActivity.getMyCalendar().getFileContents(EmailInviterLoader.FILE);
			if (contents != null) {
				
				try {
					newData = new JSONObject(contents);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (newData != null) {
					importData = newData;
				}
			}
			if (importData == null) {
				importData = new JSONObject();
			}
		}
		
		return importData;
	}
	
	public static void saveImportData() {
		// Nothing is written if the data was never loaded.
		if (importData != null) {
			MyCalendarActivity.getMyCalendar().setFileContents(EmailInviterLoader.FILE, importData.toString());
		}
	}
	
	ArrayList<CalendarContact> _data;
	
	@Override
	public ArrayList<CalendarContact> loadInBackground() {
		MyCalendarActivity.setBackupContext(getContext());
		
		// Create an empty contacts list
		HashMap<String, CalendarContact> nameHash = new HashMap<String, CalendarContact>();
		ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();

		ArrayList<String> filterDomains = MyCalendarActivity.getConfig().emailInviterFilterDomains();
		
		ContentResolver cr = getContext().getContentResolver();
		// Wrapped below, this becomes "((DISPLAY_NAME NOTNULL) AND (DISPLAY_NAME != ''))", which
		// excludes null and empty names; results are sorted by the locale's collation.
		String select = ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND (" 
	    		+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ";
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, ContactsLoader.CONTACTS_SUMMARY_PROJECTION,
		        "((" + select + "))", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		while (cur.moveToNext()) {
		    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
		    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		    int times = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
		    long lastContact = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.LAST_TIME_CONTACTED));
		    long photo_id = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
		    
            if (name != null && name.length() > 0) {
            	
            	ArrayList<String> phoneNumbers = new ArrayList<String>();
            	String phoneWhere = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                		new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                		phoneWhere,
                		new String[]{id}, null);
                
                while (pCur.moveToNext()) {
                    
                    String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    
                    String typeString = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // TYPE is read as a string and compared with the constant's string form;
                    // mobile numbers go to the front and others are appended.
                    if (typeString != null && typeString.equals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))) {
                        phoneNumbers.add(0, phoneNo);
                    } else {
                        phoneNumbers.add(phoneNo);
                    }
                }
                pCur.close();
                
                ArrayList<String> emails = new ArrayList<String>();
            	String emailWhere = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
                pCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
                		new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE},
                		emailWhere,
                		new String[]{id}, null);
                while (pCur.moveToNext()) {
                    String email = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    // addresses at a filtered domain are dropped
                    boolean keep = true;
                    for (int i = 0; i < filterDomains.size(); i++) {
                    	String domain = filterDomains.get(i);
                    	if (email.endsWith("@" + domain)) {
                    		keep = false;
                    		break;
                    	}
                    }
                    
                    if (keep) {
                        
                        String typeString = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        // Home addresses are inserted at the front, so they are added to the
                        // contact before the others.
                        if (typeString != null && typeString.equals(String.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME))) {
                            emails.add(0, email);
                        } else {
                            emails.add(email);
                        }
                    }
                }
                pCur.close();
                
                if (emails.size() > 0) {

                    // Two device contacts with the same display name become one CalendarContact
                    // that holds both sets of emails.
                    CalendarContact contact = nameHash.get(name);
                    if (contact == null) {
                        contact = new CalendarContact();
                        contact.setName(name);
                        contacts.add(contact);
                        
                        nameHash.put(name, contact);
                    }
                    
                    for (int i = 0; i < emails.size(); i++) {
                        contact.addEmail(emails.get(i));
                    }
                    
                    // The key is the fb_uid if set, otherwise the primary email, which is the same
                    // key send writes for email invites.
                    String contact_id = contact.fb_uid;
                    if (contact_id == null) {
                    	contact_id = contact.getPrimaryEmail();
                    }
                    if (isRequestPending(contact_id)) {
                    	contact.setSelectionStatus(1);
                    }
                }
            }
	    }
		cur.close();
		
		// The stats task is started only when the config enables it, after the contact query has
		// finished.
		if (MyCalendarActivity.getConfig().runContactStats()) {
			new ContactsStats(getContext()).execute();
		}
		// Kept so onStartLoading can hand back the last result without querying again.
		_data = contacts;
		return contacts;
	}
	
	@Override
	public void deliverResult(ArrayList<CalendarContact> data) {
		_data = data;
		super.deliverResult(data);
	}
	
	@Override
	protected void onStartLoading() {
		// Any cached list is delivered at once; a reload happens only if a content change was
		// flagged or nothing is cached.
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
		// Reset cancels any running load, but _data is not cleared.
		onStopLoading();
	}
}
