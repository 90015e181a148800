/*
 * Builds the settings tab and keeps its controls in step with the preferences held behind
 * MyCalendarActivity's static accessors. onCreateView inflates the layout. onActivityCreated then
 * reads each stored reminder value into its control before it attaches the listener, and wires the
 * editor, support and account buttons to the shared calendar activity. The static helpers find
 * views through an Activity, so other code can refresh the account buttons while this tab is open.
 * showAccountState picks which of those buttons show from the account id, the skip flag and the
 * confirmation state.
 */
package com.syrozo.mycalendarmobile;

import static com.syrozo.mycalendarmobile.MyCalendarActivity.translate;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * The "settings" tab: the birthday reminders, the profile and birthdays editors, support, and
 * the account buttons.
 */
public class SettingsActivity extends SherlockFragment {
	
	/**
	 * The "Create account" and "Log in" buttons, shown after account creation was skipped.
	 */
	public static void setAccountSkipButtonsShown(Activity activity, boolean shown) {
		setShown(activity, R.id.settings_create_account, shown);
		setShown(activity, R.id.settings_log_in, shown);
	}
	
	public static void setResendConfirmationShown(Activity activity, boolean shown) {
		setShown(activity, R.id.settings_resend_confirmation, shown);
	}
	
	/** Log out follows the account, the skip buttons show only without one. */
	public static void showAccountState(Activity activity) {
		// An account counts as present exactly when a mobile account id is stored.
		boolean hasAccount = MyCalendarActivity.getMobileAccountId() != null;
		setShown(activity, R.id.settings_logout, hasAccount);
		// The skip buttons need both no account and a recorded skip, so an account hides them even
		// while the skip flag stays set.
		setAccountSkipButtonsShown(activity, !hasAccount && MyCalendarActivity.isAccountCreationSkipped());
		setResendConfirmationShown(activity, MyCalendarActivity.isMobileAccountUnconfirmed());
	}
	
	protected static void setShown(Activity activity, int id, boolean shown) {
		// A view missing from the activity's current layout, for example while this tab is not
		// inflated, is skipped silently, so the helpers may be called at any time.
		View view = activity.findViewById(id);
		if (view != null)
			view.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_settings, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View root = getView();
		// Fetched once here and captured by every click handler below.
		final MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
		
		CheckBox enabled = (CheckBox) root.findViewById(R.id.reminders_enabled);
		// The box is checked before its listener is attached, so setting the start-up value
		// neither saves it again nor resets the alarms.
		enabled.setChecked(MyCalendarActivity.remindersEnabled());
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				MyCalendarActivity.setRemindersEnabled(checked);
				// The alarms are reset right after the flag changes, using whatever activity the
				// fragment is attached to at that moment.
				NotificationUpdater.BirthdayNotifications.setAlarms(getActivity());
			}
		});
		CheckBox dayOf = (CheckBox) root.findViewById(R.id.reminders_day_of);
		dayOf.setChecked(MyCalendarActivity.remindersDayOf());
		dayOf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Only the flag is stored; unlike the enabled box, this listener does not reset
				// the alarms.
				MyCalendarActivity.setRemindersDayOf(checked);
			}
		});
		Spinner daysBefore = (Spinner) root.findViewById(R.id.reminders_days_before);
		// The stored number of days doubles as the spinner position, so item n stands for n days.
		daysBefore.setSelection(MyCalendarActivity.remindersDaysBefore());
		daysBefore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A spinner also reports a selection after layout, not only when the user picks
				// one; comparing with the stored value keeps that report from rewriting the same
				// setting.
				if (position != MyCalendarActivity.remindersDaysBefore())
					MyCalendarActivity.setRemindersDaysBefore(position);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final Button time = (Button) root.findViewById(R.id.reminders_time);
		showTime(time);
		time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The reminder time is stored as seconds after midnight; for 30600 the picker
				// opens at 8:30, since 30600/3600 is 8 and 30600%3600/60 is 30.
				int seconds = MyCalendarActivity.remindersTimeOfDay();
				new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// The time goes back into seconds, so 8:30 stores 8*3600 + 30*60 = 30600,
						// and the label is then redrawn from the stored value.
						MyCalendarActivity.setRemindersTimeOfDay(hourOfDay * 3600 + minute * 60);
						showTime(time);
					}
				}, seconds / 3600, seconds % 3600 / 60, true).show();
			}
		});
		
		root.findViewById(R.id.settings_edit_birthdays).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.showEditBirthdays();
			}
		});
		root.findViewById(R.id.settings_edit_profile).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.showEditAccount();
			}
		});
		root.findViewById(R.id.settings_report_problem).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.reportProblem();
			}
		});
		root.findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyCalendarActivity.logout();
			}
		});
		root.findViewById(R.id.settings_create_account).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The skip is cleared before the login check starts, so that check finds account
				// creation pending again.
				MyCalendarActivity.resumeAccountCreation();
				calendar.startLoginCheck();
			}
		});
		root.findViewById(R.id.settings_log_in).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				calendar.promptLogin();
			}
		});
		root.findViewById(R.id.settings_resend_confirmation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request runs asynchronously, and each callback shows its alert on whichever
				// activity the fragment is attached to when the answer arrives.
				calendar.accountResendConfirmation(new AsyncHTTP.HttpListener() {
					public void onSuccess(String response) {
						calendar.showAlert(getActivity(), translate(R.string.resend_confirmation), translate(R.string.confirmation_sent));
					}
					public void onError() {
						calendar.showAlert(getActivity(), translate(R.string.error), translate(R.string.connect_to_internet));
					}
				});
			}
		});
		// Runs last, once every button has its listener, to set the account buttons' visibility
		// for the current state.
		showAccountState(getActivity());
	}
	
	protected static void showTime(Button time) {
		int seconds = MyCalendarActivity.remindersTimeOfDay();
		// Formats seconds after midnight as H:MM on a 24-hour clock; 30600 gives 8:30 and 3900
		// gives 1:05.
		time.setText(translate(R.string.reminder_time) + ": " + String.format("%d:%02d", seconds / 3600, seconds % 3600 / 60));
	}
}
