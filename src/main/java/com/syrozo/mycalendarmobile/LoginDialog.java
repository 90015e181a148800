/*
 * Holds the two full-screen login-check dialogs, neither of which can be cancelled.
 * IdentifierDialog asks an unidentified user to choose. Its new-user button restarts the check
 * through startLoginCheck(true), and its account button opens a LoginDialog in the identification
 * step. LoginDialog sends the email and password through attemptLogin. It also offers a password
 * reminder and a switch to AccountCreationDialog.
 */
package com.syrozo.mycalendarmobile;

import static com.syrozo.mycalendarmobile.MyCalendarActivity.translate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * Logging in to an account. In the identification step a successful login restarts the login
 * check; otherwise it ends it.
 */
public class LoginDialog extends Dialog {
	
	/**
	 * Asks a user the app can't identify whether they are new or have an account.
	 */
	public static class IdentifierDialog extends Dialog {
		public IdentifierDialog(final Activity owner) {
			super(owner, R.style.MyCalendar_FullScreenDialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setCancelable(false);
			setOwnerActivity(owner);
			setContentView(R.layout.dialog_identifier);
			findViewById(R.id.new_user).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					MyCalendarActivity.getMyCalendar().startLoginCheck(true);
				}
			});
			findViewById(R.id.have_account).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					new LoginDialog(owner, true).show();
				}
			});
		}
	}
	
	/**
	 * identificationStep only decides which login-check call follows a successful login.
	 */
	public LoginDialog(final Activity owner, final boolean identificationStep) {
		super(owner, R.style.MyCalendar_FullScreenDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setOwnerActivity(owner);
		setContentView(R.layout.dialog_login);
		final EditText email = (EditText) findViewById(R.id.email);
		final EditText password = (EditText) findViewById(R.id.password);
		
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
				// The email is trimmed, but the password is sent as typed.
				calendar.attemptLogin(email.getText().toString().trim(), password.getText().toString(), new AsyncHTTP.HttpListener() {
					public void onSuccess(String response) {
						// A successful response that still leaves the app locked counts as a
						// failed login: the dialog stays open and shows an alert.
						if (!MyCalendarActivity.isLocked()) {
							dismiss();
							if (identificationStep)
								calendar.startLoginCheck();
							else
								calendar.endLoginCheck();
						} else {
							calendar.showAlert(owner, translate(R.string.error), translate(R.string.login_failed));
						}
					}
					// On a network failure the dialog stays open, so the user can retry.
					public void onError() {
						calendar.showAlert(owner, translate(R.string.connection_error), translate(R.string.connect_to_internet));
					}
				});
			}
		});
		findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
				// The reminder request uses only the email field, and the dialog stays open after
				// either alert.
				calendar.accountForgotPassword(email.getText().toString().trim(), new AsyncHTTP.HttpListener() {
					public void onSuccess(String response) {
						calendar.showAlert(owner, translate(R.string.forgot_password), translate(R.string.password_sent));
					}
					public void onError() {
						calendar.showAlert(owner, translate(R.string.connection_error), translate(R.string.connect_to_internet));
					}
				});
			}
		});
		findViewById(R.id.create_account).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This dialog is dismissed and the flow continues in AccountCreationDialog.
				dismiss();
				// A new account identifies the user, as a login does.
				MyCalendarActivity.setUserIdentified(true);
				MyCalendarActivity.resumeAccountCreation();
				new AccountCreationDialog(owner, 0).show();
			}
		});
	}
}
