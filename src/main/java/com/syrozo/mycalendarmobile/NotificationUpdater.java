/*
 * Schedules and answers the app's three alarm-driven notifications. setReminders sets a one-shot
 * alarm a day ahead when a contacts, Facebook or Facebook-invite reminder is due and no
 * notification time is stored. That stored time marks a pending alarm. onReceive clears the
 * marker, posts the first due reminder, records when it was shown and calls setReminders again for
 * the next one. BirthdayNotifications repeats daily at the configured time and notifies birthdays
 * from CalendarLoader. PollingNotifications repeats daily from a stored start time and posts any
 * notification the server's "poll" request returns.
 */
package com.syrozo.mycalendarmobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminder notifications: while a reminder is due, one is posted a day after notificationTime was
 * set. BirthdayNotifications and PollingNotifications are the daily birthday and poll alarms.
 */
public class NotificationUpdater extends BroadcastReceiver {
	/**
	 * Fixed id for the Facebook invite notification, so a newer one replaces the shown one instead
	 * of adding another.
	 */
	public static final int FACEBOOK_INVITE_NOTIFICATION_ID = 12;
	
	/**
	 * Sets the reminder alarm a day ahead while a reminder is due and none is set.
	 */
	public static void setReminders(Context context) {
		MyCalendarActivity.setBackupContext(context);
		boolean due = MyCalendarActivity.needsContactsReminder() || MyCalendarActivity.needsFacebookReminder() || MyCalendarActivity.needsFacebookInviteReminder();
		// The stored time stops a second alarm from being set while one is pending; onReceive
		// removes it before calling back here.
		if (due && !MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_NOTIFICATION_TIME)) {
			long time = new Date().getTime() + AlarmManager.INTERVAL_DAY;
			SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
			editor.putLong(MyCalendarActivity.PREFS_NOTIFICATION_TIME, time);
			MyCalendarActivity.commitSharedPreferences(editor);
			// FLAG_UPDATE_CURRENT reuses the same PendingIntent, so setting the alarm again
			// replaces the earlier one instead of adding a second.
			alarms(context).set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationUpdater.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MyCalendarActivity.setBackupContext(context);
		SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
		// Removed first so that the setReminders call at the end finds no pending time and can
		// schedule the next reminder.
		editor.remove(MyCalendarActivity.PREFS_NOTIFICATION_TIME);
		long now = new Date().getTime();
		String launchType = null;
		String text = null;
		// Each alarm shows only the first due reminder, in this order; the others stay due and get
		// scheduled by setReminders below.
		if (MyCalendarActivity.needsContactsReminder()) {
			launchType = MyCalendarActivity.INTENT_LAUNCH_CONTACTS_REMINDER;
			text = MyCalendarActivity.translate(R.string.contacts_reminder);
			editor.putLong(MyCalendarActivity.PREFS_LAST_CONTACTS_REMINDER, now);
		} else if (MyCalendarActivity.needsFacebookReminder()) {
			launchType = MyCalendarActivity.INTENT_LAUNCH_FACEBOOK_REMINDER;
			text = MyCalendarActivity.translate(R.string.havent_imported_fb);
			editor.putLong(MyCalendarActivity.PREFS_LAST_FACEBOOK_REMINDER, now);
		} else if (MyCalendarActivity.needsFacebookInviteReminder()) {
			launchType = MyCalendarActivity.INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER;
			// The invite reminder is posted through post under its own id. text stays null, so
			// quickNotification below is not called for it, and a preference flag is set as well.
			post(context, FACEBOOK_INVITE_NOTIFICATION_ID, MyCalendarActivity.translate(R.string.friends_not_confirmed), launchType);
			editor.putLong(MyCalendarActivity.PREFS_LAST_FACEBOOK_INVITE_REMINDER, now);
			editor.putBoolean(MyCalendarActivity.PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER, true);
		}
		if (launchType != null)
			editor.putString(MyCalendarActivity.PREFS_NEXT_LAUNCH_TYPE, launchType);
		if (text != null) {
			Bundle extras = new Bundle();
			extras.putString(MyCalendarActivity.INTENT_LAUNCH_TYPE, launchType);
			MyCalendarActivity.quickNotification(context, text, launchType, extras);
		}
		// All preference changes, including the removed time, are committed together before
		// setReminders reads them.
		MyCalendarActivity.commitSharedPreferences(editor);
		setReminders(context);
	}
	
	/**
	 * Posts a notification whose tap launches the app with the launch type, under a fixed id.
	 */
	protected static void post(Context context, int id, String text, String launchType) {
		// The launch type is set as both the action and an extra; a distinct action keeps intents
		// for different launch types from being treated as equal.
		Intent launch = new Intent(context, MyCalendarActivity.class);
		launch.setAction(launchType);
		launch.putExtra(MyCalendarActivity.INTENT_LAUNCH_TYPE, launchType);
		Notification n = new NotificationCompat.Builder(context)
				.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(R.drawable.ic_appicon)
				.setTicker(text)
				.setContentTitle(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}
	
	protected static AlarmManager alarms(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * A daily alarm at remindersTimeOfDay() while reminders are enabled; it notifies the birthdays
	 * of today (when remindersDayOf()) and of remindersDaysBefore() days ahead.
	 */
	public static class BirthdayNotifications extends BroadcastReceiver {
		public static void setAlarms(Context context) {
			MyCalendarActivity.setBackupContext(context);
			// With reminders off, any existing daily alarm with the matching PendingIntent is
			// cancelled and none is set.
			PendingIntent alarm = PendingIntent.getBroadcast(context, 1, new Intent(context, BirthdayNotifications.class), PendingIntent.FLAG_UPDATE_CURRENT);
			if (!MyCalendarActivity.remindersEnabled()) {
				alarms(context).cancel(alarm);
				return;
			}
			Calendar next = Calendar.getInstance();
			next.set(Calendar.HOUR_OF_DAY, 0);
			next.set(Calendar.MINUTE, 0);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			// remindersTimeOfDay is added as seconds after midnight. For example, 34200 puts the
			// alarm at 09:30 today, moved to tomorrow if that moment has passed.
			next.add(Calendar.SECOND, MyCalendarActivity.remindersTimeOfDay());
			if (next.getTimeInMillis() <= System.currentTimeMillis())
				next.add(Calendar.DAY_OF_MONTH, 1);
			alarms(context).setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			MyCalendarActivity.setBackupContext(context);
			ArrayList<CalendarContact> contacts = CalendarLoader.getAll(context);
			for (int i = 0; i < contacts.size(); i++) {
				CalendarContact contact = contacts.get(i);
				if (!contact.hasBirthday())
					continue;
				// Only an exact match fires. Today's birthdays need remindersDayOf, and a positive
				// days count must equal remindersDaysBefore, so with 3 days before set, a birthday
				// 2 days away sends nothing.
				int days = UpcomingActivity.daysUntil(contact);
				String text = null;
				if (days == 0 && MyCalendarActivity.remindersDayOf())
					text = String.format(MyCalendarActivity.translate(R.string.birthday_today), contact.getName());
				else if (days > 0 && days == MyCalendarActivity.remindersDaysBefore())
					text = String.format(MyCalendarActivity.translate(R.string.birthday_in_days), contact.getName(), days);
				if (text != null) {
					Bundle extras = new Bundle();
					extras.putString(MyCalendarActivity.INTENT_LAUNCH_TYPE, MyCalendarActivity.INTENT_LAUNCH_BIRTHDAY);
					MyCalendarActivity.quickNotification(context, text, MyCalendarActivity.INTENT_LAUNCH_BIRTHDAY, extras);
				}
			}
		}
	}
	
	/**
	 * A daily alarm, from pollingStartTime on, that asks the server for a notification to post.
	 */
	public static class PollingNotifications extends BroadcastReceiver {
		public static void setAlarms(Context context) {
			MyCalendarActivity.setBackupContext(context);
			// The first call stores now as the start, and later calls reuse it, so polls keep the
			// same time of day across reschedules.
			long start = MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_POLLING_STARTTIME, 0);
			if (start == 0) {
				start = new Date().getTime();
				SharedPreferences.Editor editor = MyCalendarActivity.getSharedPreferences().edit();
				editor.putLong(MyCalendarActivity.PREFS_POLLING_STARTTIME, start);
				MyCalendarActivity.commitSharedPreferences(editor, false);
			}
			PendingIntent alarm = PendingIntent.getBroadcast(context, 2, new Intent(context, PollingNotifications.class), PendingIntent.FLAG_UPDATE_CURRENT);
			// The first poll is the next whole day from the start that is still to come.
			long first = start + AlarmManager.INTERVAL_DAY;
			// Example: a start 2.5 days ago gives first = start + 3 days, half a day from now.
			while (first <= new Date().getTime())
				first += AlarmManager.INTERVAL_DAY;
			// RTC, unlike the wake-up types, doesn't wake the device; the alarm is delivered when
			// the device next wakes.
			alarms(context).setRepeating(AlarmManager.RTC, first, AlarmManager.INTERVAL_DAY, alarm);
		}
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			MyCalendarActivity.setBackupContext(context);
			MyCalendarActivity.homeRequest("poll", null, new AsyncHTTP.HttpListener() {
				public void onSuccess(String response) {
					JSONObject notification = null;
					try {
						notification = new JSONObject(response).optJSONObject("notification");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A response without a "notification" object posts nothing. Otherwise the
					// title comes from its "text" field, and the whole object is passed on as
					// notificationData.
					if (notification != null) {
						Bundle extras = new Bundle();
						extras.putString(MyCalendarActivity.INTENT_LAUNCH_TYPE, MyCalendarActivity.INTENT_LAUNCH_NOTIFICATION);
						extras.putString("notificationData", notification.toString());
						MyCalendarActivity.quickNotification(context, notification.optString("text"), MyCalendarActivity.INTENT_LAUNCH_NOTIFICATION, extras);
					}
				}
			});
		}
	}
}
