/*
 * A tab fragment that inflates the import layout and wires its four buttons to import and edit
 * actions on MyCalendarActivity.
 */
package com.syrozo.mycalendarmobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;

public class ImportActivity extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewLayout = inflater.inflate(R.layout.tab_import, container, false);
		return viewLayout;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The buttons are found through the activity, because by onActivityCreated the inflated
		// layout is attached to it.
		Button fbButton = (Button)getActivity().findViewById(R.id.import_from_facebook);
		fbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyCalendarActivity.getMyCalendar().importFacebook(getActivity());
			}
		});
		Button contactsButton = (Button)getActivity().findViewById(R.id.import_from_contacts);
		contactsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyCalendarActivity.getMyCalendar().importContacts();
			}
		});
		Button emailButton = (Button)getActivity().findViewById(R.id.import_from_email);
		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// importEmails is passed the calendar activity itself, not this fragment's
				// activity.
				MyCalendarActivity.getMyCalendar().importEmails(MyCalendarActivity.getMyCalendar());
			}
		});
		// The email button is shown only when the config enables the email importer; otherwise it
		// is removed from the layout with GONE.
		if (MyCalendarActivity.getConfig().emailImporter()) {
			emailButton.setVisibility(View.VISIBLE);
		} else {
			emailButton.setVisibility(View.GONE);
		}
		Button customButton = (Button)getActivity().findViewById(R.id.custom_birthday);
		customButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// editBirthday is called with null rather than an existing entry.
				MyCalendarActivity.getMyCalendar().editBirthday(null);
			}
		});
	}
}
