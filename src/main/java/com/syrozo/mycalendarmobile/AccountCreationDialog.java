package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.app.Dialog;

/**
 * Account creation: step 0 the account, step 1 the anniversary.
 */
public class AccountCreationDialog extends Dialog {
	public static int getNextShowableStep(int step) {
		return 2;
	}
	
	public AccountCreationDialog(Activity owner, int step) {
		super(owner);
	}
}
