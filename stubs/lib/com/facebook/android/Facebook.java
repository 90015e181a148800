/*
 * Stand-in for the Facebook Android SDK's Facebook session (a sign-in service, not rebuilt).
 * authorize signs in at once with a token made from the app id and the time, valid for 60 days;
 * dialog("apprequests") answers a new request id and the recipients it was given.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	private static final long SESSION_LENGTH = 60L * 24 * 60 * 60 * 1000;
	private static long requestCounter = 0;

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(Error e);
	}

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Ignores permissions and shows no dialog; the SDK asks the user.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		long now = System.currentTimeMillis();
		accessToken = appId + "-" + now;
		accessExpires = now + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_LENGTH / 1000));
		listener.onComplete(values);
	}

	/**
	 * Does nothing; the SDK finishes single sign-on here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Only clears the session; the SDK also contacts the server.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	/**
	 * Always false without calling back; the SDK may refresh tokens.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener listener) {
		return false;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		synchronized (Facebook.class) {
			values.putString("request", String.valueOf(System.currentTimeMillis() * 1000 + (++requestCounter % 1000)));
		}
		String to = parameters.getString("to");
		if (to != null && to.length() > 0) {
			String[] ids = to.split(",");
			for (int i = 0; i < ids.length; i++) {
				values.putString("to[" + i + "]", ids[i].trim());
			}
		}
		listener.onComplete(values);
	}
}
