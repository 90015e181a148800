/* Stand-in for the GCM client library (a push service, not served): dispatches GCM intents. */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract String[] getSenderIds(Context context);
	protected abstract void onError(Context context, String errorId);
	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Errors go straight to onError; the library retries SERVICE_NOT_AVAILABLE with backoff
		// first.
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null)
				onRegistered(context, intent.getStringExtra("registration_id"));
			else if (intent.getStringExtra("unregistered") != null) {
				GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.KEY_ID).commit();
				onUnregistered(context, intent.getStringExtra("unregistered"));
			}
			else if (intent.getStringExtra("error") != null)
				onError(context, intent.getStringExtra("error"));
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			// Deleted-messages notices also land here; the library routes them to
			// onDeletedMessages.
			onMessage(context, intent);
		}
	}
}
