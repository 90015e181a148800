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
			remove(queue.optJSONArray("add"), contact.getId(), true);
			putTo(queue, "add", contact.toJSON());
			remove(queue.optJSONArray("del"), contact.getId(), false);
		}
		setQueue(context, queue);
		sync(context);
	}
	
	public static void syncDel(Context context, ArrayList<CalendarContact> contacts) {
		JSONObject queue = getQueue(context);
		for (int i = 0; i < contacts.size(); i++) {
			remove(queue.optJSONArray("add"), contacts.get(i).getId(), true);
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
		if (syncing || MyCalendarActivity.getMobileAccountId() == null || ((add == null || add.length() == 0) && (del == null || del.length() == 0)))
			return;
		syncing = true;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("add", add == null ? "[]" : add.toString());
		params.put("del", del == null ? "[]" : del.toString());
		MyCalendarActivity.homeRequest("account_calendar_sync", params, new AsyncHTTP.HttpListener() {
			@Override
			public void onSuccess(String response) {
				syncing = false;
				JSONObject now = getQueue(context);
				dropSent(now.optJSONArray("add"), add);
				dropSent(now.optJSONArray("del"), del);
				setQueue(context, now);
				sync(context);
			}
			@Override
			public void onError() {
				syncing = false;
			}
		});
	}
	
	private static void dropSent(JSONArray now, JSONArray sent) {
		if (now == null || sent == null)
			return;
		for (int i = 0; i < sent.length(); i++) {
			for (int j = 0; j < now.length(); j++) {
				if (now.opt(j).toString().equals(sent.opt(i).toString())) {
					now.remove(j);
					break;
				}
			}
		}
	}
	
	/**
	 * Removes the entry for the id: an added contact's JSON when isContact, else the id itself.
	 */
	private static void remove(JSONArray list, String id, boolean isContact) {
		if (list != null) {
			for (int i = list.length() - 1; i >= 0; i--) {
				Object entry = list.opt(i);
				String entryId = isContact ? ((JSONObject) entry).optString("id") : entry.toString();
				if (id.equals(entryId))
					list.remove(i);
			}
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
		return new JSONObject();
	}
	
	private static void setQueue(Context context, JSONObject queue) {
		MyCalendarActivity.setFileContents(context, MyCalendarActivity.FILE_CALENDAR_SYNC, queue.toString());
	}
}
