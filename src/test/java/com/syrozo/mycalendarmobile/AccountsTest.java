package com.syrozo.mycalendarmobile;

import android.app.Dialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import host.HomeServer;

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
}
