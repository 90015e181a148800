/*
 * Handles push messages and registration changes. Each callback first gives its context to
 * MyCalendarActivity before using its static state. A message with a type and some text becomes a
 * notification, and its intent is stored as nextIntent with the notification id. Registration ids
 * are saved or cleared and then reported through updateGCMRegistrationId.
 */
package com.syrozo.mycalendarmobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		super();
	}

	@Override
	protected String[] getSenderIds(Context context) {
		MyCalendarActivity.setBackupContext(context);
		return new String[] { MyCalendarActivity.getConfig().GCMSenderId() };
	}

	@Override
	protected void onError(Context context, String error) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		MyCalendarActivity.setBackupContext(context);
		if (extras != null) {
			// Messages without a type are ignored entirely.
			String msg = extras.getString("type");
			if (msg != null) {
				// The notification text comes from notificationText, then title, then content, in
				// that order.
				String notificationText = extras.getString("notificationText");
				if (notificationText == null) {
					notificationText = extras.getString("title");
					if (notificationText == null) {
						notificationText = extras.getString("content");
					}
				}
				
				if (notificationText != null) {
					// The id combines the class name with the message type, so all pushes of one
					// type share the same pushId.
					String pushId = MyCalendarActivity.class.toString() + "_" + msg;
					extras.putString(MyCalendarActivity.INTENT_LAUNCH_TYPE, MyCalendarActivity.INTENT_LAUNCH_GCM);
					intent.putExtra(MyCalendarActivity.INTENT_LAUNCH_TYPE, MyCalendarActivity.INTENT_LAUNCH_GCM);
					int notification_id = MyCalendarActivity.quickNotification(context, notificationText, pushId, extras);
					intent.putExtra("notificationId", notification_id);
					MyCalendarActivity.nextIntent = intent;
				}
				
				// The eb type starts an email birthday check even when no notification was shown.
				if (msg.equals("eb")) {
					Alert.checkEmailBirthdays(true);
				}
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		MyCalendarActivity.setBackupContext(context);
		MyCalendarActivity.setGCMRegistrationId(regId);
		MyCalendarActivity.updateGCMRegistrationId();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		MyCalendarActivity.setBackupContext(context);
		String currentId = MyCalendarActivity.getGCMRegistrationId();
		// The stored id is cleared only if it matches the one being removed; the removed id is
		// reported either way.
		if (currentId != null && currentId.equals(regId)) {
			MyCalendarActivity.setGCMRegistrationId(null);
		}
		MyCalendarActivity.updateGCMRegistrationId(regId);
	}
}
