/*
 * Shows the calendar's contacts in a name-sorted list, and tapping a row asks the shared calendar
 * object to edit that contact's birthday. While visible, the activity registers itself with
 * MyCalendarActivity, and it unregisters on pause. It adds the list fragment only once, under a
 * fixed tag. The back key and the close menu item both lead to close, which finishes the activity.
 */
package com.syrozo.mycalendarmobile;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EditBirthdaysActivity extends SherlockFragmentActivity {
	
	protected int smsAttempted = 0;
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Runs on every resume so the shared calendar holder knows which screen is in front;
	    // onPause undoes it with stopDisplayedActivity.
	    MyCalendarActivity.setDisplayedActivity(this);
	    MyCalendarActivity.setBackupContext(getBaseContext());
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MyCalendarActivity.stopDisplayedActivity(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back goes through close, so both exit paths behave the same.
		close();
	}

	/**
	 * Keeps CalendarActivity's list handling and changes only the order of the loaded contacts and
	 * what a tap does.
	 */
	public static class EditBirthdaysFragment extends CalendarActivity {
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
		
		@Override
		public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
			// Sorting a copy leaves the loader's own list in its original order.
			ArrayList<CalendarContact> dataCopy = new ArrayList<CalendarContact>();
			dataCopy.addAll(data);
			
			Collections.sort(dataCopy, new Comparator<CalendarContact>() {
				public int compare(CalendarContact o1, CalendarContact o2) {
					// Orders by name, ignoring case; a contact without a name comes first.
					String name1 = o1.getName() != null ? o1.getName() : "";
					String name2 = o2.getName() != null ? o2.getName() : "";
					return name1.compareToIgnoreCase(name2);
				}
			});

			super.onLoadFinished(loader, dataCopy);
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// position is the index of the tapped row in the list as displayed.
			MyCalendarActivity.getMyCalendar().editBirthday(getContactAt(position));
		}	
	}

	protected SherlockListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.edit_birthdays);
		
		setContentView(R.layout.fragment_edit_birthdays);
		String tag = "fragment";
		// After a configuration change, the fragment manager restores the earlier fragment under
		// the same tag. A new fragment is added only when this lookup returns null; otherwise a
		// second list would be stacked into list_holder.
		fragment = (SherlockListFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			fragment = new EditBirthdaysFragment();
			ft.add(R.id.list_holder, fragment, tag);
			ft.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.layout.close_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		// Returning false for unknown items lets the framework keep dispatching them.
		switch (item.getItemId()) {		
		case R.id.menu_close:
			close();
			break;
		default:
			success = false;
		}
		return success;
	}
	
	public void close() {
		finish();
	}
}
