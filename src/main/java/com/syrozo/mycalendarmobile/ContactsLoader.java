/*
 * Builds the list the contacts inviter shows. It queries Contacts for entries flagged as having a
 * phone number, sorted by display name, then queries the Phone table by contact id for each one.
 * Mobile numbers are inserted at the front, so getPhones().get(0) is a mobile number whenever the
 * contact has one. Contacts without a name, or whose phone query returns no rows, are left out.
 */
package com.syrozo.mycalendarmobile;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Loads the device's contacts that have a phone number, one CalendarContact each with its
 * numbers, mobile numbers first. The loading lifecycle is CalendarLoader's.
 */
public class ContactsLoader extends CalendarLoader {
	/** The Contacts columns the contact loaders read. */
	public static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.HAS_PHONE_NUMBER,
		ContactsContract.Contacts.TIMES_CONTACTED,
		ContactsContract.Contacts.LAST_TIME_CONTACTED,
		ContactsContract.Contacts.PHOTO_ID
	};
	
	public ContactsLoader(Context context) {
		super(context);
	}
	
	@Override
	public ArrayList<CalendarContact> loadInBackground() {
		MyCalendarActivity.setBackupContext(getContext());
		ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
		ContentResolver cr = getContext().getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION,
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		while (cur.moveToNext()) {
			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			if (name == null || name.length() == 0)
				continue;
			CalendarContact contact = new CalendarContact();
			contact.setName(name);
			Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
			ArrayList<String> numbers = new ArrayList<String>();
			while (pCur.moveToNext()) {
				String number = pCur.getString(0);
				// TYPE is compared as text because the column is read with getString. Each mobile
				// number goes to index 0, so with two mobile numbers the later one ends up first.
				if (String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).equals(pCur.getString(1)))
					numbers.add(0, number);
				else
					numbers.add(number);
			}
			// Each per-contact cursor is closed before the next contact's phone query is opened.
			pCur.close();
			for (int i = 0; i < numbers.size(); i++)
				contact.addPhone(numbers.get(i));
			// The HAS_PHONE_NUMBER filter isn't relied on alone: a contact is kept only if its
			// phone query actually returned numbers.
			if (numbers.size() > 0)
				contacts.add(contact);
		}
		cur.close();
		return contacts;
	}
}
