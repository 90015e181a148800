package com.syrozo.mycalendarmobile;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * The account screens.
 */
public class MyCalendarAccount {
	public static class EditProfileActivity extends SherlockFragmentActivity {
	}
}
