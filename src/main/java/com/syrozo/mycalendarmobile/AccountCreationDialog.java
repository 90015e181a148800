/*
 * Shows a full-screen dialog that cannot be cancelled: first it makes the account, then it records
 * an anniversary and the spouse's name. The constructor picks the layout for the step it is given,
 * and each button reports a status to the calendar activity before it closes the dialog. When an
 * account is made, this dialog closes and calendar.promptCreateAccount(1) is called, so each step
 * is its own dialog instance. Every other way out, whether skip, save or skip again, dismisses the
 * dialog and then calls calendar.lockCheck().
 */
package com.syrozo.mycalendarmobile;

import static com.syrozo.mycalendarmobile.MyCalendarActivity.translate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account creation in two steps: 0 makes the account, 1 asks for the anniversary and the
 * spouse's name. Both end in the login check's lock check.
 */
public class AccountCreationDialog extends Dialog {
	
	/**
	 * Step 0 is showable while there is no account, step 1 while no anniversary is stored; 2
	 * means nothing is left to show.
	 */
	public static int getNextShowableStep(int step) {
		// The step argument skips earlier checks. For example, step 1 never looks at the account,
		// while step 0 with an account already made but no anniversary falls through and returns
		// 1.
		if (step <= 0 && MyCalendarActivity.getMobileAccountId() == null)
			return 0;
		if (step <= 1 && MyCalendarActivity.getOwnerAnniversary() == null)
			return 1;
		return 2;
	}
	
	protected final MyCalendarActivity calendar;
	
	public AccountCreationDialog(Activity owner, int step) {
		super(owner, R.style.MyCalendar_FullScreenDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The back key and outside touches cannot close the dialog, so the only ways out are the
		// button handlers below.
		setCancelable(false);
		setOwnerActivity(owner);
		// Taken from the static getter, not from owner; every handler dereferences it without a
		// null check.
		calendar = MyCalendarActivity.getMyCalendar();
		// Any step other than 0, 2 included, shows the anniversary layout.
		if (step == 0)
			createAccountStep();
		else
			anniversaryStep();
	}
	
	protected void createAccountStep() {
		setContentView(R.layout.dialog_create_account);
		calendar.updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_CREATEACCOUNTSHOWN);
		final EditText email = (EditText) findViewById(R.id.email);
		final EditText password = (EditText) findViewById(R.id.password);
		final CheckBox birthYearPrivate = (CheckBox) findViewById(R.id.birth_year_private);
		ArrayList<String> emails = MyCalendarActivity.getSelectableEmails();
		// Only the first selectable email is filled in; with none, the field keeps its layout
		// default.
		if (emails.size() > 0)
			email.setText(emails.get(0));
		birthYearPrivate.setChecked(MyCalendarActivity.isOwnerBirthYearPrivate());
		
		findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.openURL(MyCalendarActivity.getTermsOfServiceUrl());
			}
		});
		findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.openURL(MyCalendarActivity.getPrivacyPolicyUrl());
			}
		});
		findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = email.getText().toString().trim();
				// Only the email is trimmed, so an email of spaces is rejected, while a password
				// of spaces passes the length check.
				if (address.length() == 0 || password.getText().length() == 0) {
					calendar.showAlert(getOwnerActivity(), translate(R.string.error), translate(R.string.enter_email_password));
					return;
				}
				// Stored before the request, so the choice stays even if creation fails.
				MyCalendarActivity.setOwnerBirthYearPrivate(birthYearPrivate.isChecked());
				calendar.createAccount(address, password.getText().toString(), new AsyncHTTP.HttpListener() {
					public void onSuccess(String response) {
						String error = null;
						try {
							// An unparsable body leaves error null, and the outcome then rests
							// only on whether an account id is stored.
							error = new JSONObject(response).optString("error", null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (error != null || MyCalendarActivity.getMobileAccountId() == null) {
							// The server's error text is shown as is; with no error but no account
							// id, the connection hint is shown.
							calendar.showAlert(getOwnerActivity(), translate(R.string.error), error != null ? error : translate(R.string.connect_to_internet));
						} else {
							// This dialog is dismissed before step 1 is reported and prompted, so
							// the two steps never share an instance.
							dismiss();
							calendar.updateAccountStep(1, null);
							calendar.promptCreateAccount(1);
						}
					}
					public void onError() {
						calendar.showAlert(getOwnerActivity(), translate(R.string.connection_error), translate(R.string.connect_to_internet));
					}
				});
			}
		});
		findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_CREATEACCOUNTSKIPPED);
				MyCalendarActivity.skipAccountCreation();
				dismiss();
				calendar.lockCheck();
			}
		});
	}
	
	protected void anniversaryStep() {
		setContentView(R.layout.dialog_anniversary);
		calendar.updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_CREATEANNIVERSARYSHOWN);
		final DatePicker date = (DatePicker) findViewById(R.id.date);
		final EditText first = (EditText) findViewById(R.id.spouse_first_name);
		final EditText last = (EditText) findViewById(R.id.spouse_last_name);
		
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// DatePicker.getMonth is zero-based (January is 0), and it is passed on unchanged.
				MyCalendarActivity.setOwnerAnniversary(date.getYear(), date.getMonth(), date.getDayOfMonth());
				MyCalendarActivity.setOwnerSpouseName(first.getText().toString().trim(), last.getText().toString().trim());
				// The values are read back from the stored owner fields, so the trimmed names are
				// sent along with step 2.
				calendar.updateAccountAnniversary(MyCalendarActivity.getOwnerAnniversary(), MyCalendarActivity.getOwnerSpouseFirstName(), MyCalendarActivity.getOwnerSpouseLastName(), 2, null);
				finish();
			}
		});
		findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.updateAccountStep(2, null);
				finish();
			}
		});
	}
	
	/**
	 * Save and skip both end here, so FINISHED is recorded even when the anniversary was skipped.
	 */
	protected void finish() {
		calendar.updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_CREATEANNIVERSARYFINISHED);
		dismiss();
		calendar.lockCheck();
	}
}
