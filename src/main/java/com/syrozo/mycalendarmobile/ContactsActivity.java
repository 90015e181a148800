package com.syrozo.mycalendarmobile;

import java.util.ArrayList;

/**
 * The phone contacts inviter: texts birthday requests.
 */
public class ContactsActivity extends InviterActivity<CalendarContact> {
	/** The adapter keys of a contact row, parallel to CONTACTS_VIEW_TARGET. */
	public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] { "name", "caption", "selectionStatusText", "allowSelect" };
	/** The views of R.layout.contact_list_item that show them. */
	public static final int[] CONTACTS_VIEW_TARGET = new int[] { android.R.id.text1, R.id.caption, android.R.id.text2, android.R.id.checkbox };
	
	public void send(ArrayList<CalendarContact> contacts) {
	}
	
	public void confirmSend(ArrayList<CalendarContact> contacts, Runnable toSend) {
		toSend.run();
	}
	
	public void onNoneSelected() {
	}
	
	public String getFragmentTag() {
		return "contacts";
	}
	
	public InviterFragment<CalendarContact> createFragment() {
		return null;
	}
}
