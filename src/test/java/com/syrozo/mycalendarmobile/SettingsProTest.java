/*
 * Robolectric tests of the settings tab, the account buttons, the ad banner and the pro
 * subscription flow, run against HomeServer and the Harness store. The settings page is taken from
 * the pager and its views are clicked. Saves are read back from the server, and store.methods
 * lists the calls the app made to the store. Subscription state is cached in a private static of
 * Billing.SubscriptionManager, which the tests clear by reflection so that a written subscriptions
 * file is read again on resume.
 */
package com.syrozo.mycalendarmobile;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsProTest extends Harness {
	/**
	 * FragmentPagerAdapter tags pages android:switcher:<pager id>:<item id>, so this finds item 4.
	 * The settle lets the tab switch attach that page before its view is read.
	 */
	protected View settings() throws Exception {
		activity.mTabsAdapter.setCurrentTabByTag("settings");
		settle();
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":4").getView();
	}

	/**
	 * Pops the next started activity, so each click's intent is read only once.
	 */
	protected String startedClass() {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsTabChangesRemindersAndOpensWhatItNames() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		View tab = settings();
		CheckBox dayOf = (CheckBox) tab.findViewById(R.id.reminders_day_of);
		assertTrue(dayOf.isChecked());
		dayOf.performClick();
		assertFalse(MyCalendarActivity.remindersDayOf());
		Spinner daysBefore = (Spinner) tab.findViewById(R.id.reminders_days_before);
		// The spinner starts at position 3, and setSelection(5) gives 5 days.
		assertEquals(3, daysBefore.getSelectedItemPosition());
		daysBefore.setSelection(5);
		settle();
		assertEquals(5, MyCalendarActivity.remindersDaysBefore());
		((CheckBox) tab.findViewById(R.id.reminders_enabled)).performClick();
		assertFalse(MyCalendarActivity.remindersEnabled());
		((CheckBox) tab.findViewById(R.id.reminders_enabled)).performClick();
		tab.findViewById(R.id.reminders_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) shownDialog();
		picker.updateTime(7, 30);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		// 7:30 is stored as 7 × 3600 + 30 × 60 = 27000 seconds.
		assertEquals(7 * 3600 + 30 * 60, MyCalendarActivity.remindersTimeOfDay());
		// The test waits for a save whose settings include the time key. That same save also
		// carries days-before 5.
		assertTrue(waitFor(() -> server.last("account_settings_save") != null
				&& server.last("account_settings_save").params.get("settings").contains(MyCalendarActivity.PREFS_REMINDERS_TIME_OF_DAY)));
		JSONObject saved = new JSONObject(server.last("account_settings_save").params.get("settings"));
		assertEquals(7 * 3600 + 30 * 60, saved.getInt(MyCalendarActivity.PREFS_REMINDERS_TIME_OF_DAY));
		assertEquals(5, saved.getInt(MyCalendarActivity.PREFS_REMINDERS_DAYS_BEFORE));

		tab.findViewById(R.id.settings_edit_birthdays).performClick();
		assertEquals(EditBirthdaysActivity.class.getName(), startedClass());
		tab.findViewById(R.id.settings_edit_profile).performClick();
		assertEquals(MyCalendarAccount.EditProfileActivity.class.getName(), startedClass());
		tab.findViewById(R.id.settings_report_problem).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("v1.0 [#" + MyCalendarActivity.getMobileUserId() + "]"));
		// With checkActivities on, starting an intent that no activity resolves throws, so the
		// same click now ends in the no_email_clients toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tab.findViewById(R.id.settings_report_problem).performClick();
		assertEquals(activity.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tab.findViewById(R.id.settings_logout).getVisibility());
	}

	@Test
	public void accountButtonsFollowTheAccountState() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		View tab = settings();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.settings_log_in).getVisibility());
		tab.findViewById(R.id.settings_log_in).performClick();
		settle();
		assertTrue(shownDialog() instanceof LoginDialog);
		shownDialog().dismiss();
		tab.findViewById(R.id.settings_create_account).performClick();
		settle();
		assertTrue(shownDialog() instanceof AccountCreationDialog);
		assertEquals(View.GONE, tab.findViewById(R.id.settings_create_account).getVisibility());
		type(R.id.email, "set@example.com");
		type(R.id.password, "pw");
		click(AccountCreationDialog.class, R.id.create);
		click(AccountCreationDialog.class, R.id.skip);
		// The shown tab follows the new account.
		assertEquals(View.GONE, tab.findViewById(R.id.settings_log_in).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.settings_create_account).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.settings_resend_confirmation).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.settings_logout).getVisibility());
		tab.findViewById(R.id.settings_resend_confirmation).performClick();
		settle();
		assertEquals(activity.getString(R.string.confirmation_sent), message(shownAlert()));
		assertEquals(1, server.account("set@example.com").getInt("confirmation_mails"));
		answer(true);
		// Opening /m/confirm does what the mail's link does: the server marks the account
		// confirmed, and accountCheckConfirmation then hides resend.
		new java.net.URL(server.url() + "/confirm?email=set@example.com").openStream().close();
		activity.accountCheckConfirmation(null);
		settle();
		assertEquals(View.GONE, tab.findViewById(R.id.settings_resend_confirmation).getVisibility());
		answer(true);

		tab.findViewById(R.id.settings_logout).performClick();
		settle();
		assertTrue(MyCalendarActivity.isLocked());
		assertTrue(shownDialog() instanceof LoginDialog);
	}

	@Test
	public void freeAppShowsTheBannerAndTheRemoveAdsButton() throws Exception {
		server.data.put("dialogs", new JSONArray());
		server.data.getJSONObject("config").put("pro_subscriptions", new JSONObject().put("pro_monthly", 1));
		skipToMainScreen();
		// With pro_subscriptions set, an alert is up on the main screen, and it is declined before
		// the banner is checked.
		answer(false);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adview).getVisibility());
		View removeAds = activity.findViewById(R.id.adclose);
		assertEquals(View.VISIBLE, removeAds.getVisibility());
		removeAds.performClick();
		settle();
		assertEquals(activity.getString(R.string.no_account_yet), message(shownAlert()));
		answer(true);
		assertTrue(shownDialog() instanceof AccountCreationDialog);
		type(R.id.email, "ads@example.com");
		type(R.id.password, "pw");
		click(AccountCreationDialog.class, R.id.create);
		click(AccountCreationDialog.class, R.id.skip);
		// Without an account, Remove ads first asks for one. Once the account is created, the same
		// button offers the pro subscription.
		removeAds.performClick();
		settle();
		assertEquals(activity.getString(R.string.app_name_pro), title(shownAlert()));
	}

	@Test
	public void proPromptAsksTheUnpaidStoreWhichSellsNothing() throws Exception {
		server.data.put("dialogs", new JSONArray());
		server.data.getJSONObject("config").put("pro_subscriptions", new JSONObject().put("pro_monthly", 1).put("pro_never", 0));
		skipToMainScreen();
		// Accepting the prompt reports okayed for pro_monthly and sends REQUEST_PURCHASE, yet no
		// subscription appears and the banner stays.
		assertTrue(store.methods.contains("CHECK_BILLING_SUPPORTED"));
		assertEquals(activity.getString(R.string.app_name_pro), title(shownAlert()));
		answer(true);
		assertEquals("okayed", server.last("subscription_stats").params.get("sub_action"));
		assertEquals("pro_monthly", server.last("subscription_stats").params.get("sub_id"));
		assertTrue(store.methods.contains("REQUEST_PURCHASE"));
		assertFalse(MyCalendarActivity.hasProSubscription());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adview).getVisibility());

		// A second login check must not show the pro prompt again.
		activity.startLoginCheck();
		settle();
		assertEquals(null, shownAlert());

		// A lastCheck of now must trigger no restore on resume. One that is 13 × 3600 × 1000 =
		// 46800000 ms old must trigger exactly one.
		int restores = count("RESTORE_TRANSACTIONS");
		MyCalendarActivity.setFileContents(activity, "subscriptions", "{\"lastCheck\":" + System.currentTimeMillis() + "}");
		forgetSubscriptionState();
		controller.pause().resume();
		settle();
		assertEquals(restores, count("RESTORE_TRANSACTIONS"));
		MyCalendarActivity.setFileContents(activity, "subscriptions", "{\"lastCheck\":" + (System.currentTimeMillis() - 13 * 3600 * 1000L) + "}");
		forgetSubscriptionState();
		controller.pause().resume();
		settle();
		assertEquals(restores + 1, count("RESTORE_TRANSACTIONS"));
	}

	/** The subscription state is read from its file again, as after a restart. */
	private static void forgetSubscriptionState() throws Exception {
		// Without nulling state, the resume would keep the cached state and ignore the file
		// written just before it.
		java.lang.reflect.Field state = Billing.SubscriptionManager.class.getDeclaredField("state");
		state.setAccessible(true);
		state.set(null, null);
	}

	/**
	 * Counts how many times the store received this method, for before and after comparisons.
	 */
	private int count(String method) {
		int n = 0;
		for (String m : store.methods)
			n += m.equals(method) ? 1 : 0;
		return n;
	}

	@Test
	public void unbindableStoreMeansNoPromptAndUnverifiedPurchasesAreRefused() throws Exception {
		// An unbindable billing action makes the bind to the store fail, so no pro prompt appears
		// and the store receives no call.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Billing.MARKET_BILLING_SERVICE_ACTION);
		server.data.put("dialogs", new JSONArray());
		server.data.getJSONObject("config").put("pro_subscriptions", new JSONObject().put("pro_monthly", 1));
		skipToMainScreen();
		assertEquals(null, shownAlert());
		assertTrue(store.methods.isEmpty());

		// The order uses a nonce from generateNonce and a signature the test makes up. The checks
		// below show it grants nothing.
		String order = "{\"nonce\":" + Billing.Security.generateNonce() + ",\"orders\":[{\"productId\":\"pro_monthly\",\"purchaseState\":0}]}";
		new Billing.Receiver().onReceive(activity, new Intent(Billing.ACTION_PURCHASE_STATE_CHANGED)
				.putExtra(Billing.INAPP_SIGNED_DATA, order).putExtra(Billing.INAPP_SIGNATURE, "c2lnbmF0dXJl"));
		// Earlier started services are skipped until the one carrying this action.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!Billing.ACTION_PURCHASE_STATE_CHANGED.equals(start.getAction()))
			start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric does not run started services, so the service is built here and onStart is
		// called with that intent.
		Robolectric.buildService(Billing.Service.class, start).create().get().onStart(start, 1);
		settle();
		assertFalse(MyCalendarActivity.hasProSubscription());
		assertTrue(Billing.SubscriptionManager.getActiveSubscriptions().isEmpty());
		assertEquals(null, MyCalendarActivity.getFileContents(activity, "subscriptions"));
	}
}
