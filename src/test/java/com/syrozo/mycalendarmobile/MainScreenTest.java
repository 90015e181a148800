/*
 * Launches the app and checks the action bar: five tabs tagged in order, a custom title view with
 * text, and a tab label whose text colour changes when it is selected.
 */
package com.syrozo.mycalendarmobile;

import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends Harness {
	@Test
	public void mainScreenHasTheFiveTabsAndTheTitleBar() throws Exception {
		launch();
		ActionBar bar = activity.getSupportActionBar();
		String[] tags = { "calendar", "upcoming", "import", "alerts", "settings" };
		assertEquals(tags.length, bar.getTabCount());
		for (int i = 0; i < tags.length; i++)
			assertEquals(tags[i], bar.getTabAt(i).getTag());
		assertTrue(activity.hasCustomActionBarView());
		assertTrue(((TextView) activity.findViewById(android.R.id.title)).getText().length() > 0);
		TabView current = activity.mTabsAdapter.getTabViewByTag("upcoming");
		int other = current.getCurrentTextColor();
		current.setSelected(true);
		assertTrue(other != current.getCurrentTextColor());
	}
}
