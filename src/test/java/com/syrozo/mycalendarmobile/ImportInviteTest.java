/*
 * Drives the import and invite flows end to end: the Facebook import and inviter, the email
 * inviter in its list and FF forms, the contacts inviter that sends SMS, and the public calls that
 * report contact activity. Each test shapes the server's data, brings the app to its main screen,
 * starts an inviter from a button or a public method, and picks up the started activity with
 * started(). Assertions read the requests the server received, the rows of the inviter's list, the
 * alerts shown back on the main screen, and the SMS or mail intent the app sent out.
 */
package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportInviteTest extends Harness {
	/** Waits for the app to start an activity and runs it. */
	protected <T extends Activity> T started(Class<T> type) throws Exception {
		// Polls without consuming: peekNextStartedActivity leaves the intent queued until an
		// intent for the right class is next.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(activity).peekNextStartedActivity();
				// Intents without a component, such as a mail send, do not match.
				return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
			}
		}));
		// Consumes the intent and builds the activity from it, so extras the app put on it reach
		// the inviter.
		return Robolectric.buildActivity(type, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/**
	 * Row 0 of these lists is the select-all row, so the count is one more than the contacts
	 * shown.
	 */
	protected ListView listOf(InviterActivity<?> inviter, int rows) throws Exception {
		// The list fills after the activity is built, so the count is polled for up to ten
		// seconds.
		assertTrue(waitFor(() -> inviter.fragment.getListView().getCount() == rows));
		return inviter.fragment.getListView();
	}

	/** Send with nobody selected is refused with an alert; then the select-all row is tapped and sent. */
	protected void sendWithNobodyThenEverybody(InviterActivity<?> inviter, ListView list) throws Exception {
		// The first send finds nobody selected; the alert's title is checked, and its positive
		// button dismisses it.
		inviter.findViewById(R.id.sendButton).performClick();
		settle();
		assertEquals(activity.getString(R.string.havent_selected_anyone), title(shownAlert()));
		answer(true);
		// Row 0 selects everybody, so the second send goes through.
		list.performItemClick(list, 0, 0);
		inviter.findViewById(R.id.sendButton).performClick();
		settle();
	}

	@Test
	public void facebookImportAddsBirthdaysAndInvitesKnownAndOtherFriends() throws Exception {
		server.data.put("dialogs", new JSONArray());
		// The returned user id is expected among the contacts of the send_invites request below.
		String alexUser = server.addUser("501", null);
		skipToMainScreen();
		activity.mTabsAdapter.setCurrentTabByTag("import");
		settle();
		activity.findViewById(R.id.import_from_facebook).performClick();
		FacebookInviterActivity inviter = started(FacebookInviterActivity.class);
		// The server hears of one attempt and a result of 3, while two contacts land in the
		// calendar.
		assertEquals(1, server.requests("fbimportattempt").size());
		assertEquals("3", server.last("fbimportresult").params.get("num"));
		ArrayList<CalendarContact> calendar = CalendarLoader.load(activity);
		assertEquals(2, calendar.size());
		listOf(inviter, 4);
		// Waits until row 1 carries a mobile id, which arrives after the list is shown; the send
		// must come after it.
		assertTrue(waitFor(() -> inviter.fragment.getContactAt(1).mobile_id != null));
		inviter.findViewById(R.id.sendButton).performClick();
		settle();
		assertTrue(server.last("send_invites").params.get("contacts").contains(alexUser));
		// Two request ids come back, one of them ending in _502.
		JSONArray requests = new JSONArray(server.last("fbreq_sent").params.get("req_ids"));
		assertEquals(2, requests.length());
		assertTrue(requests.getString(0).endsWith("_502") || requests.getString(1).endsWith("_502"));
		// Sending closes the inviter; the outcome is shown back on the main screen.
		assertTrue(inviter.isFinishing());
		returnToMain();
		assertEquals(activity.getString(R.string.imported), title(shownAlert()));
		// The message must not hold a period or ellipsis followed by another period or an
		// exclamation mark, as happens when joined sentences double their punctuation.
		assertFalse(message(shownAlert()).matches("(?s).*[.…][.!].*"));
		answer(true);

		// A second import finds rows 1 to 3 no longer selectable.
		activity.importFacebook(activity);
		FacebookInviterActivity again = started(FacebookInviterActivity.class);
		listOf(again, 4);
		for (int i = 1; i < 4; i++)
			assertFalse(again.fragment.getContactAt(i).getName(), again.fragment.getContactAt(i).allowsSelection());
	}

	@Test
	public void emptyFriendListRetriesOnceThenShowsTheErrorAndTheChecklistStaysUnticked() throws Exception {
		useGraph("{\"data\":[]}");
		launch();
		click(LoginDialog.IdentifierDialog.class, R.id.new_user);
		// The checklist's Facebook row starts the import straight from the login flow.
		Dialog checklist = click(CheckListFlowDialog.class, R.id.import_from_facebook);
		assertTrue(waitFor(() -> shownAlert() != null && activity.getString(R.string.error).equals(title(shownAlert()))));
		assertEquals(1, server.requests("facebook_import_error").size());
		// Two attempts for one error: the empty list is retried once before the error alert
		// appears.
		assertEquals(2, server.requests("fbimportattempt").size());
		answer(true);
		// The checklist row stays unticked after the failed import.
		assertFalse(((CheckBox) checklist.findViewById(R.id.import_from_facebook)).isChecked());
	}

	@Test
	public void quickModeListsFriendsWithoutTheAppAndImportsNothing() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		// The third argument turns on quick mode.
		activity.importFacebook(activity, null, true);
		FacebookInviterActivity inviter = started(FacebookInviterActivity.class);
		// Two friends follow the select-all row, and the calendar stays empty, since quick mode
		// imports nobody.
		listOf(inviter, 3);
		assertEquals("Kim White", inviter.fragment.getContactAt(1).getName());
		assertEquals("Sam Green", inviter.fragment.getContactAt(2).getName());
		assertTrue(CalendarLoader.load(activity).isEmpty());
	}

	@Test
	public void emailInviterAsksConsentListsAddressesAndOpensTheMailApp() throws Exception {
		server.data.put("dialogs", new JSONArray());
		// Sets a domain filter in the server config before the app fetches it.
		server.data.getJSONObject("config").put("email_inviter_filter_domains", new JSONArray(Arrays.asList("example.org")));
		skipToMainScreen();
		activity.mTabsAdapter.setCurrentTabByTag("import");
		settle();
		activity.findViewById(R.id.import_from_email).performClick();
		settle();
		// Consent takes three steps: the skip-permission button, the positive answer of the alert
		// it raises, then button1 of the dialog after that; only then is the authorisation
		// preference true.
		shownDialog().findViewById(R.id.skip_permission).performClick();
		settle();
		answer(true);
		shownDialog().findViewById(android.R.id.button1).performClick();
		assertTrue(MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_AUTHORIZED_CONTACTS, false));
		EmailInviterActivity inviter = started(EmailInviterActivity.class);
		ListView list = listOf(inviter, 3);
		assertEquals("fay@work.example.com", inviter.fragment.getContactAt(2).getPrimaryEmail());

		sendWithNobodyThenEverybody(inviter, list);
		Intent mail = shadowOf(inviter).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Everybody is invited in one mail, with the addresses in BCC in list order.
		assertEquals(Arrays.asList("dana@example.com", "fay@work.example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_BCC)));
		assertTrue(inviter.isFinishing());
		returnToMain();
		assertEquals(activity.getString(R.string.success), title(shownAlert()));

		// Dropping the loaded data shows that the pending state is kept apart from it.
		EmailInviterLoader.importData = null;
		assertTrue(EmailInviterLoader.isRequestPending("dana@example.com"));
	}

	@Test
	public void emailInviterWithoutAMailAppShowsTheToast() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that nothing resolves; it is on while importEmails runs and off while the inviter is
		// built.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Consent is stored up front, so no permission dialogs stand between importEmails and the
		// inviter.
		MyCalendarActivity.getSharedPreferences().edit().putBoolean(MyCalendarActivity.PREFS_AUTHORIZED_CONTACTS, true).commit();
		activity.importEmails(activity);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		EmailInviterActivity inviter = started(EmailInviterActivity.class);
		ListView list = listOf(inviter, 3);
		list.performItemClick(list, 0, 0);
		// Turned on again before sending, so the mail intent has no handler and the app falls back
		// to the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		inviter.findViewById(R.id.sendButton).performClick();
		settle();
		assertEquals(activity.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailInviterFFStartsEmptyAndAddsAllFromTheTopBar() throws Exception {
		server.data.put("dialogs", new JSONArray());
		skipToMainScreen();
		// The FF inviter is switched on after login, and updateConfig fetches the changed config.
		server.data.getJSONObject("config").put("email_inviter_v3", true);
		MyCalendarActivity.updateConfig();
		settle();
		MyCalendarActivity.getSharedPreferences().edit().putBoolean(MyCalendarActivity.PREFS_AUTHORIZED_CONTACTS, true).commit();
		activity.importEmails(activity);
		EmailInviterFFActivity inviter = started(EmailInviterFFActivity.class);
		// Whether a select-all row is added decides the row count: three with it, two without.
		listOf(inviter, inviter.fragment.addSelectAll() ? 3 : 2);
		assertEquals(0, inviter.fragment.getSelectCount());
		// The top bar works as a toggle: all in, all out, all in again; undo shows after the first
		// tap.
		inviter.findViewById(R.id.inviterTop).performClick();
		assertEquals(2, inviter.fragment.getSelectCount());
		assertEquals(android.view.View.VISIBLE, inviter.findViewById(R.id.contacts_undo).getVisibility());
		inviter.findViewById(R.id.inviterTop).performClick();
		assertEquals(0, inviter.fragment.getSelectCount());
		inviter.findViewById(R.id.inviterTop).performClick();
		shadowOf(inviter).clickMenuItem(R.id.menu_next);
		settle();
		// One entry in the email_contacts object for each of the two selected contacts.
		assertEquals(2, new JSONObject(server.last("invite_emails").params.get("email_contacts")).length());
	}

	@Test
	public void contactsInviterTextsOnlyTheNumbersTheServerAllows() throws Exception {
		server.data.put("dialogs", new JSONArray());
		// The server knows a user by the hash of the second number, so that number is left out of
		// the texts.
		server.addUser(null, SMSSender.getPhoneHash("555-010-1002"));
		skipToMainScreen();
		// The app fills in %s, so only the fixed start of the text is checked.
		SMSSender.messageFormat = "Hi from %s, when is your birthday?";
		activity.mTabsAdapter.setCurrentTabByTag("import");
		settle();
		activity.findViewById(R.id.import_from_contacts).performClick();
		ContactsActivity inviter = started(ContactsActivity.class);
		ListView list = listOf(inviter, 3);
		// Tapping row 0 here clears the selection, so the helper's first send finds nobody.
		list.performItemClick(list, 0, 0);
		sendWithNobodyThenEverybody(inviter, list);
		ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+1 (555) 010-1001", sms.getDestinationAddress());
		assertTrue(sms.getText().startsWith("Hi from "));
		// The server is told of the texted number by its hash, computed from the formatted number.
		assertEquals(SMSSender.getPhoneHash("+1 (555) 010-1001"), new JSONArray(server.last("sent_sms").params.get("hashes")).getString(0));
		// Two selected, one invited, one blocked.
		assertEquals("2", server.last("cinviteresult").params.get("nsel"));
		assertEquals("1", server.last("cinviteresult").params.get("ninv"));
		assertEquals("1", server.last("cinviteresult").params.get("nblo"));
		// After inviting from contacts, the contacts reminder is turned off.
		assertFalse(MyCalendarActivity.getPreferenceBoolean(MyCalendarActivity.PREFS_REMIND_CONTACTS, true));
		assertTrue(inviter.isFinishing());
	}

	@Test
	public void publicCallsForRequestsAndContactStatsReachTheServer() throws Exception {
		server.data.put("dialogs", new JSONArray());
		// Contact statistics are enabled in the config.
		server.data.getJSONObject("config").put("contact_stats", true);
		skipToMainScreen();
		String dana = SMSSender.getPhoneHash("+1 (555) 010-1001");
		// The hash maps back to the contact's name and formatted number.
		assertEquals("Dana Lee", MyCalendarActivity.getNameFromPhoneHash(dana));
		assertEquals("+1 (555) 010-1001", MyCalendarActivity.getPhoneFromPhoneHash(dana));

		// The negative answer leads to a confirmation; the two positive answers after it end in an
		// attempt_sms request carrying the contact's hash.
		activity.promptJustJoined("Dana Lee", "+1 (555) 010-1001");
		settle();
		answer(false);
		assertEquals(activity.getString(R.string.are_you_sure), title(shownAlert()));
		answer(true);
		answer(true);
		assertEquals(dana, new JSONArray(server.last("attempt_sms").params.get("hashes")).getString(0));

		// Email addresses are passed as their MD5 hashes, and each call reports to the server.
		activity.filterEmail(new JSONArray(Arrays.asList(MyCalendarActivity.md5("dana@example.com"))), null);
		activity.sentEmail(new JSONArray(Arrays.asList(MyCalendarActivity.md5("dana@example.com"))), false);
		// Accepting request r1 is reported as accept=1.
		activity.processFBRequests(new ArrayList<String>(Arrays.asList("r1")), true);
		new ContactsStats(activity).execute();
		settle();
		assertNotNull(server.last("attempt_emails"));
		assertNotNull(server.last("sent_emails"));
		assertEquals("1", server.last("fbreq").params.get("accept"));
		// Statistics are sent from background work, so the request is waited for.
		assertTrue(waitFor(() -> server.last("cstats2") != null));
		JSONObject counts = new JSONObject(server.last("cstats2").params.get("cd"));
		// Counts come from the test contacts provider: three contacts, two with phone numbers, two
		// with email.
		assertEquals(3, counts.getInt("contacts"));
		assertEquals(2, counts.getInt("phone"));
		assertEquals(2, counts.getInt("email"));
	}
}
