package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.app.Dialog;

/**
 * Logging in to an account.
 */
public class LoginDialog extends Dialog {
	public static class IdentifierDialog extends Dialog {
		public IdentifierDialog(Activity owner) {
			super(owner);
		}
	}
	
	public LoginDialog(Activity owner, boolean identificationStep) {
		super(owner);
	}
}
