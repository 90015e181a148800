package com.syrozo.mycalendarmobile;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The "settings" tab.
 */
public class SettingsActivity extends SherlockFragment {
	public static void setAccountSkipButtonsShown(Activity activity, boolean shown) {
	}
	
	public static void setResendConfirmationShown(Activity activity, boolean shown) {
	}
}
