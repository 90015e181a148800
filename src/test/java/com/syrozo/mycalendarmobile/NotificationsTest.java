/*
 * Tests the notifications and alarms the app posts and what tapping them does: friends' replies
 * turned into alerts, daily birthday and reminder alarms, server polling and push messages. The
 * helpers read notifications and alarms from Robolectric's shadows of the system services. tap()
 * hands a notification's saved intent to the running activity as a new intent between pause and
 * resume. Receivers and the push service are called directly with an empty or prepared intent, and
 * results are checked on preferences, tabs, started activities and server requests.
 */
package com.syrozo.mycalendarmobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gcm.GCMBaseIntentService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends Harness {
	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The posted notification with this title. */
	protected Notification notification(String title) {
		for (Notification n : notifications()) {
			// Matches on the title extra; String.valueOf turns a missing title into the text null
			// rather than failing.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return n;
		}
		return null;
	}

	/** Taps a notification: as on a device, the shown activity is paused for its intent and resumed. */
	protected void tap(Notification n) throws Exception {
		// The saved intent is what the PendingIntent would start; giving it as a new intent to the
		// shown activity mirrors a tap while the app is open.
		controller.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
		settle();
	}

	protected ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// An alarm is matched by the receiver class named in its PendingIntent; the first
			// match is returned, or null if none matches.
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		}
		return null;
	}

	@Test
	public void friendsRepliesBecomeAlertsThatAddBirthdays() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		// A request to the server's reply endpoint leaves an answer for this user, which
		// updateConfig then fetches.
		new URL(server.url() + "/reply?to=" + MyCalendarActivity.getMobileUserId() + "&email=kay@example.com&name=Kay&birthday=9/9/1999").openStream().close();
		MyCalendarActivity.updateConfig();
		settle();
		assertEquals(1, Alert.getAll().size());
		// The tab label carries the alert count in brackets.
		assertEquals("Alerts (1)", activity.mTabsAdapter.getTabViewByTag("alerts").getText().toString());
		activity.showAlerts();
		settle();
		assertEquals("alerts", activity.mTabHost.getCurrentTabTag());

		Field alerts = Alert.class.getDeclaredField("alerts");
		alerts.setAccessible(true);
		// The static list is nulled so getAll is checked again from a fresh start.
		alerts.set(null, null);
		assertEquals("Kay", Alert.getAll().get(0).name);
		// Pager fragments are found by the tag their adapter gives them, built from the pager id
		// and the page index; index 3 is the fourth tab, alerts.
		AlertsActivity tab = (AlertsActivity) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
		ListView list = tab.getListView();
		assertEquals(1, list.getCount());
		list.performItemClick(list, 0, 0);
		settle();
		// Accepting the alert adds the friend with the birthday from the reply, then removes the
		// alert and the count from the label.
		answer(true);
		CalendarContact added = CalendarLoader.load(activity).get(0);
		assertEquals("Kay", added.getName());
		assertEquals(9, added.birth_month);
		assertEquals(1999, added.birth_year);
		assertTrue(Alert.getAll().isEmpty());
		assertEquals(0, list.getCount());
		assertEquals("Alerts", activity.mTabsAdapter.getTabViewByTag("alerts").getText().toString());
	}

	@Test
	public void birthdayAlarmNotifiesTodayAndTheDaysBeforeAndOpensUpcoming() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(NotificationUpdater.BirthdayNotifications.class);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// By default the birthday alarm fires at 10:00 and repeats every day.
		assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		MyCalendarActivity.setRemindersEnabled(false);
		NotificationUpdater.BirthdayNotifications.setAlarms(app());
		// Turning reminders off and setting the alarms again leaves none for this receiver.
		assertNull(alarmFor(NotificationUpdater.BirthdayNotifications.class));
		MyCalendarActivity.setRemindersEnabled(true);
		// The time of day is given in seconds after midnight: 8 * 3600 is 08:00.
		MyCalendarActivity.setRemindersTimeOfDay(8 * 3600);
		at.setTimeInMillis(alarmFor(NotificationUpdater.BirthdayNotifications.class).getTriggerAtMs());
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));

		ArrayList<CalendarContact> people = new ArrayList<CalendarContact>();
		// Birthdays today, in three days and in five days; months are stored one-based, hence the
		// + 1.
		for (int days : new int[] { 0, 3, 5 }) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, days);
			CalendarContact c = new CalendarContact();
			c.setName("In " + days);
			c.birth_month = day.get(Calendar.MONTH) + 1;
			c.birth_day = day.get(Calendar.DAY_OF_MONTH);
			people.add(c);
		}
		CalendarLoader.addContacts(activity, people, false);
		int before = notifications().size();
		new NotificationUpdater.BirthdayNotifications().onReceive(app(), new Intent());
		// Three birthdays give two new notifications.
		assertEquals(before + 2, notifications().size());
		tap(notifications().get(0));
		assertEquals("upcoming", activity.mTabHost.getCurrentTabTag());
	}

	@Test
	public void remindersArePostedInTurnAndLaunchWhatTheyRemindOf() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		long time = MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_NOTIFICATION_TIME, 0);
		// After login, the next reminder is due about a day from now, within a minute.
		assertTrue(Math.abs(time - System.currentTimeMillis() - AlarmManager.INTERVAL_DAY) < 60000);
		assertNotNull(alarmFor(NotificationUpdater.class));
		assertTrue(MyCalendarActivity.needsContactsReminder());

		// Reminders come in turn, one per receive: contacts first, then the Facebook import, then
		// the Facebook invite, each once the one before is turned off.
		new NotificationUpdater().onReceive(app(), new Intent());
		assertTrue(MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_LAST_CONTACTS_REMINDER));
		// The launch type tells the activity what to open when the notification is tapped; it is
		// cleared once used.
		assertEquals("contactsReminder", MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_NEXT_LAUNCH_TYPE, null));
		tap(notification(activity.getString(R.string.contacts_reminder)));
		assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_NEXT_LAUNCH_TYPE, null));

		MyCalendarActivity.getSharedPreferences().edit().putBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, false).commit();
		new NotificationUpdater().onReceive(app(), new Intent());
		tap(notification(activity.getString(R.string.havent_imported_fb)));
		assertEquals(activity.getString(R.string.havent_imported_fb), message(shownAlert()));
		answer(false);

		MyCalendarActivity.getSharedPreferences().edit().putBoolean(MyCalendarActivity.PREFS_REMIND_FACEBOOK, false).commit();
		new NotificationUpdater().onReceive(app(), new Intent());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(NotificationUpdater.FACEBOOK_INVITE_NOTIFICATION_ID));
		assertTrue(MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER, false));
		// The invite reminder is acted on at the next login check: it opens the inviter in quick
		// mode, then clears the flag and the notification.
		activity.startLoginCheck();
		settle();
		assertTrue(waitFor(() -> {
			Intent next = shadowOf(activity).peekNextStartedActivity();
			return next != null && FacebookInviterActivity.class.getName().equals(next.getComponent().getClassName());
		}));
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(FacebookInviterActivity.INTENT_QUICKMODE, false));
		assertFalse(MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER, true));
		assertNull(shadowOf(nm).getNotification(NotificationUpdater.FACEBOOK_INVITE_NOTIFICATION_ID));

		// A notification time in the past, 1000 ms after the epoch, is moved into the future by
		// syncReminders.
		MyCalendarActivity.getSharedPreferences().edit().putLong(MyCalendarActivity.PREFS_NOTIFICATION_TIME, 1000).commit();
		MyCalendarActivity.getSharedPreferences().edit().remove(MyCalendarActivity.PREFS_LAST_FACEBOOK_INVITE_REMINDER).commit();
		activity.syncReminders();
		assertTrue(MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_NOTIFICATION_TIME, 0) > System.currentTimeMillis());
	}

	@Test
	public void pollingAlarmPostsTheServersNotificationWhichOpensItsTab() throws Exception {
		server.data.put("dialogs", new JSONArray());
		// The server's notification data asks for a contacts import.
		server.data.getJSONObject("notification").put("importContacts", true);
		skipToMainScreen();
		long start = MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_POLLING_STARTTIME, 0);
		// The first poll is due one day after the polling start time.
		assertEquals(start + AlarmManager.INTERVAL_DAY, alarmFor(NotificationUpdater.PollingNotifications.class).getTriggerAtMs());
		// Days later the first poll is still the next one to come.
		MyCalendarActivity.getSharedPreferences().edit().putLong(MyCalendarActivity.PREFS_POLLING_STARTTIME, start - 3 * AlarmManager.INTERVAL_DAY).commit();
		NotificationUpdater.PollingNotifications.setAlarms(app());
		assertEquals(start + AlarmManager.INTERVAL_DAY, alarmFor(NotificationUpdater.PollingNotifications.class).getTriggerAtMs());

		int before = notifications().size();
		new NotificationUpdater.PollingNotifications().onReceive(app(), new Intent());
		settle();
		// One poll request leads to one notification.
		assertEquals(1, server.requests("poll").size());
		assertEquals(before + 1, notifications().size());
		tap(notifications().get(notifications().size() - 1));
		// Tapping it opens the upcoming tab and starts the contacts activity.
		assertEquals("upcoming", activity.mTabHost.getCurrentTabTag());
		assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	protected void deliver(Intent intent) throws Exception {
		// Robolectric builds and creates the service, but that alone does not run its handler.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
		// onHandleIntent is not public, so it is called through reflection on the base class that
		// declares it.
		Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		settle();
	}

	@Test
	public void pushRegistrationAndMessagesReachTheApp() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		// The intent the app started for registration is delivered back as the answer; its
		// registration_id extra is what the app must save and send.
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		deliver(registration);
		String id = registration.getStringExtra("registration_id");
		assertEquals(id, MyCalendarActivity.getFileContents(activity, MyCalendarActivity.FILE_GCM_ID));
		assertEquals(id, server.last("gcm").params.get("gcm"));
		// An unregistered id that differs from the saved one is reported for removal, and the
		// saved id stays.
		deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", "other"));
		assertEquals(id, MyCalendarActivity.getGCMRegistrationId());
		assertEquals("other", server.last("gcm").params.get("gcm_remove"));

		// A news push posts a notification whose tap shows its title and content in an alert.
		deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("type", "news").putExtra("title", "Hello").putExtra("content", "Body"));
		tap(notifications().get(notifications().size() - 1));
		assertEquals("Hello", title(shownAlert()));
		assertEquals("Body", message(shownAlert()));
		answer(true);
		returnToMain();
		// Once answered, the news alert is not shown again on return.
		assertNull(shownAlert());

		// A reply without a year, then an eb push: two new notifications and one alert for the
		// friend.
		new URL(server.url() + "/reply?to=" + MyCalendarActivity.getMobileUserId() + "&email=lu@example.com&name=Lu&birthday=1/2").openStream().close();
		int before = notifications().size();
		deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("type", "eb").putExtra("title", "A friend answered"));
		assertEquals(before + 2, notifications().size());
		assertEquals("Lu", Alert.getAll().get(0).name);
	}

	@Test
	public void launchIntentDuringTheLoginCheckWaitsForItsEnd() throws Exception {
		server.data.put("dialogs", new JSONArray());
		launch();
		Intent birthday = new Intent(activity, MyCalendarActivity.class).putExtra(MyCalendarActivity.INTENT_LAUNCH_TYPE, MyCalendarActivity.INTENT_LAUNCH_BIRTHDAY);
		// A birthday launch intent arrives while the login dialogs are showing.
		controller.newIntent(birthday);
		settle();
		// It is held back while the login check runs.
		assertFalse("upcoming".equals(activity.mTabHost.getCurrentTabTag()));
		click(LoginDialog.IdentifierDialog.class, R.id.new_user);
		click(CheckListFlowDialog.class, R.id.continue_button);
		click(AccountCreationDialog.class, R.id.skip);
		// After the last login dialog, the held intent opens the upcoming tab.
		assertEquals("upcoming", activity.mTabHost.getCurrentTabTag());
	}
}
