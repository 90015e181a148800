/*
 * Base list fragment that binds a CalendarLoader with loader id 0. Each finished load replaces
 * shownContacts and rebuilds rows, taking captions from getCaption. onResume restarts the loader,
 * so the list is read again each time the fragment comes back. getContactAt turns a list position
 * into a contact through shownContacts, which is why it must match the row order.
 */
package com.syrozo.mycalendarmobile;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of calendar contacts, name and birthday, loaded by CalendarLoader and reloaded on
 * resume. Subclasses pick and order the rows by overriding onLoadFinished and getCaption.
 */
public class CalendarActivity extends SherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<CalendarContact>> {
	/**
	 * Kept in the same order as rows, so one position indexes both.
	 */
	protected ArrayList<CalendarContact> shownContacts = new ArrayList<CalendarContact>();
	protected ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	protected SimpleAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MyCalendarActivity.setBackupContext(getActivity());
		setEmptyText(MyCalendarActivity.translate(R.string.add_birthdays));
		adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "caption" }, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(adapter);
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		reload();
	}
	
	public void reload() {
		// Skips calls made before onActivityCreated (adapter is null) or while detached
		// (getActivity is null), such as a month change from a static listener.
		if (getActivity() != null && adapter != null)
			getLoaderManager().restartLoader(0, null, this);
	}
	
	public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
		return new CalendarLoader(getActivity());
	}
	
	public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
		// data may be a list a subclass has already filtered, not the loader's full list.
		shownContacts = data;
		rows.clear();
		for (int i = 0; i < data.size(); i++) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", data.get(i).getName());
			row.put("caption", getCaption(data.get(i)));
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
	}
	
	public void onLoaderReset(Loader<ArrayList<CalendarContact>> loader) {
		rows.clear();
		adapter.notifyDataSetChanged();
	}
	
	protected String getCaption(CalendarContact contact) {
		return contact.getBirthdayText();
	}
	
	public CalendarContact getContactAt(int position) {
		return shownContacts.get(position);
	}
}
