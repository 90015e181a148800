/*
 * Screen for adding a birthday or editing one saved calendar contact. The contact is found by
 * matching the "calendarContactId" extra against CalendarLoader.getAll. A match fills the name and
 * date picker and shows a delete button; no match or no extra gives an empty form that creates a
 * new contact. Save and delete both change the stored list through CalendarLoader and call save
 * before finishing.
 */
package com.syrozo.mycalendarmobile;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Adds a birthday, or edits or deletes the calendar contact whose id came as the
 * "calendarContactId" extra.
 */
public class EditBirthdayActivity extends SherlockFragmentActivity {
	protected CalendarContact contact = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_birthday);
		MyCalendarActivity.setBackupContext(getBaseContext());
		
		String contactId = getIntent().getStringExtra("calendarContactId");
		ArrayList<CalendarContact> all = CalendarLoader.getAll(this);
		// The loop keeps the last contact with that id; a null extra skips the loop and leaves
		// contact null.
		for (int i = 0; contactId != null && i < all.size(); i++) {
			if (contactId.equals(all.get(i).getId()))
				contact = all.get(i);
		}
		getSupportActionBar().setTitle(contact == null ? R.string.add_birthdays : R.string.edit_birthdays);
		
		final EditText name = (EditText) findViewById(R.id.name);
		final DatePicker date = (DatePicker) findViewById(R.id.date);
		Button delete = (Button) findViewById(R.id.delete);
		if (contact != null) {
			name.setText(contact.getName());
			if (contact.hasBirthday())
				date.updateDate(contact.birth_year > 0 ? contact.birth_year : date.getYear(), contact.birth_month - 1, contact.birth_day);
			delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ArrayList<CalendarContact> removed = new ArrayList<CalendarContact>();
					removed.add(contact);
					CalendarLoader.removeContacts(EditBirthdayActivity.this, removed, true);
					CalendarLoader.save(EditBirthdayActivity.this);
					finish();
				}
			});
		} else {
			delete.setVisibility(View.GONE);
		}
		
		// A year the contact never had stays unknown unless the user picks another one.
		final int unknownYear = contact != null && contact.hasBirthday() && contact.birth_year <= 0 ? date.getYear() : -1;
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newName = name.getText().toString().trim();
				// The name is trimmed first, so a name of only spaces is rejected.
				if (newName.length() == 0) {
					MyCalendarActivity.getMyCalendar().showAlert(EditBirthdayActivity.this, MyCalendarActivity.translate(R.string.error), MyCalendarActivity.translate(R.string.enter_a_name));
					return;
				}
				// An edit changes the loaded contact object itself before it is passed to
				// addContacts.
				CalendarContact saved = contact != null ? contact : new CalendarContact();
				saved.setName(newName);
				// Example: a contact with no year opens on the picker's current year. Saving
				// without changing the year stores 0; choosing any other year stores that year.
				saved.birth_year = date.getYear() != unknownYear ? date.getYear() : 0;
				saved.birth_month = date.getMonth() + 1;
				saved.birth_day = date.getDayOfMonth();
				ArrayList<CalendarContact> added = new ArrayList<CalendarContact>();
				added.add(saved);
				CalendarLoader.addContacts(EditBirthdayActivity.this, added);
				CalendarLoader.save(EditBirthdayActivity.this);
				finish();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyCalendarActivity.setDisplayedActivity(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MyCalendarActivity.stopDisplayedActivity(this);
	}
}
