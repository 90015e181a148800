/*
 * Every change rewrites the queue file before any network call, so pending changes survive
 * restarts. sync sends a snapshot, and the static syncing flag keeps at most one request in
 * flight. On success only the entries that were sent are dropped from a fresh read of the queue,
 * so changes queued meanwhile stay and go out in the follow-up sync. On error the queue is left
 * untouched until the next sync call.
 */
package com.syrozo.mycalendarmobile;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues calendar changes for the account calendar in file FILE_CALENDAR_SYNC ({"add": [contacts],
 * "del": [ids]}) and sends them as account_calendar_sync once there is an account.
 */
public class CalendarSync {
	private static boolean syncing = false;
	
	public static void syncAdd(Context context, ArrayList<CalendarContact> contacts) {
		JSONObject queue = getQueue(context);
		for (int i = 0; i < contacts.size(); i++) {
			CalendarContact contact = contacts.get(i);
			// Remove, then append, so adding a contact twice leaves only its latest JSON; a
			// pending delete of the same id is cancelled.
			remove(queue, "add", contact.getId(), true);
			putTo(queue, "add", contact.toJSON());
			remove(queue, "del", contact.getId(), false);
		}
		setQueue(context, queue);
		sync(context);
	}
	
	public static void syncDel(Context context, ArrayList<CalendarContact> contacts) {
		JSONObject queue = getQueue(context);
		for (int i = 0; i < contacts.size(); i++) {
			// A delete cancels a pending add of the same id. The id is still queued for delete,
			// once for each call, because putTo does not check for duplicates.
			remove(queue, "add", contacts.get(i).getId(), true);
			putTo(queue, "del", contacts.get(i).getId());
		}
		setQueue(context, queue);
		sync(context);
	}
	
	/**
	 * Sends the queue when there is an account and nothing is on its way; what the server took is
	 * then dropped from the queue.
	 */
	public static void sync(final Context context) {
		final JSONObject queue = getQueue(context);
		final JSONArray add = queue.optJSONArray("add");
		final JSONArray del = queue.optJSONArray("del");
		// For example, without an account the call returns and the queue waits in the file.
		if (syncing || MyCalendarActivity.getMobileAccountId() == null || ((add == null || add.length() == 0) && (del == null || del.length() == 0)))
			return;
		syncing = true;
		HashMap<String, String> params = new HashMap<String, String>();
		// Both lists are sent as JSON text in the form parameters.
		params.put("add", add == null ? "[]" : add.toString());
		params.put("del", del == null ? "[]" : del.toString());
		MyCalendarActivity.homeRequest("account_calendar_sync", params, new AsyncHTTP.HttpListener() {
			@Override
			public void onSuccess(String response) {
				syncing = false;
				// The queue is read again rather than reusing the snapshot, because syncAdd or
				// syncDel may have rewritten the file during the request.
				JSONObject now = getQueue(context);
				dropSent(now, "add", add);
				dropSent(now, "del", del);
				setQueue(context, now);
				// Repeats until the queue is empty or a request fails.
				sync(context);
			}
			@Override
			public void onError() {
				syncing = false;
			}
		});
	}
	
	/** JSONArray.remove is API 19 and later: the lists are rebuilt without the entries. */
	private static void dropSent(JSONObject now, String key, JSONArray sent) {
		JSONArray list = now.optJSONArray(key);
		if (list == null || sent == null)
			return;
		ArrayList<String> left = new ArrayList<String>();
		for (int i = 0; i < sent.length(); i++)
			left.add(sent.opt(i).toString());
		JSONArray kept = new JSONArray();
		for (int j = 0; j < list.length(); j++) {
			// ArrayList.remove drops one match at a time. If the id was sent once and is queued
			// twice, one copy stays.
			if (!left.remove(list.opt(j).toString()))
				kept.put(list.opt(j));
		}
		replace(now, key, kept);
	}
	
	/**
	 * Removes the entry for the id: an added contact's JSON when isContact, else the id itself.
	 */
	private static void remove(JSONObject queue, String key, String id, boolean isContact) {
		JSONArray list = queue.optJSONArray(key);
		if (list != null) {
			JSONArray kept = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				Object entry = list.opt(i);
				// Add entries are cast to JSONObject; del entries are compared as strings.
				String entryId = isContact ? ((JSONObject) entry).optString("id") : entry.toString();
				if (!id.equals(entryId))
					kept.put(entry);
			}
			replace(queue, key, kept);
		}
	}
	
	private static void replace(JSONObject queue, String key, JSONArray list) {
		try {
			queue.put(key, list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static void putTo(JSONObject queue, String key, Object value) {
		try {
			if (!queue.has(key))
				queue.put(key, new JSONArray());
			queue.getJSONArray(key).put(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static JSONObject getQueue(Context context) {
		String contents = MyCalendarActivity.getFileContents(context, MyCalendarActivity.FILE_CALENDAR_SYNC);
		if (contents != null) {
			try {
				return new JSONObject(contents);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A missing or unparsable file gives an empty queue, and the next setQueue overwrites the
		// broken contents.
		return new JSONObject();
	}
	
	private static void setQueue(Context context, JSONObject queue) {
		MyCalendarActivity.setFileContents(context, MyCalendarActivity.FILE_CALENDAR_SYNC, queue.toString());
	}
}
