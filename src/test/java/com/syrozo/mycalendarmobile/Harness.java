/*
 * Base for every app test. Each test starts with the app's static fields wiped, a fresh home
 * server whose address goes to the app through the home.url system property, a contacts provider,
 * and a billing store bound as the market billing service. Tests then launch the main activity and
 * drive it with settle(), waitFor() and the dialog helpers. These all run the main looper, so that
 * posted work and server answers get handled. After each test the settings timer is cancelled, a
 * request still in flight is waited for, and the server stops.
 */
package com.syrozo.mycalendarmobile;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;

import host.ContactsProvider;
import host.HomeServer;
import host.UnpaidStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sets up what the device and the network hold for the app: the home server replacement, the
 * contacts provider, the unpaid store. The app keeps state in static fields that outlive one
 * Robolectric test; they are reset here.
 */
@RunWith(AppTestRunner.class)
public abstract class Harness {
	/**
	 * Static fields with these names are left untouched by resetStatics, even though they are
	 * neither final nor synthetic.
	 */
	private static final List<String> KEEP = Arrays.asList("FILE", "CHECK_INTERVAL", "onPurchaseStateChange", "BILLING_RESPONSE_INVALID_REQUEST_ID");
	/** Collections the app makes when the class loads; the others it makes when first used. */
	private static final List<String> EAGER = Arrays.asList("mPendingRequests", "mSentRequests", "purchaseStateChangedListeners", "sKnownNonces",
		"mRestoreTransactions", "mPurchases", "onBillingSupportCheckedRunnables", "requestQueue", "homeRequestQueue", "startedLoaders");
	/**
	 * Every class whose static fields resetStatics goes over; a class missing from this list
	 * carries its statics from one test into the next.
	 */
	private static final Class<?>[] STATEFUL = { MyCalendarActivity.class, Alert.class, AlertsActivity.class, Billing.Service.class, Billing.Security.class,
		Billing.Request.RestoreTransactions.class, Billing.Request.InAppPurchase.class, Billing.SubscriptionManager.class,
		CalendarLoader.class, CalendarSync.class, CalendarViewActivity.class, EmailInviterActivity.class, EmailInviterLoader.class,
		FacebookInviterActivity.class, FacebookInviterDialog.class, FacebookInviterLoader.class, ImageLoaderView.class, SMSSender.class };

	/**
	 * Started anew in setUpDevice for every test; tests change server.data before the app asks for
	 * it, to shape the answers.
	 */
	protected HomeServer server;
	protected UnpaidStore store = new UnpaidStore();
	/**
	 * Set by launch(); both stay null until a test launches the app, so helpers that use them need
	 * launch() or skipToMainScreen() first.
	 */
	protected ActivityController<MyCalendarActivity> controller;
	protected MyCalendarActivity activity;

	@Before
	public void setUpDevice() throws Exception {
		// Statics are cleared before anything is started, so nothing from the previous test
		// reaches the new server or provider.
		resetStatics();
		server = new HomeServer().start();
		// The start's Pro offer would prompt at the end of every login check; its tests put it back.
		server.data.getJSONObject("config").remove("pro_subscriptions");
		System.setProperty("home.url", server.url());
		// Registered under the authority of the Android contacts provider, so the app's contact
		// queries reach this provider.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Application app = RuntimeEnvironment.getApplication();
		// Binding with the market billing action and package hands the app this test's store as
		// the service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(Billing.MARKET_BILLING_SERVICE_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), store);
	}

	@After
	public void tearDownDevice() throws Exception {
		// The settings save timer is a static Timer with its own thread; cancelling it keeps a
		// pending save from running after the test.
		Field timer = MyCalendarActivity.class.getDeclaredField("settingsSaveTimer");
		timer.setAccessible(true);
		if (timer.get(null) != null)
			((Timer) timer.get(null)).cancel();
		// Requests still on their way finish before the next test starts.
		final Field active = MyCalendarActivity.class.getDeclaredField("activeRequest");
		active.setAccessible(true);
		// Waits at most ten seconds; if a request is still active, the false result is ignored and
		// teardown goes on.
		waitFor(() -> active.get(null) == null);
		server.stop();
		// Undoes useGraph, so the next test gets the graph's own friends.
		System.clearProperty("facebook.graph");
	}

	/**
	 * Goes over only the fields each STATEFUL class declares itself. EAGER collections and maps
	 * are emptied rather than nulled, because the app creates them only when the class loads.
	 * Booleans become false, ints 0 and object fields null, while long and other primitive fields
	 * keep their values.
	 */
	static void resetStatics() throws Exception {
		for (Class<?> c : STATEFUL) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m) || KEEP.contains(f.getName()) || f.isSynthetic())
					continue;
				f.setAccessible(true);
				Object value = f.get(null);
				if (value instanceof Collection && EAGER.contains(f.getName()))
					((Collection<?>) value).clear();
				else if (value instanceof Map && EAGER.contains(f.getName()))
					((Map<?, ?>) value).clear();
				else if (f.getType() == boolean.class)
					f.setBoolean(null, false);
				else if (f.getType() == int.class)
					f.setInt(null, 0);
				else if (!f.getType().isPrimitive())
					f.set(null, null);
			}
		}
	}

	protected MyCalendarActivity launch() throws Exception {
		// setup() takes the activity through create, start and resume, so it is on screen before
		// settle lets its background work and server calls finish.
		controller = Robolectric.buildActivity(MyCalendarActivity.class).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	/** Runs the main looper while background work and the server answer, until nothing is left for a while. */
	protected void settle() throws Exception {
		// Stops after eight rounds in a row in which the looper was already idle, about 120 ms of
		// quiet, or after 300 rounds, about 4.5 seconds plus the work's own time; either way it
		// returns without failing.
		for (int quiet = 0, i = 0; quiet < 8 && i < 300; i++) {
			Thread.sleep(15);
			// Idleness is read before idle() runs the queue, so a round that had work resets the
			// count even if it drained everything.
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = idle ? quiet + 1 : 0;
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 20 ms make the ten seconds; a false result is left for the caller to
		// assert.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The dialog shown last of those still showing. */
	protected static Dialog shownDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks backwards from the newest recorded dialog, because dismissed dialogs stay in the
		// shown list.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing())
				return shown.get(i);
		}
		return null;
	}

	protected static AlertDialog shownAlert() {
		Dialog d = shownDialog();
		// Also null when the top showing dialog is a custom dialog rather than an AlertDialog.
		return d instanceof AlertDialog ? (AlertDialog) d : null;
	}

	protected static String message(AlertDialog alert) {
		// Reads the standard message view, so it fits alerts built with a plain message.
		return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	protected static String title(AlertDialog alert) {
		return String.valueOf(shadowOf(alert).getTitle());
	}

	/** Answers the showing alert with its positive (true) or negative button. */
	protected void answer(boolean positive) throws Exception {
		// Throws NullPointerException when no alert is showing.
		shownAlert().getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
	}

	protected Dialog click(Class<?> expected, int id) throws Exception {
		Dialog d = shownDialog();
		// On failure, the message names the dialog actually showing, which helps when the flow is
		// on a different step.
		assertTrue("showing " + d, expected.isInstance(d));
		d.findViewById(id).performClick();
		settle();
		return d;
	}

	/**
	 * No looper run follows, unlike click().
	 */
	protected void type(int id, String text) {
		((EditText) shownDialog().findViewById(id)).setText(text);
	}

	/** The user leaves the app and comes back to it. */
	protected void returnToMain() throws Exception {
		// Runs onPause and onResume on the same activity, then lets the work they start finish.
		controller.pause().resume();
		settle();
	}

	/** The Facebook graph replacement answers me/friends with this instead of its own friends. */
	protected void useGraph(String friendsJson) throws Exception {
		// The file is removed when the JVM exits; the property pointing at it is cleared in
		// tearDownDevice.
		File graph = File.createTempFile("graph", ".json");
		graph.deleteOnExit();
		FileWriter w = new FileWriter(graph);
		// The given JSON becomes the value of the me/friends key; for example, {"data":[]} gives
		// an empty friends list.
		w.write("{\"me/friends\":" + friendsJson + "}");
		w.close();
		System.setProperty("facebook.graph", graph.getPath());
	}

	/** Runs the app to the main screen as a new user who skips account creation. */
	protected void skipToMainScreen() throws Exception {
		launch();
		// Three dialogs in turn: new user on the login screen, continue on the checklist, skip on
		// account creation; click() asserts each one is showing.
		click(LoginDialog.IdentifierDialog.class, R.id.new_user);
		click(CheckListFlowDialog.class, R.id.continue_button);
		click(AccountCreationDialog.class, R.id.skip);
	}

}
