/*
 * Holds the one shared calendar list in the static contacts field. getAll loads it lazily, and
 * addContacts and removeContacts change it only in memory. save writes the list and then tells
 * every started loader on the main thread, so each one reloads. Callers must call save after
 * changes to persist them and refresh views, as Alert.confirm does. Loader instances hand
 * fragments a copy of the shared list.
 */
package com.syrozo.mycalendarmobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stored calendar (file "calendar", a JSON list of contacts), cached in memory once read.
 */
public class CalendarLoader extends AsyncTaskLoader<ArrayList<CalendarContact>> {
	public static final String FILE = "calendar";
	
	/**
	 * Null until the first getAll or load. load replaces the list whole, which drops any changes
	 * that were not saved.
	 */
	protected static ArrayList<CalendarContact> contacts = null;
	/** The loaders started now: a saved calendar has them load again. */
	protected static ArrayList<CalendarLoader> startedLoaders = new ArrayList<CalendarLoader>();
	
	public CalendarLoader(Context context) {
		super(context);
	}
	
	public static ArrayList<CalendarContact> getAll(Context context) {
		if (contacts == null)
			load(context);
		return contacts;
	}
	
	/**
	 * Reads the file again; a missing or unparsable file gives an empty calendar.
	 */
	public static ArrayList<CalendarContact> load(Context context) {
		ArrayList<CalendarContact> loaded = new ArrayList<CalendarContact>();
		String contents = MyCalendarActivity.getFileContents(context, FILE);
		if (contents != null) {
			try {
				JSONArray list = new JSONArray(contents);
				for (int i = 0; i < list.length(); i++) {
					// Entries that are not objects, or that have no name, are skipped without
					// notice.
					CalendarContact contact = list.optJSONObject(i) != null ? CalendarContact.createFromJSON(list.optJSONObject(i)) : null;
					if (contact != null)
						loaded.add(contact);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		contacts = loaded;
		return contacts;
	}
	
	public static void addContacts(Context context, ArrayList<CalendarContact> newContacts) {
		addContacts(context, newContacts, true);
	}
	
	/**
	 * A contact with the same fb_uid, or else the same id, is replaced and keeps the stored id.
	 * With sync the additions also go to the account calendar.
	 */
	public static void addContacts(Context context, ArrayList<CalendarContact> newContacts, boolean sync) {
		ArrayList<CalendarContact> all = getAll(context);
		for (int i = 0; i < newContacts.size(); i++) {
			CalendarContact contact = newContacts.get(i);
			// For example, an incoming contact with fb_uid "x" matches a stored one with the same
			// fb_uid even though their ids differ. It then takes the stored id, so the sync queue
			// sees an update of that id.
			int found = indexOf(all, contact);
			if (found >= 0) {
				contact.setId(all.get(found).getId());
				all.set(found, contact);
			} else {
				all.add(contact);
			}
		}
		if (sync)
			MyCalendarActivity.accountAddContacts(newContacts);
	}
	
	private static int indexOf(ArrayList<CalendarContact> all, CalendarContact contact) {
		for (int i = 0; i < all.size(); i++) {
			CalendarContact existing = all.get(i);
			// With an fb_uid only fb_uid is compared and ids are ignored; without one only ids are
			// compared.
			if (contact.fb_uid != null ? contact.fb_uid.equals(existing.fb_uid) : contact.getId().equals(existing.getId()))
				return i;
		}
		return -1;
	}
	
	public static void removeContacts(Context context, ArrayList<CalendarContact> oldContacts, boolean sync) {
		// The copy keeps later changes to the caller's list from affecting what is sent for sync.
		ArrayList<CalendarContact> removed = new ArrayList<CalendarContact>(oldContacts);
		ArrayList<CalendarContact> all = getAll(context);
		for (int i = 0; i < removed.size(); i++) {
			int found = indexOf(all, removed.get(i));
			if (found >= 0)
				all.remove(found);
		}
		if (sync)
			MyCalendarActivity.accountRemoveContacts(removed);
	}
	
	public static void save(Context context) {
		JSONArray list = new JSONArray();
		ArrayList<CalendarContact> all = getAll(context);
		for (int i = 0; i < all.size(); i++)
			list.put(all.get(i).toJSON());
		MyCalendarActivity.setFileContents(context, FILE, list.toString());
		// Loader.onContentChanged must be called on the main thread, and save may run elsewhere.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (int i = 0; i < startedLoaders.size(); i++)
					startedLoaders.get(i).onContentChanged();
			}
		});
	}
	
	/**
	 * The last list loaded or delivered, handed back at once on later starts.
	 */
	ArrayList<CalendarContact> _data;
	
	@Override
	public ArrayList<CalendarContact> loadInBackground() {
		MyCalendarActivity.setBackupContext(getContext());
		synchronized (CalendarLoader.class) {
			// A copy, so fragments that filter or sort their list never reorder the shared one.
			_data = new ArrayList<CalendarContact>(getAll(getContext()));
		}
		return _data;
	}
	
	@Override
	public void deliverResult(ArrayList<CalendarContact> data) {
		_data = data;
		super.deliverResult(data);
	}
	
	@Override
	protected void onStartLoading() {
		startedLoaders.add(this);
		// A cached result is delivered at once; a new load follows only if a save flagged new
		// content or nothing is cached.
		if (_data != null) {
			deliverResult(_data);
		}
		if (takeContentChanged() || _data == null) {
			forceLoad();
		}
	}
	
	@Override
	protected void onStopLoading() {
		// Leaving the list means later saves no longer reach this loader.
		startedLoaders.remove(this);
		cancelLoad();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}
}
