package com.syrozo.mycalendarmobile;

import android.app.Dialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import host.HomeServer;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountsTest extends Harness {
	protected Dialog click(Class<?> expected, int id) throws Exception {
		Dialog d = shownDialog();
		assertTrue("showing " + d, expected.isInstance(d));
		d.findViewById(id).performClick();
		settle();
		return d;
	}

	protected void type(int id, String text) {
		((EditText) shownDialog().findViewById(id)).setText(text);
	}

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
		type(R.id.email, "");
		click(AccountCreationDialog.class, R.id.create);
		assertEquals(activity.getString(R.string.enter_email_password), message(shownAlert()));
		shownAlert().dismiss();
		type(R.id.email, "new@example.com");
		type(R.id.password, "secret");
		click(AccountCreationDialog.class, R.id.create);
		type(R.id.spouse_first_name, "Chris");
		click(AccountCreationDialog.class, R.id.save);

		assertNull(activity.splashScreenDialog);
		assertFalse(MyCalendarActivity.isLocked());
		assertEquals(2, server.account("new@example.com").getInt("step"));
		assertTrue(server.account("new@example.com").getJSONObject("profile").has("anniversary"));
		assertEquals("Chris", server.account("new@example.com").getJSONObject("profile").getString("spouse_first_name"));
		assertTrue(statuses().containsAll(java.util.Arrays.asList("6", "8", "9")));
	}

	@Test
	public void checklistWithInviterSendsFacebookRequestsInBatchesOfFifty() throws Exception {
		JSONArray friends = new JSONArray();
		for (int i = 0; i < 60; i++)
			friends.put(new JSONObject().put("id", String.valueOf(1000 + i)).put("name", "Friend " + i));
		File graph = File.createTempFile("graph", ".json");
		FileWriter w = new FileWriter(graph);
		w.write(new JSONObject().put("me/friends", new JSONObject().put("data", friends)).toString());
		w.close();
		System.setProperty("facebook.graph", graph.getPath());
		server.data.getJSONObject("config").put("checklist_inviter", true);
		try {
			launch();
			click(LoginDialog.IdentifierDialog.class, R.id.new_user);
			Dialog checklist = click(CheckListFlowDialog.class, R.id.import_from_facebook);
			assertTrue(waitFor(() -> shownDialog() instanceof FacebookInviterDialog));
			FacebookInviterDialog inviter = (FacebookInviterDialog) shownDialog();
			assertTrue(waitFor(() -> inviter.fragment.getListView().getCount() == 61));
			assertTrue(((android.widget.CheckBox) checklist.findViewById(R.id.import_from_facebook)).isChecked());
			click(FacebookInviterDialog.class, R.id.sendButton);
			assertEquals(2, server.requests("fbreq_sent").size());
			assertEquals(10, new JSONArray(server.requests("fbreq_sent").get(1).params.get("req_ids")).length());
			assertFalse(inviter.isShowing());
			assertTrue(MyCalendarActivity.isFacebookStepCompleted());
			assertTrue(statuses().contains("5"));
		} finally {
			System.clearProperty("facebook.graph");
			graph.delete();
		}
	}
}
