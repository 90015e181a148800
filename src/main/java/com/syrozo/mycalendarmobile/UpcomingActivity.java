/*
 * Lists the contacts that have a birthday, ordered by the days left until their next one, and
 * captions each row with that count. onLoadFinished filters and sorts the loaded contacts before
 * handing them on to CalendarActivity. The sort and getCaption both rely on daysUntil. Showing the
 * tab reports the contacts now on show to the calendar activity.
 */
package com.syrozo.mycalendarmobile;

import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * The "upcoming" tab: contacts with a birthday, soonest first, with the days to go.
 */
public class UpcomingActivity extends CalendarActivity implements TabFragment {
	
	/**
	 * Days from today to the next birthday; 0 is today.
	 */
	public static int daysUntil(CalendarContact contact) {
		Calendar today = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		next.clear();
		// Starts at the first of the birthday month this year, so the day can be clamped to that
		// month's length; 29 February falls on the 28th in a common year.
		next.set(today.get(Calendar.YEAR), contact.birth_month - 1, 1);
		next.set(Calendar.DAY_OF_MONTH, Math.min(contact.birth_day, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
		Calendar start = Calendar.getInstance();
		start.clear();
		// Today at midnight, so the hour of day never changes the count.
		start.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// A birthday that has already passed this year moves to next year; today's birthday is not
		// before start, so it gives 0.
		if (next.before(start))
			next.add(Calendar.YEAR, 1);
		// Rounding absorbs a daylight-saving shift, since two midnights can lie 23 or 25 hours
		// apart.
		return (int) Math.round((next.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
	}
	
	@Override
	public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
		ArrayList<CalendarContact> upcoming = new ArrayList<CalendarContact>();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).hasBirthday())
				upcoming.add(data.get(i));
		}
		Collections.sort(upcoming, new Comparator<CalendarContact>() {
			public int compare(CalendarContact o1, CalendarContact o2) {
				// Both counts lie between 0 and 366, so the difference cannot overflow.
				return daysUntil(o1) - daysUntil(o2);
			}
		});
		super.onLoadFinished(loader, upcoming);
	}
	
	@Override
	protected String getCaption(CalendarContact contact) {
		int days = daysUntil(contact);
		return contact.getBirthdayText() + " - " + (days == 0 ? MyCalendarActivity.translate(R.string.today) : String.format(MyCalendarActivity.translate(R.string.in_days), days));
	}
	
	public void onTabShown() {
		MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
		if (calendar != null)
			calendar.viewedUpcomingContacts(shownContacts);
	}
	
	public void onTabHidden() {
	}
}
