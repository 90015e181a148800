/*
 * Groups the account screens. EditProfileActivity fills its form from MyCalendarActivity's stored
 * values: gender, birthday label, birth year privacy, anniversary and spouse name. The birthday is
 * edited through promptOwnerBirthday, and this screen only refreshes its label. The other fields
 * are written back together on save and then sent with syncAccountProfile. The activity registers
 * itself as the displayed activity while resumed.
 */
package com.syrozo.mycalendarmobile;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The account screens.
 */
public class MyCalendarAccount {
	
	/**
	 * The owner's profile: gender, birthday, birth year privacy, anniversary and spouse name.
	 * Save stores them and sends them to the account.
	 */
	public static class EditProfileActivity extends SherlockFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_edit_profile);
			MyCalendarActivity.setBackupContext(getBaseContext());
			getSupportActionBar().setTitle(R.string.edit_profile);
			
			final RadioGroup gender = (RadioGroup) findViewById(R.id.gender);
			// A stored gender that matches neither constant leaves both radio buttons unchecked.
			if (MyCalendarActivity.GENDER_FEMALE.equals(MyCalendarActivity.getOwnerGender()))
				gender.check(R.id.female);
			else if (MyCalendarActivity.GENDER_MALE.equals(MyCalendarActivity.getOwnerGender()))
				gender.check(R.id.male);
			
			final Button birthday = (Button) findViewById(R.id.birthday);
			showBirthday(birthday);
			birthday.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The button only re-reads the stored birth date once the prompt reports a
					// date; this screen doesn't store the picked values itself.
					MyCalendarActivity.getMyCalendar().promptOwnerBirthday(false, new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							showBirthday(birthday);
						}
					}, null);
				}
			});
			
			final CheckBox birthYearPrivate = (CheckBox) findViewById(R.id.birth_year_private);
			birthYearPrivate.setChecked(MyCalendarActivity.isOwnerBirthYearPrivate());
			final DatePicker anniversary = (DatePicker) findViewById(R.id.date);
			Date stored = MyCalendarActivity.getOwnerAnniversary();
			// With no stored anniversary the picker opens on today, which is why anniversarySet
			// starts false.
			Calendar c = Calendar.getInstance();
			if (stored != null)
				c.setTime(stored);
			// An untouched picker holds no anniversary: only a stored or changed date is saved.
			final boolean[] anniversarySet = { stored != null };
			anniversary.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					anniversarySet[0] = true;
				}
			});
			final EditText first = (EditText) findViewById(R.id.spouse_first_name);
			final EditText last = (EditText) findViewById(R.id.spouse_last_name);
			first.setText(MyCalendarActivity.getOwnerSpouseFirstName());
			last.setText(MyCalendarActivity.getOwnerSpouseLastName());
			
			findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// getCheckedRadioButtonId returns -1 when nothing is checked, so an untouched
					// gender isn't overwritten. Any checked button other than female saves male.
					if (gender.getCheckedRadioButtonId() != -1)
						MyCalendarActivity.setOwnerGender(gender.getCheckedRadioButtonId() == R.id.female ? MyCalendarActivity.GENDER_FEMALE : MyCalendarActivity.GENDER_MALE);
					MyCalendarActivity.setOwnerBirthYearPrivate(birthYearPrivate.isChecked());
					if (anniversarySet[0])
						MyCalendarActivity.setOwnerAnniversary(anniversary.getYear(), anniversary.getMonth(), anniversary.getDayOfMonth());
					// Spouse names are trimmed and always saved, so emptying the fields saves
					// empty names.
					MyCalendarActivity.setOwnerSpouseName(first.getText().toString().trim(), last.getText().toString().trim());
					// Called only after every field above has been stored.
					MyCalendarActivity.getMyCalendar().syncAccountProfile(null, null);
					finish();
				}
			});
		}
		
		protected void showBirthday(Button birthday) {
			Date date = MyCalendarActivity.getOwnerBirthDate();
			// Shows "-" when no birth date is stored, otherwise the date in the default locale's
			// format.
			birthday.setText(MyCalendarActivity.translate(R.string.birthday) + ": " + (date == null ? "-" : DateFormat.getDateInstance().format(date)));
		}
		
		@Override
		public void onResume() {
			super.onResume();
			MyCalendarActivity.setDisplayedActivity(this);
		}
		
		@Override
		public void onPause() {
			super.onPause();
			MyCalendarActivity.stopDisplayedActivity(this);
		}
	}
}
