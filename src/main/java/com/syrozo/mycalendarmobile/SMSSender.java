package com.syrozo.mycalendarmobile;

/**
 * The birthday request texts. messageFormat, when set, replaces R.string.sms_birthday_request;
 * its placeholder takes the sender's name.
 */
public class SMSSender {
	public static String messageFormat = null;
	
	/**
	 * The md5 of the number's digits, so the same number written differently gives one hash.
	 */
	public static String getPhoneHash(String number) {
		return MyCalendarActivity.md5(number.replaceAll("[^0-9]", ""));
	}
}
