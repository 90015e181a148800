/*
 * Holds one contact. It is matched either by id, a random UUID unless restored from JSON or copied
 * by CalendarLoader when merging, or by fb_uid. The static factories check their input and build
 * contacts from Facebook data or from the stored form. getValue supplies list row fields. emails
 * and phones keep their insertion order and skip exact duplicates.
 */
package com.syrozo.mycalendarmobile;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One person of the calendar or of an inviter list. birth_month is 1-12; birth_year 0 means the
 * year is unknown. toJSON is the stored form, also the one the server keeps.
 */
public class CalendarContact {
	public String fb_uid = null;
	public String mobile_id = null;
	public int birth_month = 0;
	public int birth_day = 0;
	public int birth_year = 0;
	/**
	 * Public and not de-duplicated, unlike emails and phones.
	 */
	public ArrayList<String> devices = new ArrayList<String>();
	
	private String id;
	private String name = null;
	private ArrayList<String> emails = new ArrayList<String>();
	private ArrayList<String> phones = new ArrayList<String>();
	private int selectionStatus = 0;
	
	public CalendarContact() {
		// Every new contact gets a fresh id; createFromJSON and setId replace it.
		id = UUID.randomUUID().toString();
	}
	
	public String getId() {
		return id;
	}
	
	protected void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void addEmail(String email) {
		// contains uses equals, so only exact repeats are dropped; the same address in different
		// case is kept twice.
		if (!emails.contains(email))
			emails.add(email);
	}
	
	/**
	 * The first email added, or null.
	 */
	public String getPrimaryEmail() {
		return emails.size() > 0 ? emails.get(0) : null;
	}
	
	public void addPhone(String number) {
		if (!phones.contains(number))
			phones.add(number);
	}
	
	public ArrayList<String> getPhones() {
		return phones;
	}
	
	public boolean hasBirthday() {
		// Both month and day are needed; a year alone does not count.
		return birth_month > 0 && birth_day > 0;
	}
	
	/**
	 * 1 means a request to this person is pending.
	 */
	public void setSelectionStatus(int status) {
		selectionStatus = status;
	}
	
	public boolean allowsSelection() {
		return selectionStatus == 0;
	}
	
	public String getBirthdayText() {
		if (!hasBirthday())
			return "";
		// For example, month 3, day 7 and year 0 give "3/7", while year 1985 gives "3/7/1985".
		return birth_month + "/" + birth_day + (birth_year > 0 ? "/" + birth_year : "");
	}
	
	/**
	 * The value a list row shows for a field.
	 */
	public Object getValue(String field) {
		if (field.equals("name"))
			return name;
		if (field.equals("email"))
			return getPrimaryEmail();
		if (field.equals("caption"))
			return hasBirthday() ? getBirthdayText() : (getPrimaryEmail() != null ? getPrimaryEmail() : (phones.size() > 0 ? phones.get(0) : ""));
		if (field.equals("selectionStatusText"))
			return allowsSelection() ? "" : MyCalendarActivity.translate(R.string.request_sent);
		if (field.equals("allowSelect"))
			return Boolean.valueOf(allowsSelection());
		// An unknown field gives null.
		return null;
	}
	
	public static CalendarContact createFromFBData(JSONObject json) {
		return createFromFBData(json, false);
	}
	
	/**
	 * A Facebook friend: id, name, birthday "MM/DD[/YYYY]" and devices [{os}]. Null without an id
	 * or a name, and, unless allowNoBirthday, without a birthday.
	 */
	public static CalendarContact createFromFBData(JSONObject json, boolean allowNoBirthday) {
		String uid = json.optString("id", null);
		String fbName = json.optString("name", null);
		if (uid == null || fbName == null)
			return null;
		CalendarContact contact = new CalendarContact();
		contact.fb_uid = uid;
		contact.name = fbName;
		String birthday = json.optString("birthday", null);
		if (birthday != null) {
			String[] parts = birthday.split("/");
			// A single part such as "12" leaves the birthday unset. A non-numeric part throws
			// NumberFormatException out of this method.
			if (parts.length >= 2) {
				contact.birth_month = Integer.parseInt(parts[0]);
				contact.birth_day = Integer.parseInt(parts[1]);
			}
			if (parts.length >= 3)
				contact.birth_year = Integer.parseInt(parts[2]);
		}
		// Checked before devices are read, so a rejected friend costs no more work.
		if (!contact.hasBirthday() && !allowNoBirthday)
			return null;
		JSONArray devices = json.optJSONArray("devices");
		if (devices != null) {
			for (int i = 0; i < devices.length(); i++) {
				JSONObject device = devices.optJSONObject(i);
				// Devices without an "os" key are skipped.
				if (device != null && device.has("os"))
					contact.devices.add(device.optString("os"));
			}
		}
		return contact;
	}
	
	/**
	 * The stored form made by toJSON; null without a name.
	 */
	public static CalendarContact createFromJSON(JSONObject json) {
		if (json.optString("name", null) == null)
			return null;
		CalendarContact contact = new CalendarContact();
		// Without a stored id the random one stays, so such an entry gets a new id on every load.
		contact.id = json.optString("id", contact.id);
		contact.name = json.optString("name");
		contact.fb_uid = json.optString("fb_uid", null);
		contact.mobile_id = json.optString("mobile_id", null);
		contact.birth_month = json.optInt("birth_month", 0);
		contact.birth_day = json.optInt("birth_day", 0);
		contact.birth_year = json.optInt("birth_year", 0);
		// Entries are appended as strings, without the duplicate check that addEmail and addPhone
		// apply.
		addAll(json.optJSONArray("emails"), contact.emails);
		addAll(json.optJSONArray("phones"), contact.phones);
		addAll(json.optJSONArray("devices"), contact.devices);
		return contact;
	}
	
	private static void addAll(JSONArray from, ArrayList<String> to) {
		if (from != null) {
			for (int i = 0; i < from.length(); i++)
				to.add(from.optString(i));
		}
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			// putOpt leaves nulls out, so these read back as null through optString with a null
			// default.
			json.putOpt("fb_uid", fb_uid);
			json.putOpt("mobile_id", mobile_id);
			json.put("birth_month", birth_month);
			json.put("birth_day", birth_day);
			json.put("birth_year", birth_year);
			json.put("emails", new JSONArray(emails));
			json.put("phones", new JSONArray(phones));
			json.put("devices", new JSONArray(devices));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
