package com.syrozo.mycalendarmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reminder notifications.
 */
public class NotificationUpdater extends BroadcastReceiver {
	public static void setReminders(Context context) {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	public static class BirthdayNotifications extends BroadcastReceiver {
		public static void setAlarms(Context context) {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public static class PollingNotifications extends BroadcastReceiver {
		public static void setAlarms(Context context) {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
