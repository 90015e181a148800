package com.syrozo.mycalendarmobile;

/**
 * Birthdays that friends sent in answer to requests.
 */
public class Alert {
	private static boolean initialized = false;
	
	public static boolean init() {
		if (initialized)
			return false;
		initialized = true;
		updateTab();
		checkEmailBirthdays();
		return true;
	}
	
	public static void updateTab() {
	}
	
	public static void reCheck() {
		checkEmailBirthdays();
	}
	
	public static void checkEmailBirthdays() {
		checkEmailBirthdays(false);
	}
	
	public static void checkEmailBirthdays(boolean notify) {
	}
}
