/*
 * Tests CalendarContact creation and CalendarLoader merging on the Robolectric application
 * context. A friend without an id must give no contact. Adding the same contacts twice must update
 * them in place, matched by the friend id or by a local contact's own id, and the result must
 * survive save and load.
 */
package com.syrozo.mycalendarmobile;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CalendarContactTest extends Harness {
	@Test
	public void facebookFriendWithoutAnIdIsNoContact() throws Exception {
		assertNull(CalendarContact.createFromFBData(new JSONObject("{\"name\":\"Di\",\"birthday\":\"01/02\"}"), true));
	}

	@Test
	public void calendarMergesByFacebookIdOrLocalIdAndSurvivesReload() throws Exception {
		ArrayList<CalendarContact> first = new ArrayList<CalendarContact>();
		first.add(CalendarContact.createFromFBData(new JSONObject("{\"id\":\"7\",\"name\":\"Ann\",\"birthday\":\"03/05\"}")));
		CalendarContact local = new CalendarContact();
		local.setName("Eve");
		local.birth_month = 6;
		local.birth_day = 1;
		first.add(local);
		CalendarLoader.addContacts(RuntimeEnvironment.getApplication(), first, false);

		ArrayList<CalendarContact> again = new ArrayList<CalendarContact>();
		again.add(CalendarContact.createFromFBData(new JSONObject("{\"id\":\"7\",\"name\":\"Ann B\",\"birthday\":\"03/06\"}")));
		// A JSON round trip keeps the local id, so the edited copy replaces Eve instead of being
		// added.
		CalendarContact edited = CalendarContact.createFromJSON(local.toJSON());
		edited.birth_day = 2;
		again.add(edited);
		CalendarLoader.addContacts(RuntimeEnvironment.getApplication(), again, false);
		CalendarLoader.save(RuntimeEnvironment.getApplication());

		ArrayList<CalendarContact> reloaded = CalendarLoader.load(RuntimeEnvironment.getApplication());
		// Two contacts, not four: both second adds replaced their matches, and the newer name and
		// day won.
		assertEquals(2, reloaded.size());
		assertEquals("Ann B", reloaded.get(0).getName());
		// The merged friend keeps the id it was first given.
		assertEquals(first.get(0).getId(), reloaded.get(0).getId());
		assertEquals(6, reloaded.get(0).birth_day);
		assertEquals(local.getId(), reloaded.get(1).getId());
		assertEquals(2, reloaded.get(1).birth_day);
	}
}
