/*
 * Builds and sends the birthday request text: getMessage fills the format, taken from
 * messageFormat when set or else from the translated resource, with the owner's name. send hands
 * that text to the platform's default SMS manager. getPhoneHash cuts a number down to its digits
 * before hashing it.
 */
package com.syrozo.mycalendarmobile;

import android.telephony.SmsManager;

/**
 * The birthday request texts. messageFormat, when set, replaces R.string.sms_birthday_request;
 * its placeholder takes the sender's name.
 */
public class SMSSender {
	/**
	 * Static and shared by every caller; null means the resource text is used.
	 */
	public static String messageFormat = null;
	
	/**
	 * The md5 of the number's digits, so the same number written differently gives one hash.
	 */
	public static String getPhoneHash(String number) {
		// Example: "12-34" and "1234" both hash the digits "1234", so either form finds the same
		// entry.
		return MyCalendarActivity.md5(number.replaceAll("[^0-9]", ""));
	}
	
	/**
	 * The request text, filled with the owner's name, or "your friend" when it is unknown.
	 */
	public static String getMessage() {
		String format = messageFormat != null ? messageFormat : MyCalendarActivity.translate(R.string.sms_birthday_request);
		String name = MyCalendarActivity.getOwnerName();
		return String.format(format, name != null ? name : MyCalendarActivity.translate(R.string.your_friend));
	}
	
	/**
	 * Texts the request to one number; false when the phone could not send it.
	 */
	public static boolean send(String number) {
		try {
			SmsManager.getDefault().sendTextMessage(number, null, getMessage(), null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
