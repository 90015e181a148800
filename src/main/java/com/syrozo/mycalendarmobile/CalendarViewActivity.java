/*
 * Shows the birthdays of one month. A static shownMonth is shared by all instances and by the
 * title bar listeners. moveMonth shifts the month and has the fragment in shown update its header
 * and reload. onLoadFinished keeps the contacts born in that month, sorted by day, before the base
 * class builds rows. Each caption is the weekday and day number of the birthday within the shown
 * month.
 */
package com.syrozo.mycalendarmobile;

import android.support.v4.content.Loader;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The "calendar" tab: the birthdays of one month by day. The title bar's left and right buttons
 * move the shown month.
 */
public class CalendarViewActivity extends CalendarActivity implements TabFragment {
	protected static Calendar shownMonth = null;
	protected static CalendarViewActivity shown = null;
	
	public static Calendar getShownMonth() {
		if (shownMonth == null) {
			shownMonth = Calendar.getInstance();
			// Pinned to day 1, so adding months never clamps the day and the month steps evenly.
			shownMonth.set(Calendar.DAY_OF_MONTH, 1);
		}
		return shownMonth;
	}
	
	public static View.OnClickListener getLeftListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				moveMonth(-1);
			}
		};
	}
	
	public static View.OnClickListener getRightListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				moveMonth(1);
			}
		};
	}
	
	/**
	 * Static, so the listeners work without an instance. The month changes even when no fragment
	 * is shown, and the next resume shows it.
	 */
	protected static void moveMonth(int by) {
		getShownMonth().add(Calendar.MONTH, by);
		if (shown != null) {
			shown.updateHeader();
			shown.reload();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		shown = this;
		updateHeader();
	}
	
	public void updateHeader() {
		MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
		if (calendar != null)
			calendar.setTabHeader("calendar", new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(getShownMonth().getTime()));
	}
	
	@Override
	public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
		// Calendar.MONTH is zero-based, so 1 is added to match birth_month's range of 1 to 12.
		int month = getShownMonth().get(Calendar.MONTH) + 1;
		ArrayList<CalendarContact> ofMonth = new ArrayList<CalendarContact>();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).birth_month == month)
				ofMonth.add(data.get(i));
		}
		Collections.sort(ofMonth, new Comparator<CalendarContact>() {
			public int compare(CalendarContact o1, CalendarContact o2) {
				// Days are small, so the subtraction cannot overflow. Collections.sort is stable,
				// so equal days keep their load order.
				return o1.birth_day - o2.birth_day;
			}
		});
		super.onLoadFinished(loader, ofMonth);
	}
	
	@Override
	protected String getCaption(CalendarContact contact) {
		Calendar day = (Calendar) getShownMonth().clone();
		// A day past the month's end is clamped. For example, a birthday on the 29th in a 28-day
		// February shows as the weekday of the 28th.
		day.set(Calendar.DAY_OF_MONTH, Math.min(contact.birth_day, day.getActualMaximum(Calendar.DAY_OF_MONTH)));
		return new SimpleDateFormat("EEEE d", Locale.getDefault()).format(day.getTime());
	}
	
	/**
	 * Switching tabs also makes this the fragment that moveMonth updates.
	 */
	public void onTabShown() {
		shown = this;
		updateHeader();
	}
	
	public void onTabHidden() {
	}
}
