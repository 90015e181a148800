/*
 * Stand-in for the GCM client library (a push service, not served): registering makes an id from
 * the sender id and the package and hands it to <package>.GCMIntentService as the real service
 * would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	static final String KEY_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Never throws; the library throws on devices without GCM.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	/**
	 * Ignores app version changes, after which the library clears the id.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String id = senderIds[0] + ":" + context.getPackageName() + ":" + Long.toHexString(System.currentTimeMillis());
		prefs(context).edit().putString(KEY_ID, id).commit();
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", id);
		context.startService(intent);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
