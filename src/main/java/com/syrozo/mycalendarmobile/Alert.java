/*
 * Holds one static in-memory list of alerts, read from FILE on the first getAll and written back
 * whole by save after every change. checkEmailBirthdays appends what the server returns, then
 * saves and refreshes the tab. confirm turns one alert into a calendar contact and removes it.
 * updateTab posts its work through runOnUiThread, so it can be called from any thread.
 */
package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A birthday a friend sent in answer to a request (the server's email_birthdays), kept in file
 * FILE until it is added to the calendar. The alerts tab lists them with their count as badge.
 */
public class Alert {
	public static final String FILE = "alerts";
	
	/**
	 * Null until the first getAll; after that the same list object is kept and changed in place.
	 */
	private static ArrayList<Alert> alerts = null;
	private static boolean initialized = false;
	
	public final String name;
	public final String email;
	public final String birthday;
	
	public Alert(JSONObject json) {
		name = json.optString("name", null);
		email = json.optString("email", null);
		// The birthday defaults to "" rather than null, so the split in confirm never meets null;
		// name and email may be null.
		birthday = json.optString("birthday", "");
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// putOpt leaves out null values, so a missing name or email is absent from the file
			// and reads back as null.
			json.putOpt("name", name);
			json.putOpt("email", email);
			json.put("birthday", birthday);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static ArrayList<Alert> getAll() {
		if (alerts == null) {
			// The list is created before parsing, so getAll never returns null. A file that breaks
			// partway keeps the entries read so far and is not read again.
			alerts = new ArrayList<Alert>();
			String contents = MyCalendarActivity.getFileContents(MyCalendarActivity.getContext(), FILE);
			try {
				JSONArray list = new JSONArray(contents != null ? contents : "[]");
				for (int i = 0; i < list.length(); i++)
					alerts.add(new Alert(list.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return alerts;
	}
	
	protected static void save() {
		JSONArray list = new JSONArray();
		for (int i = 0; i < getAll().size(); i++)
			list.put(getAll().get(i).toJSON());
		MyCalendarActivity.setFileContents(MyCalendarActivity.getContext(), FILE, list.toString());
	}
	
	/**
	 * Runs once: loads the alerts, shows them and asks the server for new ones. Later calls
	 * return false.
	 */
	public static boolean init() {
		if (initialized)
			return false;
		// The flag is set before the work, so a call made from inside that work returns false.
		initialized = true;
		getAll();
		updateTab();
		checkEmailBirthdays();
		return true;
	}
	
	/**
	 * The alerts tab's badge is the count of alerts (none without alerts), and its list follows.
	 */
	public static void updateTab() {
		final MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
		if (calendar != null) {
			calendar.runOnUiThread(new Runnable() {
				public void run() {
					calendar.setTabBadge("alerts", getAll().size() > 0 ? String.valueOf(getAll().size()) : null);
					AlertsActivity.refresh();
				}
			});
		}
	}
	
	public static void reCheck() {
		checkEmailBirthdays();
	}
	
	public static void checkEmailBirthdays() {
		checkEmailBirthdays(false);
	}
	
	/**
	 * Fetches the birthdays friends sent; with notify, new ones also post a notification that
	 * opens the alerts tab.
	 */
	public static void checkEmailBirthdays(final boolean notify) {
		MyCalendarActivity.homeRequest("email_birthdays", null, new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
				JSONArray received = null;
				try {
					received = new JSONObject(response).optJSONArray("email_birthdays");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A missing or empty array returns without saving, refreshing or notifying.
				if (received == null || received.length() == 0)
					return;
				// Received entries are not checked against stored alerts, so a birthday sent twice
				// is listed twice.
				for (int i = 0; i < received.length(); i++) {
					if (received.optJSONObject(i) != null)
						getAll().add(new Alert(received.optJSONObject(i)));
				}
				save();
				updateTab();
				if (notify) {
					Context context = MyCalendarActivity.getContext();
					Bundle extras = new Bundle();
					extras.putString(MyCalendarActivity.INTENT_LAUNCH_TYPE, MyCalendarActivity.INTENT_LAUNCH_NOTIFICATION);
					extras.putString("notificationData", "{\"tab\":\"alerts\"}");
					// The count in the message is the length of the received array.
					MyCalendarActivity.quickNotification(context, String.format(MyCalendarActivity.translate(R.string.new_alerts), received.length()), "alerts", extras);
				}
			}
		});
	}
	
	/**
	 * Asks, then adds this birthday to the calendar and drops the alert.
	 */
	public void confirm(Activity context) {
		MyCalendarActivity.getMyCalendar().showAlert(context, name, MyCalendarActivity.translate(R.string.add_birthday_to_calendar), true, new Runnable() {
			public void run() {
				CalendarContact contact = new CalendarContact();
				contact.setName(name);
				if (email != null && email.length() > 0)
					contact.addEmail(email);
				// The expected form is "M/D" with an optional year. For example, "3/14/1990" gives
				// month 3, day 14 and year 1990, while "3/14" leaves birth_year at 0. A
				// non-numeric part throws NumberFormatException.
				String[] parts = birthday.split("/");
				contact.birth_month = Integer.parseInt(parts[0]);
				contact.birth_day = Integer.parseInt(parts[1]);
				if (parts.length > 2)
					contact.birth_year = Integer.parseInt(parts[2]);
				ArrayList<CalendarContact> added = new ArrayList<CalendarContact>();
				added.add(contact);
				CalendarLoader.addContacts(MyCalendarActivity.getContext(), added);
				CalendarLoader.save(MyCalendarActivity.getContext());
				// Alert does not override equals, so this removes this exact instance.
				getAll().remove(Alert.this);
				save();
				updateTab();
			}
		});
	}
}
