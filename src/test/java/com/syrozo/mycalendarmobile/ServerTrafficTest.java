/*
 * Robolectric tests of what MyCalendarActivity sends to the in-process HomeServer and what it does
 * with the answers. Each test steers the server through server.data, drives the activity with the
 * Harness helpers, and then reads server.requests or server.last for the actions and parameters
 * that went out. HomeServer copies data's config and dialogs into every answer, so editing
 * server.data and then calling updateConfig reaches the app. Two tests read private statics of
 * MyCalendarActivity by reflection, so renaming those fields makes them fail at run time.
 */
package com.syrozo.mycalendarmobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HomeServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerTrafficTest extends Harness {
	/**
	 * Only the first launch sends detect, and its id parameter is the id that ends up in FILE_ID.
	 * After destroy and resetStatics, the second launch sends no second detect, only a load
	 * carrying that stored id.
	 */
	@Test
	public void freshStartDetectsAndStoresTheIdThenLaterStartsSendLoad() throws Exception {
		launch();
		HomeServer.Request detect = server.last("detect");
		assertNotNull(detect);
		assertEquals("Android", detect.params.get("device_name"));
		assertEquals("1.0", detect.params.get("v"));
		assertEquals("1", detect.params.get("free"));
		String id = MyCalendarActivity.getFileContents(activity, MyCalendarActivity.FILE_ID);
		assertEquals(detect.params.get("id"), id);
		assertTrue(server.requests("load").isEmpty());

		controller.pause().stop().destroy();
		resetStatics();
		launch();
		assertEquals(1, server.requests("detect").size());
		assertEquals(id, server.last("load").params.get("id"));
	}

	/**
	 * HomeServer binds port 0, so the new server gets a new port and home.url has to point at it
	 * before Try again. Its request list also starts empty, which is why exactly one detect is
	 * expected.
	 */
	@Test
	public void stoppedServerShowsTheConnectionErrorAndTryAgainRepeatsTheCheck() throws Exception {
		server.stop();
		launch();
		assertEquals(activity.getString(R.string.connection_error), title(shownAlert()));
		server = new HomeServer().start();
		System.setProperty("home.url", server.url());
		answer(true);
		assertEquals(1, server.requests("detect").size());
		assertTrue(shownDialog() instanceof LoginDialog.IdentifierDialog);
	}

	/**
	 * The app sends v=1.0, and compareVersions("1.0", "2.0") returns -1, so the answer offers 2.0.
	 * Both prompts can be up together, so the title of every shown AlertDialog is collected rather
	 * than only the last one.
	 */
	@Test
	public void responseFieldsReachConfigPreferencesAndPrompts() throws Exception {
		server.data.put("prompt_to_rate", true);
		server.data.put("latest_version", "2.0");
		launch();
		assertTrue(MyCalendarActivity.getFileContents(activity, MyCalendarActivity.FILE_CONFIG).contains("email_importer"));
		assertTrue(MyCalendarActivity.getConfig().emailImporter());
		assertTrue(MyCalendarActivity.getPreferenceLong(MyCalendarActivity.PREFS_JOINED, 0) > 0);
		assertTrue(MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, false));
		assertTrue(MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_REMIND_FACEBOOK, false));
		List<String> titles = new ArrayList<String>();
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog)
				titles.add(title((AlertDialog) d));
		}
		assertTrue(titles.contains(activity.getString(R.string.give_5_star_review) + "!"));
		assertTrue(titles.contains(activity.getString(R.string.new_version_available)));

		// The config object inside server.data is edited in place, so the next answer after
		// updateConfig turns the stored flag off.
		server.data.getJSONObject("config").put("email_importer", false);
		MyCalendarActivity.updateConfig();
		settle();
		assertFalse(MyCalendarActivity.getConfig().emailImporter());
	}

	@Test
	public void serverDialogsShowAtTheEndOfTheLoginCheckAndWaitForTheirRepeatInterval() throws Exception {
		skipToMainScreen();
		assertEquals("Welcome to My Calendar", title(shownAlert()));
		assertEquals("welcome", server.last("dialog").params.get("content_id"));
		answer(true);
		assertFalse(activity.checkDialogs());
		// 604801000 ms is one second past 7 days (604800000 ms), so the welcome dialog becomes due
		// again.
		MyCalendarActivity.setDialogLastShown("welcome", System.currentTimeMillis() - 604801000L);
		assertTrue(activity.checkDialogs());
		settle();
		answer(true);

		server.data.getJSONArray("dialogs").put(new JSONObject("{\"dialog\":{\"id\":\"news\",\"title\":\"News\"}}"));
		MyCalendarActivity.updateConfig();
		settle();
		assertEquals("News", title(shownAlert()));
	}

	/**
	 * The server's dialogs are emptied so no login-time dialog is on screen. Each handleDialog
	 * call is settled and accepted before its effect is checked. The fb_inviter result is polled
	 * with waitFor instead of being checked right after settle.
	 */
	@Test
	public void eachDialogTypeDoesItsAction() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		activity.handleDialog(new JSONObject("{\"type\":\"web_link\",\"title\":\"Link\",\"url\":\"http://site.example/a\"}"));
		settle();
		answer(true);
		assertEquals("http://site.example/a", started().getDataString());
		activity.handleDialog(new JSONObject("{\"type\":\"play_store\",\"title\":\"Store\",\"package\":\"com.other.app\"}"));
		settle();
		answer(true);
		assertTrue(started().getDataString().endsWith("details?id=com.other.app"));
		activity.handleDialog(new JSONObject("{\"type\":\"dialog\",\"title\":\"Outer\",\"dialog\":{\"title\":\"Inner\"}}"));
		settle();
		answer(true);
		assertEquals("Inner", title(shownAlert()));
		answer(true);
		activity.handleDialog(new JSONObject("{\"type\":\"email_inviter\",\"title\":\"Email\"}"));
		settle();
		answer(true);
		assertNotNull(shownDialog().findViewById(R.id.skip_permission));
		shownDialog().dismiss();
		activity.handleDialog(new JSONObject("{\"type\":\"fb_inviter\",\"title\":\"Facebook\"}"));
		settle();
		answer(true);
		assertTrue(waitFor(() -> !server.requests("fbimportresult").isEmpty()));
	}

	/**
	 * Robolectric removes each intent it returns from its queue, so successive calls give
	 * successive started activities, or null.
	 */
	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void preferenceChangesAreSavedTwoSecondsLaterAndComeBack() throws Exception {
		skipToMainScreen();
		// Saves the start made are sent first.
		Field timer = MyCalendarActivity.class.getDeclaredField("settingsSaveTimer");
		timer.setAccessible(true);
		// Any save still pending from startup must finish first, so the 1.5 s check below measures
		// only the new change.
		assertTrue(waitFor(() -> timer.get(null) == null));
		MyCalendarActivity.setRemindersDaysBefore(5);
		Thread.sleep(1500);
		assertFalse(savedDaysBefore(5));
		assertTrue(waitFor(() -> savedDaysBefore(5)));
		JSONObject saved = new JSONObject(server.last("account_settings_save").params.get("settings"));
		assertFalse(saved.has(MyCalendarActivity.PREFS_LOCKED));

		SharedPreferences.Editor e = MyCalendarActivity.getSharedPreferences().edit();
		e.remove(MyCalendarActivity.PREFS_REMINDERS_DAYS_BEFORE);
		e.commit();
		// The server answers account_settings_get with the settings from the last save, so the
		// removed key comes back as 5.
		MyCalendarActivity.accountGetSettings();
		settle();
		assertEquals(5, MyCalendarActivity.remindersDaysBefore());
	}

	/**
	 * Every save is scanned because later saves may follow the one with the value. optInt gives 0
	 * for a missing key, so days 0 would also match saves that lack it.
	 */
	private boolean savedDaysBefore(int days) throws Exception {
		for (HomeServer.Request r : server.requests("account_settings_save")) {
			if (new JSONObject(r.params.get("settings")).optInt(MyCalendarActivity.PREFS_REMINDERS_DAYS_BEFORE) == days)
				return true;
		}
		return false;
	}

	@Test
	public void homeRequestsGoOneAtATimeInOrderPastAThrowingListener() throws Exception {
		skipToMainScreen();
		MyCalendarActivity.homeRequest("a1", null, new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
				throw new IllegalStateException("listener fails");
			}
		});
		final List<String> answered = new ArrayList<String>();
		for (final String action : new String[] { "a2", "a3" }) {
			MyCalendarActivity.homeRequest(action, null, new AsyncHTTP.HttpListener() {
				public void onSuccess(String response) {
					answered.add(action);
				}
			});
		}
		Field queue = MyCalendarActivity.class.getDeclaredField("homeRequestQueue");
		queue.setAccessible(true);
		// Three requests leave only two in homeRequestQueue, so a1 is already out while the others
		// wait.
		assertEquals(2, ((List<?>) queue.get(null)).size());
		settle();
		// a1 is sent once and its throwing listener does not stall the queue; a2 and a3 are
		// answered in order.
		assertEquals(1, server.requests("a1").size());
		assertEquals(Arrays.asList("a2", "a3"), answered);
		assertTrue(((List<?>) queue.get(null)).isEmpty());
	}

	@Test
	public void centralAuthAsksForAFacebookLoginOnceADay() throws Exception {
		server.data.put("dialogs", new JSONArray());
		server.data.getJSONObject("config").put("APPLANGIDS", new JSONObject().put("en", "200"));
		skipToMainScreen();
		assertFalse(MyCalendarActivity.hasFBSession());
		// Joined moves back 2 × 86400 = 172800 seconds. updateConfig passes that to the app before
		// the login check.
		server.setJoined(MyCalendarActivity.getMobileUserId(), System.currentTimeMillis() / 1000 - 2 * 86400);
		MyCalendarActivity.updateConfig();
		settle();
		activity.startLoginCheck();
		settle();
		assertTrue(MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_LAST_CENTRAL_AUTH));
		assertNotNull(MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_FB_ACCESS_TOKEN, null));

		// A second check on the same day must not ask again, so after logoutFacebook the token
		// stays unset.
		MyCalendarActivity.logoutFacebook();
		activity.startLoginCheck();
		settle();
		assertNull(MyCalendarActivity.getPreferenceString(MyCalendarActivity.PREFS_FB_ACCESS_TOKEN, null));
	}
}

