/*
 * Sends SMS invitations to the phone contacts chosen in an InviterActivity list. The list's rows
 * come from ContactsLoader through ContactsFragment. send reduces the chosen contacts to one
 * number each, deduplicated by SMSSender's phone hash, and asks the server through filterSMS which
 * hashes may be texted. Only numbers whose hash comes back are sent. The outcome goes to sentSMS
 * and trackContactsInvited, and the screen closes whether the request succeeds or fails.
 */
package com.syrozo.mycalendarmobile;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone contacts inviter: the chosen contacts get a text asking for their birthday, but only
 * the numbers the server allows (attempt_sms).
 */
public class ContactsActivity extends InviterActivity<CalendarContact> {
	/** The adapter keys of a contact row, parallel to CONTACTS_VIEW_TARGET. */
	public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] { "name", "caption", "selectionStatusText", "allowSelect" };
	/** The views of R.layout.contact_list_item that show them. */
	public static final int[] CONTACTS_VIEW_TARGET = new int[] { android.R.id.text1, R.id.caption, android.R.id.text2, android.R.id.checkbox };
	
	/**
	 * Supplies the inviter list with its loader, row layout and key-to-view mapping; row values
	 * are read by key through CalendarContact.getValue.
	 */
	public static class ContactsFragment extends InviterFragment<CalendarContact> {
		@Override
		public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
			return new ContactsLoader(getActivity());
		}
		
		@Override
		public int getLayout() {
			return R.layout.contact_list_item;
		}
		
		@Override
		public String[] getLayoutFrom() {
			return CONTACTS_SUMMARY_PROJECTION;
		}
		
		@Override
		public int[] getLayoutTo() {
			return CONTACTS_VIEW_TARGET;
		}
		
		@Override
		public String getLayoutFromTextField() {
			return "name";
		}
		
		@Override
		public Object getValue(CalendarContact contact, String field) {
			return contact.getValue(field);
		}
	}
	
	@Override
	public void send(final ArrayList<CalendarContact> contacts) {
		// One number per contact, the first (mobile numbers come first), keyed by its hash.
		final HashMap<String, String> numbers = new HashMap<String, String>();
		JSONArray hashes = new JSONArray();
		for (int i = 0; i < contacts.size(); i++) {
			// get(0) needs every contact to have at least one phone, which ContactsLoader ensures
			// by listing only contacts with a number. Two contacts sharing a number give one hash,
			// so attempted can be smaller than contacts.size().
			String number = contacts.get(i).getPhones().get(0);
			String hash = SMSSender.getPhoneHash(number);
			if (!numbers.containsKey(hash)) {
				numbers.put(hash, number);
				hashes.put(hash);
			}
		}
		// Example: 5 contacts with 4 distinct numbers give attempted 4; if the server returns 3
		// hashes, the refused count passed below is 4 - 3 = 1.
		final int attempted = hashes.length();
		MyCalendarActivity.getMyCalendar().filterSMS(hashes, new AsyncHTTP.HttpListener() {
			@Override
			public void onSuccess(String response) {
				JSONArray allowed = null;
				try {
					allowed = new JSONObject(response).optJSONArray("hashes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONArray sent = new JSONArray();
				boolean hadError = false;
				// A missing or unparsable "hashes" array leaves allowed null, so nothing is sent,
				// but the tracking call still runs with zero allowed.
				for (int i = 0; allowed != null && i < allowed.length(); i++) {
					String number = numbers.get(allowed.optString(i));
					// A returned hash that was not in this batch finds no number and is skipped.
					if (number != null) {
						if (SMSSender.send(number))
							sent.put(allowed.optString(i));
						else
							hadError = true;
					}
				}
				MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
				// sentSMS runs only when something was sent or a send failed.
				if (sent.length() > 0 || hadError)
					calendar.sentSMS(sent, hadError);
				int allowedCount = allowed == null ? 0 : allowed.length();
				calendar.trackContactsInvited(contacts.size(), attempted, sent.length(), attempted - allowedCount);
				close();
			}
			
			@Override
			public void onError() {
				close();
			}
		});
	}
	
	@Override
	public void confirmSend(ArrayList<CalendarContact> contacts, Runnable toSend) {
		toSend.run();
	}
	
	@Override
	public void onNoneSelected() {
		MyCalendarActivity.getMyCalendar().showAlert(this,
				MyCalendarActivity.translate(R.string.havent_selected_anyone),
				MyCalendarActivity.translate(R.string.select_some_contacts),
				false, null);
	}
	
	@Override
	public String getDescription() {
		return MyCalendarActivity.translate(R.string.why_complete_sms);
	}
	
	@Override
	public String getFragmentTag() {
		return "contactsFragment";
	}
	
	@Override
	public InviterFragment<CalendarContact> createFragment() {
		return new ContactsFragment();
	}
}
