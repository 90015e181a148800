/*
 * Drives account flows end to end against the harness's local HomeServer: the new-user checklist
 * and account creation, sending invitations in batches, skipping and re-offering account creation,
 * login and logout, email confirmation, profile sync, and the server account calls. Each test
 * launches the activity and clicks and types through the dialogs with the Harness helpers. It then
 * checks both the app's state, through MyCalendarActivity's static accessors, and what the server
 * recorded in its request log and stored accounts. statuses gathers the step parameter of every
 * create_account_status request, in the order the requests were sent.
 */
package com.syrozo.mycalendarmobile;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import host.HomeServer;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountsTest extends Harness {
	protected List<String> statuses() {
		List<String> steps = new ArrayList<String>();
		for (HomeServer.Request r : server.requests("create_account_status"))
			steps.add(r.params.get("step"));
		return steps;
	}

	@Test
	public void newUserGoesThroughChecklistAndAccountCreationToTheMainScreen() throws Exception {
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.new_user);
		click(CheckListFlowDialog.class, R.id.continue_button);
		// An empty email comes first, so the first create click must be refused with the
		// enter-email alert.
		type(R.id.email, "");
		click(AccountCreationDialog.class, R.id.create);
		assertEquals(activity.getString(R.string.enter_email_password), message(shownAlert()));
		shownAlert().dismiss();
		type(R.id.email, "new@example.com");
		type(R.id.password, "secret");
		click(AccountCreationDialog.class, R.id.create);
		type(R.id.spouse_first_name, "Chris");
		click(AccountCreationDialog.class, R.id.save);

		// No splash screen and no lock mean the flow reached the main screen.
		assertNull(activity.splashScreenDialog);
		assertFalse(MyCalendarActivity.isLocked());
		// The server account must hold the step, an anniversary key and the spouse name typed in
		// the profile form.
		assertEquals(2, server.account("new@example.com").getInt("step"));
		assertTrue(server.account("new@example.com").getJSONObject("profile").has("anniversary"));
		assertEquals("Chris", server.account("new@example.com").getJSONObject("profile").getString("spouse_first_name"));
		// containsAll ignores order and repeats, so these three steps only have to be among those
		// sent.
		assertTrue(statuses().containsAll(java.util.Arrays.asList("6", "8", "9")));
	}

	@Test
	public void checklistWithInviterSendsFacebookRequestsInBatchesOfFiftyAndShowsTheListAgain() throws Exception {
		JSONArray friends = new JSONArray();
		// Sixty friends are more than one batch of fifty, so two sends are expected.
		for (int i = 0; i < 60; i++)
			friends.put(new JSONObject().put("id", String.valueOf(1000 + i)).put("name", "Friend " + i));
		// useGraph supplies the friends list that the inviter loads.
		useGraph(new JSONObject().put("data", friends).toString());
		server.data.getJSONObject("config").put("checklist_inviter", true);
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.new_user);
		Dialog checklist = click(CheckListFlowDialog.class, R.id.import_from_facebook);
		assertTrue(waitFor(() -> shownDialog() instanceof FacebookInviterDialog));
		FacebookInviterDialog inviter = (FacebookInviterDialog) shownDialog();
		// The list holds 61 rows for sixty friends, one row beyond the friends themselves.
		assertTrue(waitFor(() -> inviter.fragment.getListView().getCount() == 61));
		ListView list = inviter.fragment.getListView();
		// Every friend starts selected; one is taken out.
		list.performItemClick(list.getChildAt(2), 2, 2);
		settle();
		// The drawn tick must follow each row's checked state, and rows 1 and 2 must now differ.
		assertEquals(list.isItemChecked(1) ? TICKED : UNTICKED, tick(list, 1));
		assertEquals(list.isItemChecked(2) ? TICKED : UNTICKED, tick(list, 2));
		assertTrue(tick(list, 1) != tick(list, 2));
		assertTrue(((CheckBox) checklist.findViewById(R.id.import_from_facebook)).isChecked());
		click(FacebookInviterDialog.class, R.id.sendButton);
		assertEquals(2, server.requests("fbreq_sent").size());
		// Sixty friends less the one unticked leaves 59, so fifty go in the first batch and 9 in
		// the second.
		assertEquals(9, new JSONArray(server.requests("fbreq_sent").get(1).params.get("req_ids")).length());
		assertFalse(inviter.isShowing());
		assertTrue(MyCalendarActivity.isFacebookStepCompleted());
		assertTrue(statuses().contains("5"));

		// Opening the inviter again gives a new dialog whose holder has a single child instead of
		// the friends list.
		click(CheckListFlowDialog.class, R.id.import_from_facebook);
		assertTrue(waitFor(() -> shownDialog() instanceof FacebookInviterDialog && shownDialog() != inviter));
		assertTrue(waitFor(() -> ((ViewGroup) shownDialog().findViewById(R.id.contacts_list_holder)).getChildCount() == 1));
	}

	/**
	 * The two colours the tick placeholders draw in; tick's result is compared against them.
	 */
	private static final int TICKED = 0xFF2E7D32, UNTICKED = 0xFFD0D0D0;

	/** The colour of the tick box placeholder that the row at the position shows. */
	protected static int tick(ListView list, int position) {
		// getChildAt counts from the first visible row, so the visible offset is subtracted;
		// position 5 with row 3 first on screen is child 2.
		Drawable box = ((CheckBox) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(android.R.id.checkbox)).getButtonDrawable();
		// The placeholder's current state is a GradientDrawable, and its default colour is the
		// value returned.
		return ((GradientDrawable) box.getCurrent()).getColor().getDefaultColor();
	}

	@Test
	public void accountMadeFromTheLoginDialogIdentifiesTheUser() throws Exception {
		server.data.put("dialogs", new JSONArray());
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.have_account);
		click(LoginDialog.class, R.id.create_account);
		type(R.id.email, "made@example.com");
		type(R.id.password, "pw");
		click(AccountCreationDialog.class, R.id.create);
		click(AccountCreationDialog.class, R.id.skip);
		returnToMain();
		// After create and then skip, the app must not ask again who the user is.
		assertFalse(shownDialog() instanceof LoginDialog.IdentifierDialog);
	}

	@Test
	public void skippedAccountCreationEndsTheCheckAndIsOfferedAgainADayLater() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		assertTrue(statuses().contains("7"));
		// Skipping records when it happened, and that time drives the re-offer checked below.
		assertTrue(MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_ACCOUNT_CREATE_SKIPTIME));
		assertNull(activity.splashScreenDialog);
		assertNull(shownDialog());

		android.content.SharedPreferences.Editor e = MyCalendarActivity.getSharedPreferences().edit();
		// The skip is moved back 25 hours, one more than a day, so the next login check counts it
		// as expired.
		e.putLong(MyCalendarActivity.PREFS_ACCOUNT_CREATE_SKIPTIME, System.currentTimeMillis() - 25L * 60 * 60 * 1000);
		e.commit();
		activity.startLoginCheck();
		settle();
		// The re-offer shows as an alert titled with the create-account string.
		assertEquals(activity.getString(R.string.create_account), org.robolectric.Shadows.shadowOf(shownAlert()).getTitle());
	}

	@Test
	public void returningUserLogsInAndLogoutLocksAgain() throws Exception {
		server.addAccount("old@example.com", "right", true, 2);
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.have_account);
		type(R.id.email, "old@example.com");
		type(R.id.password, "wrong");
		click(LoginDialog.class, R.id.login);
		// A wrong password brings the login-failed alert and leaves the app locked.
		assertEquals(activity.getString(R.string.login_failed), message(shownAlert()));
		assertTrue(MyCalendarActivity.isLocked());
		shownAlert().dismiss();

		click(LoginDialog.class, R.id.forgot_password);
		// Forgot password is counted on the server account as one mail sent.
		assertEquals(1, server.account("old@example.com").getInt("password_mails"));
		shownAlert().dismiss();

		type(R.id.password, "right");
		// click returns the dialog it clicked in, so the test can check that it closed.
		Dialog login = click(LoginDialog.class, R.id.login);
		assertFalse(login.isShowing());
		assertFalse(MyCalendarActivity.isLocked());
		assertTrue(MyCalendarActivity.isUserIdentified());
		// The id stored locally must be the server's id for that account.
		assertEquals(server.account("old@example.com").getString("id"), MyCalendarActivity.getMobileAccountId());

		// Logout locks the app again and shows the login dialog rather than the identifier one.
		MyCalendarActivity.logout();
		settle();
		assertTrue(MyCalendarActivity.isLocked());
		assertTrue(shownDialog() instanceof LoginDialog);
	}

	@Test
	public void accountTurningConfirmedShowsTheEmailConfirmedAlert() throws Exception {
		server.data.put("dialogs", new JSONArray());
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.new_user);
		click(CheckListFlowDialog.class, R.id.continue_button);
		type(R.id.email, "new@example.com");
		type(R.id.password, "secret");
		click(AccountCreationDialog.class, R.id.create);
		click(AccountCreationDialog.class, R.id.skip);
		assertTrue(MyCalendarActivity.isMobileAccountUnconfirmed());
		// No confirmation check is made until a login check runs.
		assertTrue(server.requests("account_check_confirmation").isEmpty());

		activity.startLoginCheck();
		settle();
		assertEquals(1, server.requests("account_check_confirmation").size());
		// Opening the test server's confirm path marks the account confirmed there, as following
		// the mailed link would.
		new java.net.URL(server.url() + "/confirm?email=new@example.com").openStream().close();
		// This second check sees the confirmation and raises the email-confirmed alert.
		activity.startLoginCheck();
		settle();
		assertTrue(MyCalendarActivity.isMobileAccountConfirmed());
		assertEquals(activity.getString(R.string.email_confirmed), message(shownAlert()));
	}

	@Test
	public void profileIsSavedLocallyAndSentToTheAccount() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		activity.showEditAccount();
		MyCalendarAccount.EditProfileActivity profile = org.robolectric.Robolectric.buildActivity(MyCalendarAccount.EditProfileActivity.class,
				org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
		// A first save with untouched fields stores no anniversary.
		profile.findViewById(R.id.save).performClick();
		assertNull(MyCalendarActivity.getOwnerAnniversary());
		((android.widget.RadioGroup) profile.findViewById(R.id.gender)).check(R.id.male);
		((android.widget.CheckBox) profile.findViewById(R.id.birth_year_private)).setChecked(true);
		((android.widget.DatePicker) profile.findViewById(R.id.date)).updateDate(2010, 5, 20);
		((EditText) profile.findViewById(R.id.spouse_first_name)).setText("Robin");
		// updateDate takes a zero-based month, so month 5 is saved and sent as the sixth month.
		profile.findViewById(R.id.save).performClick();
		settle();
		assertEquals(MyCalendarActivity.GENDER_MALE, MyCalendarActivity.getOwnerGender());
		assertTrue(MyCalendarActivity.isOwnerBirthYearPrivate());
		assertEquals("Robin", MyCalendarActivity.getOwnerSpouseFirstName());
		assertTrue(profile.isFinishing());
		// Without an account the profile stays local, and nothing is sent as account_profile.
		assertTrue(server.requests("account_profile").isEmpty());

		server.addAccount("me@example.com", "pw", true, 2);
		activity.attemptLogin("me@example.com", "pw", null);
		settle();
		// After login the sync sends the locally saved profile to the new account.
		activity.syncAccountProfile(null, null);
		settle();
		JSONObject sent = server.account("me@example.com").getJSONObject("profile");
		assertEquals("6/20/2010", sent.getString("anniversary"));
		// The private birth year box is sent as "1".
		assertEquals("1", sent.getString("birth_year_private"));
	}

	@Test
	public void accountCallsChangeUnlinkAndResetTheServerAccount() throws Exception {
		server.data.put("dialogs", new JSONArray());
		server.addAccount("me@example.com", "pw", true, 2);
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.have_account);
		type(R.id.email, "me@example.com");
		type(R.id.password, "pw");
		click(LoginDialog.class, R.id.login);
		server.addToCalendar("me@example.com", new JSONObject().put("id", "c1").put("name", "Zed"));

		// Email change, reset and unlink each pass a null listener, and settle waits for the
		// request to finish.
		activity.accountChangeEmail("me2@example.com", "pw2", null);
		settle();
		assertEquals("me2@example.com", MyCalendarActivity.getMobileAccountDetails().getString("login_email"));

		activity.accountReset(null);
		settle();
		// Reset empties the server calendar, now stored under the changed email.
		assertEquals(0, server.calendar("me2@example.com").length());

		activity.accountUnlink(null);
		settle();
		assertEquals(1, server.requests("account_unlink").size());

		// resetAccount clears the local contacts and the lock preference, and brings back the
		// identifier dialog.
		MyCalendarActivity.resetAccount();
		settle();
		assertTrue(CalendarLoader.getAll(activity).isEmpty());
		assertFalse(MyCalendarActivity.hasPreference(MyCalendarActivity.PREFS_LOCKED));
		assertTrue(shownDialog() instanceof LoginDialog.IdentifierDialog);
	}
}
