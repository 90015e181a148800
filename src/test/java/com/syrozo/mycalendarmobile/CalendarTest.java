/*
 * Tests the calendar and upcoming tabs, the birthday editors, account calendar syncing and
 * ImageLoaderView. tab finds a pager fragment by its tag, store writes one contact through
 * CalendarLoader and saves it, and startedEditor asserts that the next started activity is the
 * birthday editor and then builds it. Most tests seed contacts, reach the main screen, drive tabs
 * or editors, and then wait on the lists' adapters and check the server's stored calendar or
 * request log. Loaders finish off the test thread, so results are polled with waitFor or settled
 * before they are asserted.
 */
package com.syrozo.mycalendarmobile;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends Harness {
	protected CalendarActivity tab(int position) {
		// android:switcher:<pager id>:<position> is the tag FragmentPagerAdapter gives its
		// fragments; in these tests position 0 is the calendar tab and 1 the upcoming tab.
		return (CalendarActivity) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	protected String row(CalendarActivity list, int position) {
		return list.getContactAt(position).getName();
	}

	protected static void store(String name, int month, int day) {
		CalendarContact c = new CalendarContact();
		c.setName(name);
		c.birth_month = month;
		c.birth_day = day;
		ArrayList<CalendarContact> list = new ArrayList<CalendarContact>();
		list.add(c);
		// store saves after every add, so each call leaves the contacts file up to date.
		CalendarLoader.addContacts(RuntimeEnvironment.getApplication(), list, false);
		CalendarLoader.save(RuntimeEnvironment.getApplication());
	}

	protected EditBirthdayActivity startedEditor() {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditBirthdayActivity.class.getName(), next.getComponent().getClassName());
		// setup takes the editor through create, start and resume, so its views exist before the
		// test uses them.
		return Robolectric.buildActivity(EditBirthdayActivity.class, next).setup().get();
	}

	@Test
	public void customBirthdayIsStoredAndShownInCalendarAndUpcoming() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		activity.mTabsAdapter.setCurrentTabByTag("import");
		settle();
		activity.findViewById(R.id.custom_birthday).performClick();
		EditBirthdayActivity editor = startedEditor();
		// A new birthday shows no delete button.
		assertEquals(View.GONE, editor.findViewById(R.id.delete).getVisibility());
		editor.findViewById(R.id.save).performClick();
		settle();
		// Saving without a name is refused with an alert and stores nothing.
		assertEquals(activity.getString(R.string.enter_a_name), message(shownAlert()));
		assertTrue(CalendarLoader.getAll(activity).isEmpty());

		Calendar today = Calendar.getInstance();
		((EditText) editor.findViewById(R.id.name)).setText("Gus");
		((DatePicker) editor.findViewById(R.id.date)).updateDate(1980, today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// The date is today in an earlier year, so the contact falls in this month's calendar and
		// at the head of upcoming.
		editor.findViewById(R.id.save).performClick();
		assertTrue(editor.isFinishing());
		// The save reaches the contacts file at once, before the test returns to the main screen.
		assertTrue(MyCalendarActivity.getFileContents(activity, CalendarLoader.FILE).contains("Gus"));
		returnToMain();
		assertTrue(waitFor(() -> tab(0).getListAdapter().getCount() == 1 && tab(1).getListAdapter().getCount() == 1));
		assertEquals("Gus", row(tab(0), 0));
		assertEquals("Gus", row(tab(1), 0));
	}

	@Test
	public void calendarTabShowsOneMonthAndTheTitleBarButtonsMoveIt() throws Exception {
		Calendar month = Calendar.getInstance();
		MyCalendarActivity.setBackupContext(RuntimeEnvironment.getApplication());
		// (month + 1) % 12 + 1 is next month's one-based number; zero-based 11 gives 1, wrapping
		// round to January.
		store("Later", (month.get(Calendar.MONTH) + 1) % 12 + 1, 9);
		// Stored out of order; the calendar tab must list by day, First on the 3rd before Second
		// on the 20th.
		store("Second", month.get(Calendar.MONTH) + 1, 20);
		store("First", month.get(Calendar.MONTH) + 1, 3);
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		activity.mTabsAdapter.setCurrentTabByTag("upcoming");
		activity.mTabsAdapter.setCurrentTabByTag("calendar");
		settle();
		assertTrue(waitFor(() -> tab(0).getListAdapter().getCount() == 2));
		assertEquals("First", row(tab(0), 0));
		assertEquals("Second", row(tab(0), 1));
		TextView title = (TextView) activity.findViewById(android.R.id.title);
		assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()), title.getText().toString());
		// button2 moves the calendar forward a month and button1 moves it back.
		assertEquals(View.VISIBLE, activity.findViewById(android.R.id.button2).getVisibility());

		activity.findViewById(android.R.id.button2).performClick();
		settle();
		month.add(Calendar.MONTH, 1);
		assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()), title.getText().toString());
		// Next month holds only Later.
		assertTrue(waitFor(() -> tab(0).getListAdapter().getCount() == 1 && "Later".equals(row(tab(0), 0))));
		activity.findViewById(android.R.id.button1).performClick();
		settle();
		assertTrue(waitFor(() -> tab(0).getListAdapter().getCount() == 2));

		activity.mTabsAdapter.setCurrentTabByTag("upcoming");
		// The month buttons are hidden while the upcoming tab is current.
		assertEquals(View.GONE, activity.findViewById(android.R.id.button1).getVisibility());

		// February 29 falls on the 28th in a common year.
		CalendarContact leap = new CalendarContact();
		leap.birth_month = 2;
		leap.birth_day = 29;
		// The shown month is set directly, because getCaption formats the day within that month.
		CalendarViewActivity.getShownMonth().set(2027, Calendar.FEBRUARY, 1);
		// The caption is the weekday and the day number in the default locale.
		assertEquals(new SimpleDateFormat("EEEE d", Locale.getDefault()).format(new GregorianCalendar(2027, Calendar.FEBRUARY, 28).getTime()), ((CalendarViewActivity) tab(0)).getCaption(leap));
	}

	@Test
	public void upcomingTabListsSoonestFirstAndReportsWhatWasViewed() throws Exception {
		Calendar in3 = Calendar.getInstance();
		// Dates are counted from today, so the test holds on any day it runs.
		in3.add(Calendar.DAY_OF_MONTH, 3);
		Calendar in10 = Calendar.getInstance();
		in10.add(Calendar.DAY_OF_MONTH, 10);
		MyCalendarActivity.setBackupContext(RuntimeEnvironment.getApplication());
		store("Ten", in10.get(Calendar.MONTH) + 1, in10.get(Calendar.DAY_OF_MONTH));
		store("Three", in3.get(Calendar.MONTH) + 1, in3.get(Calendar.DAY_OF_MONTH));
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		// The upcoming list loads before its tab is selected.
		assertTrue(waitFor(() -> tab(1).getListAdapter().getCount() == 2));
		activity.mTabsAdapter.setCurrentTabByTag("upcoming");
		settle();
		assertEquals("Three", row(tab(1), 0));
		// The caption holds the in-days string filled with 3.
		assertTrue(((java.util.Map<?, ?>) tab(1).getListAdapter().getItem(0)).get("caption").toString().contains(String.format(activity.getString(R.string.in_days), 3)));
		// Selecting the tab reports the shown contacts, soonest first, in the last upcoming_viewed
		// request.
		JSONArray viewed = new JSONArray(server.last("upcoming_viewed").params.get("contacts"));
		assertEquals("Three", viewed.getJSONObject(0).getString("name"));
		assertEquals("Ten", viewed.getJSONObject(1).getString("name"));
	}

	@Test
	public void editBirthdaysListsByNameAndEditsOrDeletes() throws Exception {
		MyCalendarActivity.setBackupContext(RuntimeEnvironment.getApplication());
		store("bea", 2, 2);
		store("Al", 1, 1);
		// A nameless contact is stored as well.
		store(null, 3, 3);
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		activity.showEditBirthdays();
		ActivityController<EditBirthdaysActivity> list = Robolectric.buildActivity(EditBirthdaysActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		final EditBirthdaysActivity.EditBirthdaysFragment fragment = (EditBirthdaysActivity.EditBirthdaysFragment) list.get().fragment;
		assertTrue(waitFor(() -> fragment.getListAdapter().getCount() == 3));
		// Names sort with null first and without regard to case: null, Al, bea.
		assertNull(row(fragment, 0));
		assertEquals("Al", row(fragment, 1));
		assertEquals("bea", row(fragment, 2));

		ListView view = fragment.getListView();
		// Position 2 is bea.
		view.performItemClick(view, 2, 2);
		EditBirthdayActivity editor = startedEditor();
		((EditText) editor.findViewById(R.id.name)).setText("Bea");
		editor.findViewById(R.id.save).performClick();
		// A birth year the editor never set stays 0.
		assertEquals("Bea", CalendarLoader.getAll(activity).get(0).getName());
		assertEquals(0, CalendarLoader.getAll(activity).get(0).birth_year);
		// Position 1 is Al, whose deletion is written to the stored file at once.
		view.performItemClick(view, 1, 1);
		editor = startedEditor();
		editor.findViewById(R.id.delete).performClick();
		assertEquals(1, CalendarLoader.load(activity).size());

		list.get().onBackPressed();
		// Back finishes the list; the menu close item finishes a fresh one below.
		assertTrue(list.get().isFinishing());
		EditBirthdaysActivity other = Robolectric.buildActivity(EditBirthdaysActivity.class, new Intent(activity, EditBirthdaysActivity.class)).setup().get();
		shadowOf(other).clickMenuItem(R.id.menu_close);
		assertTrue(other.isFinishing());
	}

	@Test
	public void accountCalendarFollowsAddsEditsDeletesAcrossRestartsAndLogins() throws Exception {
		server.data.put("dialogs", new JSONArray());
		MyCalendarActivity.setBackupContext(RuntimeEnvironment.getApplication());
		skipToMainScreen();
		store("Before", 5, 5);
		CalendarLoader.addContacts(activity, CalendarLoader.getAll(activity));
		// Clearing the skip lets createAccount go ahead after skipToMainScreen.
		MyCalendarActivity.resumeAccountCreation();
		activity.createAccount("cal@example.com", "pw", null);
		settle();
		// Creating the account uploads the contacts already stored locally.
		assertEquals("Before", server.calendar("cal@example.com").getJSONObject(0).getString("name"));

		// A null contact opens the editor for a new birthday.
		activity.editBirthday(null);
		EditBirthdayActivity editor = startedEditor();
		((EditText) editor.findViewById(R.id.name)).setText("Added");
		editor.findViewById(R.id.save).performClick();
		settle();
		assertEquals(2, server.calendar("cal@example.com").length());
		activity.editBirthday(CalendarLoader.getAll(activity).get(0));
		startedEditor().findViewById(R.id.delete).performClick();
		settle();
		assertEquals(1, server.calendar("cal@example.com").length());
		assertEquals("Added", server.calendar("cal@example.com").getJSONObject(0).getString("name"));

		// The app is pointed at port 1 on the loopback address, where nothing listens here, so the
		// rename cannot reach the server and is kept in the calendar sync file.
		System.setProperty("home.url", "http://127.0.0.1:1/m");
		activity.editBirthday(CalendarLoader.getAll(activity).get(0));
		editor = startedEditor();
		((EditText) editor.findViewById(R.id.name)).setText("Renamed");
		editor.findViewById(R.id.save).performClick();
		settle();
		assertTrue(MyCalendarActivity.getFileContents(activity, MyCalendarActivity.FILE_CALENDAR_SYNC).contains("Renamed"));
		// The activity is torn down and the statics are reset to stand for a restart.
		controller.pause().stop().destroy();
		resetStatics();
		System.setProperty("home.url", server.url());
		// On launch the pending change is sent and removed from the sync file.
		launch();
		assertEquals("Renamed", server.calendar("cal@example.com").getJSONObject(0).getString("name"));
		assertFalse(MyCalendarActivity.getFileContents(activity, MyCalendarActivity.FILE_CALENDAR_SYNC).contains("Renamed"));
	}

	@Test
	public void loginOnAFreshInstallDownloadsTheAccountCalendarIntoTheShownListAndTheAccountSettings() throws Exception {
		server.data.put("dialogs", new JSONArray());
		server.addAccount("old@example.com", "pw", true, 2);
		server.addToCalendar("old@example.com", new org.json.JSONObject().put("id", "c9").put("name", "Remote").put("birth_month", 8).put("birth_day", 8));
		// The server account carries reminder settings that login must copy into the local
		// preferences.
		server.account("old@example.com").getJSONObject("settings").put(MyCalendarActivity.PREFS_REMINDERS_DAY_OF, false).put(MyCalendarActivity.PREFS_REMINDERS_DAYS_BEFORE, 5);
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.have_account);
		type(R.id.email, "old@example.com");
		type(R.id.password, "pw");
		click(LoginDialog.class, R.id.login);
		// Login downloads the account calendar once.
		assertEquals(1, server.requests("account_calendar_get").size());
		assertEquals("Remote", CalendarLoader.load(activity).get(0).getName());
		assertTrue(waitFor(() -> tab(1).getListAdapter().getCount() == 1));
		// Downloaded contacts are not synced back to the server.
		assertTrue(server.requests("account_calendar_sync").isEmpty());
		assertFalse(MyCalendarActivity.remindersDayOf());
		assertEquals(5, MyCalendarActivity.remindersDaysBefore());
		// The sleep lets any delayed settings upload run before the server copy is checked; it
		// must still be false, so the downloaded settings were not overwritten.
		Thread.sleep(2500);
		settle();
		assertFalse(server.account("old@example.com").getJSONObject("settings").getBoolean(MyCalendarActivity.PREFS_REMINDERS_DAY_OF));
	}

	@Test
	public void imageLoaderShowsThePlaceholderThenTheDownloadedAndCachedImage() throws Exception {
		// One-element arrays let the inner handler change values the test reads and sets.
		final int[] fetches = { 0 };
		final int[] status = { 200 };
		final byte[] png = java.nio.file.Files.readAllBytes(new File("src/main/res/drawable/icon_add.png").toPath());
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				fetches[0]++;
				// A length of -1 sends headers with no body for the error status.
				exchange.sendResponseHeaders(status[0], status[0] == 200 ? png.length : -1);
				OutputStream out = exchange.getResponseBody();
				if (status[0] == 200)
					out.write(png);
				out.close();
			}
		});
		images.start();
		try {
			String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/me.png";
			launch();
			ImageLoaderView view = new ImageLoaderView(activity);
			view.setImageUrl(url);
			// The placeholder shows straight away, before the download finishes.
			assertEquals(R.drawable.profile_blank, shadowOf(view.getDrawable()).getCreatedFromResId());
			File cached = view.getFileCache().getUrlFile(url);
			// Done when the cache file holds the whole image and the drawable is a bitmap no
			// longer made from a resource.
			assertTrue(waitFor(() -> cached.length() == png.length && view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
					&& shadowOf(view.getDrawable()).getCreatedFromResId() == -1));
			// The cache file is "u_" plus the md5 of the URL, inside the cache directory.
			assertEquals(new File(activity.getCacheDir(), "u_" + MyCalendarActivity.md5(url)), cached);

			new ImageLoaderView(activity).setImageUrl(url);
			settle();
			// A second view is served from the cache, so the server is still hit only once.
			assertEquals(1, fetches[0]);

			status[0] = 404;
			// Setting the cache file's time two days back makes it old enough to be fetched again.
			cached.setLastModified(System.currentTimeMillis() - 2L * 86400000);
			new ImageLoaderView(activity).setImageUrl(url);
			assertTrue(waitFor(() -> fetches[0] == 2));
			settle();
			// The failed refetch leaves the cached bytes as they were.
			assertEquals(png.length, cached.length());
		} finally {
			// Stopped in finally so the server is shut down even when an assertion fails.
			images.stop(0);
		}
	}
}
