/*
 * Lists Alert.getAll as two-line rows of name and birthday, rebuilt by fill. The static shown is
 * set on creation so that Alert.updateTab can reach the visible fragment through refresh. A tap
 * passes the row position straight to Alert.getAll, which relies on fill keeping the alerts'
 * order.
 */
package com.syrozo.mycalendarmobile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The "alerts" tab: the birthdays friends sent. Tapping one adds it to the calendar.
 */
public class AlertsActivity extends SherlockListFragment {
	protected static AlertsActivity shown = null;
	protected ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	protected SimpleAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(MyCalendarActivity.translate(R.string.no_alerts));
		adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "birthday" }, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(adapter);
		shown = this;
		fill();
	}
	
	public static void refresh() {
		// adapter stays null until onActivityCreated, so a refresh before that does nothing.
		if (shown != null && shown.adapter != null)
			shown.fill();
	}
	
	protected void fill() {
		// rows is the adapter's backing list, so it is refilled in place rather than replaced.
		rows.clear();
		ArrayList<Alert> alerts = Alert.getAll();
		for (int i = 0; i < alerts.size(); i++) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", alerts.get(i).name);
			row.put("birthday", alerts.get(i).birthday);
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Alert.getAll().get(position).confirm(getActivity());
	}
}
