/*
 * Checks small rules of the app that need no screen: the request signature, the order of device
 * accounts, how the owner's birth date is stored, and which config keys change behaviour. Each
 * test calls the activity's static methods directly, after the inherited harness has reset static
 * state and started the test server.
 */
package com.syrozo.mycalendarmobile;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CoreRulesTest extends Harness {
	@Before
	public void context() {
		// Runs after the harness has cleared the activity's static fields, since a superclass
		// @Before runs first, so the context is set again for every test.
		MyCalendarActivity.setBackupContext(RuntimeEnvironment.getApplication());
	}

	@Test
	public void signatureIsTheDecimalOfTheFirstFourHexDigitsOfTheMd5OverSortedKeys() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("b", "2");
		params.put("a", "1");
		params.put("Z", "0");
		// Keys are joined in String order, where upper case sorts before lower case, so Z comes
		// first; each pair is followed by the separator shown.
		String md5 = MyCalendarActivity.md5("Z=0...a=1...b=2...");
		// Only the first four hex digits count, read base 16 and printed in decimal: a digest
		// starting 1f3a gives 7994.
		assertEquals(String.valueOf(Integer.parseInt(md5.substring(0, 4), 16)), MyCalendarActivity.generateSignature(params));
	}

	@Test
	public void accountsSortByTypePriorityAndKeepOrderWithinAType() {
		List<Account> accounts = new ArrayList<Account>();
		accounts.add(new Account("x@other.com", "com.other"));
		accounts.add(new Account("f@fb.com", MyCalendarActivity.ACCOUNT_TYPE_FACEBOOK));
		accounts.add(new Account("g1@gmail.com", MyCalendarActivity.ACCOUNT_TYPE_GOOGLE));
		accounts.add(new Account("g2@gmail.com", MyCalendarActivity.ACCOUNT_TYPE_GOOGLE));
		// Google accounts come first, Facebook next, and any type missing from the priority array
		// last; the two Google accounts keep the order they were added in.
		MyCalendarActivity.sortAccountTypes(accounts, new String[] { MyCalendarActivity.ACCOUNT_TYPE_GOOGLE, MyCalendarActivity.ACCOUNT_TYPE_FACEBOOK });
		assertEquals("g1@gmail.com", accounts.get(0).name);
		assertEquals("g2@gmail.com", accounts.get(1).name);
		assertEquals("f@fb.com", accounts.get(2).name);
		assertEquals("x@other.com", accounts.get(3).name);
	}

	@Test
	public void ownerBirthMonthIsStoredOneBased() {
		// Calendar.JULY is 6 because Calendar months start at zero; the preference holds 7, and
		// the date read back gives JULY again.
		MyCalendarActivity.setOwnerBirthDate(1990, Calendar.JULY, 4);
		assertEquals(7, MyCalendarActivity.getPreferenceInt(MyCalendarActivity.PREFS_BIRTH_MONTH, -1));
		Calendar read = Calendar.getInstance();
		read.setTime(MyCalendarActivity.getOwnerBirthDate());
		assertEquals(Calendar.JULY, read.get(Calendar.MONTH));
		assertEquals(4, read.get(Calendar.DAY_OF_MONTH));
		assertEquals(1990, read.get(Calendar.YEAR));
	}

	@Test
	public void configRulesThatBranch() throws Exception {
		MyCalendarActivity.Config config = new MyCalendarActivity.Config();
		config.update(new JSONObject("{\"email_inviter_v2\":false,\"email_inviter_v3\":true,\"fb_inviter_interval\":60,\"pro_subscriptions\":{\"never\":0,\"monthly\":1}}"));
		// The v3 flag alone turns the email inviter on, even though v2 is false.
		assertTrue(config.emailInviter());
		// The interval is given in seconds and returned in milliseconds: 60 becomes 60000.
		assertEquals(60000L, config.fbInviterInterval());
		// The subscription is drawn by weight, so fifty draws check that the entry with weight 0
		// is not picked.
		for (int i = 0; i < 50; i++)
			assertEquals("monthly", config.getProSubscription());
	}
}
