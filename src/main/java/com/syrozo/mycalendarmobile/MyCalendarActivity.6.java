package com.syrozo.mycalendarmobile;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarActivity extends SherlockFragmentActivity {
	private static String lastSource = null;
	private static JSONArray dialogs = null;
	private static HashMap<String, JSONObject> dialogsShown = null;
	protected HashSet<Dialog> showingDialogs = new HashSet<Dialog>();

	protected boolean resumed = false;
	protected boolean inLoginCheck = false;

	public static void serverRequest(String url, HashMap<String, String> params, AsyncHTTP.HttpListener listener, HashMap<String, String> headers) {
		HttpPost httppost = new HttpPost(url);
		// A null params map sends an empty form body.
		HashMap<String, String> map = params == null ? new HashMap<String, String>() : params;
		try {
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			if (headers != null) {
				it = headers.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					httppost.addHeader(entry.getKey(), entry.getValue());
					nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
			new AsyncHTTP().execute(new AsyncHTTP.HttpRequestAndListener[] { new AsyncHTTP.HttpRequestAndListener(httppost, listener) });
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError();
			}
		}
	}

	public static HashMap<String, String> addServerParams(HashMap<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		// Marks requests made while no activity is resumed.
		if (getMyCalendar() == null || !getMyCalendar().resumed) {
			params.put("background", "1");
		}
		String mid = getMobileUserId();
		if (mid != null) {
			params.put("id", mid);
		}
		String accountId = getMobileAccountId();
		if (accountId != null) {
			params.put("account", accountId);
		}
		String gcmId = getGCMRegistrationId();
		if (gcmId != null) {
			params.put("gcm", gcmId);
		}
		Date birthDate = getOwnerBirthDate();
		if (birthDate != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(birthDate);
			// Calendar.MONTH is zero-based, so 5 March 1990 becomes "3/5/1990".
			int birth_month = calendar.get(Calendar.MONTH) + 1;
			int birth_day = calendar.get(Calendar.DAY_OF_MONTH);
			int birth_year = calendar.get(Calendar.YEAR);
			params.put("birthday", birth_month + "/" + birth_day + "/" + birth_year);
		}
		String gender = getOwnerGender();
		if (gender != null) {
			params.put("gender", gender);
		}
		if (lastSource != null) {
			params.put("last_source", lastSource);
		}
		if (getFacebook(getFBSavedAppId()).isSessionValid()) {
			params.put("access_token", getFacebook(getFBSavedAppId()).getAccessToken());
			// Remaining token lifetime in milliseconds relative to now. It is negative if the
			// expiry has passed.
			params.put("expires_in", Long.valueOf(getFacebook(getFBSavedAppId()).getAccessExpires() - new Date().getTime()).toString());
			JSONObject fbme = getFBMe();
			if (fbme != null) {
				params.put("fb_me", fbme.toString());
			}
		}
		String device_version = Build.VERSION.RELEASE;
		if (device_version != null) {
			params.put("device_version", device_version);
		}
		params.put("device_name", "Android");
		String device_lang = Locale.getDefault().getLanguage();
		if (device_lang != null) {
			params.put("device_lang", device_lang);
		}
		String version = getAppVersion();
		if (version != null) {
			params.put("v", version);
		}
		if (isFree()) {
			params.put("free", "1");
		}
		String phoneNumber = getOwnerPhoneNumber();
		if (phoneNumber != null) {
			params.put("phone_hash", SMSSender.getPhoneHash(phoneNumber));
			params.put("phone_number", phoneNumber);
		}
		String email = getOwnerEmail();
		if (email != null) {
			params.put("email", email);
			String emailType = getOwnerEmailType();
			if (emailType != null) {
				params.put("email_type", emailType);
			}
		}
		String name = getOwnerName();
		if (name != null) {
			params.put("name", name);
		}
		// the signature is computed over every other parameter
		if (params.containsKey("s")) {
			params.remove("s");
		}
		// This must be the last put, because any parameter added after it is not covered by the
		// signature.
		params.put("s", generateSignature(params));
		return params;
	}

	public static String generateSignature(HashMap<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		ArrayList<String> keys = new ArrayList<String>();
		keys.addAll(params.keySet());
		Collections.sort(keys);
		String raw = "";
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
			// Keys are sorted with String's natural, case-sensitive order, so uppercase sorts
			// before lowercase. {b=2, a=1} gives "a=1...b=2...", and a null value becomes the text
			// "null".
			raw += key + "=" + value + "...";
		}
		// first four hex digits of the md5, as a decimal number
		String converted = String.valueOf(Integer.parseInt(md5(raw).substring(0, 4), 16));
		return converted;
	}

	public static String httpBuildQuery(HashMap<String, String> params) {
		String query = "";
		// Pairs come out in HashMap iteration order, which is not stable.
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (query.length() > 0) {
				query += "&";
			}
			String charsetName = "UTF-8";
			try {
				query += URLEncoder.encode(entry.getKey(), charsetName) + "=" + URLEncoder.encode(entry.getValue(), charsetName);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return query;
	}

	public static String md5(String string) {
		byte[] hash = null;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		if (hash != null) {
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Pads each byte to two hex digits so the result is always 32 characters, e.g.
				// 0x0a becomes "0a".
				if ((b & 0xff) < 16) {
					hex.append("0");
				}
				hex.append(Integer.toHexString(b & 0xff));
			}
			return hex.toString();
		}
		// An empty string means the digest could not be computed.
		return "";
	}

	/**
	 * 0 means the dialog has never been shown.
	 */
	public static long getDialogLastShown(String dialog_id) {
		long lastShown = 0L;
		HashMap<String, JSONObject> stats = getDialogStats();
		if (stats.containsKey(dialog_id)) {
			JSONObject info = stats.get(dialog_id);
			if (info != null) {
				lastShown = info.optLong("last_shown", 0L);
			}
		}
		return lastShown;
	}

	public static void setDialogLastShown(String dialog_id) {
		setDialogLastShown(dialog_id, new Date().getTime());
	}

	public static void setDialogLastShown(String dialog_id, long time) {
		HashMap<String, JSONObject> stats = getDialogStats();
		if (stats != null) {
			JSONObject info = stats.get(dialog_id);
			if (info == null) {
				info = new JSONObject();
			}
			try {
				info.putOpt("last_shown", time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			stats.put(dialog_id, info);
			// The whole map is rewritten on each update, not just the changed entry.
			JSONObject json = new JSONObject();
			Iterator<String> keys = stats.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject value = stats.get(key);
				try {
					json.putOpt(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				FileOutputStream fos = getContext().openFileOutput("dialogsShown", Context.MODE_PRIVATE);
				fos.write(json.toString().getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		File f = getContext().getFileStreamPath("dialogsShown");
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Loaded from the "dialogsShown" file only once per process. Entries whose value is not a JSON
	 * object are skipped, and a parse error keeps whatever was read before it.
	 */
	public static HashMap<String, JSONObject> getDialogStats() {
		if (dialogsShown == null) {
			dialogsShown = new HashMap<String, JSONObject>();
			String data = getFileContents(getContext(), "dialogsShown");
			if (data != null) {
				try {
					JSONObject json = new JSONObject(data);
					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject value = json.optJSONObject(key);
						if (value != null) {
							dialogsShown.put(key, value);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return dialogsShown;
	}

	public boolean checkDialogs() {
		return checkDialogs(null);
	}

	public boolean checkDialogs(ArrayList<String> dialog_ids) {
		Log.i("dialogs", "checking dialogs");
		JSONArray dialogs = getDialogs();
		for (int i = 0; i < dialogs.length(); i++) {
			JSONObject dialogInfo = dialogs.optJSONObject(i);
			if (dialogInfo != null) {
				long repeatInterval = dialogInfo.optLong("repeat_interval", 0L);
				JSONObject dialog = dialogInfo.optJSONObject("dialog");
				if (dialog != null) {
					final String dialog_id = dialog.optString("id", null);
					if (dialog_id != null && (dialog_ids == null || dialog_ids.contains(dialog_id))) {
						long lastShown = getDialogLastShown(dialog_id);
						// repeat_interval is in seconds
						if (lastShown == 0L || (repeatInterval > 0L && (new Date().getTime() - lastShown) / 1000L > repeatInterval)) {
							// Returns true for a due dialog even when another dialog is open and
							// nothing is shown. At most one dialog is handled per call.
							if (showingDialogs.size() == 0) {
								handleDialog(dialog, new Runnable() {
									@Override
									public void run() {
										// The show time is recorded only through onShown, so a
										// failed content fetch leaves the dialog due.
										MyCalendarActivity.setDialogLastShown(dialog_id);
									}
								});
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static void setDialogs(JSONArray dialogs) {
		// Ids known before the overwrite are collected first so newly added dialogs can be
		// detected below.
		HashSet<String> dialog_ids = new HashSet<String>();
		JSONArray oldDialogs = getDialogs();
		for (int i = 0; i < oldDialogs.length(); i++) {
			JSONObject dialog = oldDialogs.optJSONObject(i);
			if (dialog != null) {
				String dialog_id = dialog.optString("id", null);
				if (dialog_id != null) {
					dialog_ids.add(dialog_id);
				}
			}
		}
		if (dialogs != null) {
			try {
				FileOutputStream fos = getContext().openFileOutput("dialogs", Context.MODE_PRIVATE);
				fos.write(dialogs.toString().getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File f = getContext().getFileStreamPath("dialogs");
			if (f.exists()) {
				f.delete();
			}
		}
		MyCalendarActivity.dialogs = dialogs;
		// show dialogs that were not known before
		if (dialogs != null && getMyCalendar() != null && getMyCalendar().resumed && !getMyCalendar().inLoginCheck) {
			ArrayList<String> newDialogs = new ArrayList<String>();
			for (int i = 0; i < dialogs.length(); i++) {
				JSONObject dialog = dialogs.optJSONObject(i);
				if (dialog != null) {
					String dialog_id = dialog.optString("id", null);
					if (dialog_id != null && !dialog_ids.contains(dialog_id)) {
						newDialogs.add(dialog_id);
					}
				}
			}
			if (newDialogs.size() > 0) {
				getMyCalendar().checkDialogs(newDialogs);
			}
		}
	}

	/**
	 * Never returns null. A missing or unparsable file is cached as an empty array and is not read
	 * again.
	 */
	public static JSONArray getDialogs() {
		if (dialogs == null) {
			String dialogsData = getFileContents(getContext(), "dialogs");
			if (dialogsData != null) {
				try {
					dialogs = new JSONArray(dialogsData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (dialogs == null) {
				dialogs = new JSONArray();
			}
		}
		return dialogs;
	}

	/**
	 * Copies the bundle's extras into JSON so bundle-delivered dialogs take the same path as
	 * server ones.
	 */
	public void handleDialog(Bundle dialog) {
		JSONObject json = new JSONObject();
		Iterator<String> keys = dialog.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				json.putOpt(key, dialog.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		handleDialog(json);
	}

	public void handleDialog(JSONObject dialog) {
		handleDialog(dialog, null);
	}

	public void handleDialog(JSONObject dialog, Runnable onShown) {
		handleDialog(dialog, onShown, null);
	}

	public void handleDialog(final JSONObject dialog, final Runnable onShown, final Runnable onError) {
		String content_id = dialog.optString("content_id", null);
		if (content_id != null) {
			// the dialog content has to be fetched from the server first
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("content_id", content_id);
			// The fetched dialog goes through this same method, so a response carrying another
			// content_id triggers another fetch.
			homeRequest("dialog", params, new AsyncHTTP.HttpListener() {
				@Override
				public void onSuccess(String response) {
					JSONObject json = null;
					JSONObject newDialog = null;
					try {
						json = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (json != null) {
						newDialog = json.optJSONObject("dialog");
					}
					if (newDialog != null) {
						MyCalendarActivity.this.handleDialog(newDialog, onShown, onError);
					} else if (onError != null) {
						onError.run();
					}
				}

				@Override
				public void onError() {
					if (onError != null) {
						onError.run();
					}
				}
			});
		} else {
			final String type = dialog.optString("type", null);
			String title = dialog.optString("title", null);
			String content = dialog.optString("content", null);
			String okayText = dialog.optString("okay", null);
			String cancelText = dialog.optString("cancel", null);
			boolean useCloseButton = dialog.optBoolean("closeButton", false);
			int notificationId = dialog.optInt("notificationId", 0);
			// A positive notificationId cancels the notification this dialog came from.
			if (notificationId > 0) {
				NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationId);
			}
			showAlert(null, title, content, !useCloseButton, new Runnable() {
				@Override
				public void run() {
					if (type != null) {
						if (type.equals("fb_inviter")) {
							MyCalendarActivity.this.importFacebook(MyCalendarActivity.this);
						} else if (type.equals("email_inviter")) {
							MyCalendarActivity.this.importEmails(MyCalendarActivity.this);
						} else if (type.equals("play_store")) {
							String packageName = dialog.optString("package", null);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("market://details?id=" + packageName));
							// The market: URI is used only when some activity can handle it.
							if (MyCalendarActivity.this.getPackageManager().resolveActivity(intent, 0) != null) {
								MyCalendarActivity.this.getBaseContext().startActivity(intent);
							} else {
								// no store app, fall back to the browser
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
								browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MyCalendarActivity.this.getBaseContext().startActivity(browserIntent);
							}
						} else if (type.equals("web_link")) {
							String url = dialog.optString("url");
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							MyCalendarActivity.this.getBaseContext().startActivity(browserIntent);
						} else if (type.equals("dialog")) {
							JSONObject newDialog = dialog.optJSONObject("dialog");
							if (newDialog != null) {
								MyCalendarActivity.this.handleDialog(newDialog);
							}
						}
					}
				}
			}, null, okayText, cancelText, false, useCloseButton);
			// onShown runs as soon as the alert is requested, not when the user answers it.
			if (onShown != null) {
				onShown.run();
			}
		}
	}

	public void startLoginCheck() {
		startLoginCheck(false);
	}

	public void startLoginCheck(final boolean forceMidRetrieval) {
		boolean isIdentified = false;
		setSplashShown(true);
		// Raised before any network call so setDialogs holds back newly arrived dialogs during the
		// check.
		inLoginCheck = true;
		checkAds();
		if (isUserIdentified()) {
			checkLaunchSteps();
		} else {
			setUserIdentified(false);
			// The user counts as identified when this is forced, or when a Google account exists
			// and identification was not switched off.
			if (forceMidRetrieval || (!isUserForceUnidentified() && getOwnerEmails("com.google").size() > 0)) {
				isIdentified = true;
			}
			final Runnable nextStep = new Runnable() {
				@Override
				public void run() {
					if (MyCalendarActivity.isUserIdentified()) {
						MyCalendarActivity.this.checkLaunchSteps();
					} else {
						MyCalendarActivity.this.promptLogin(true);
					}
				}
			};
			if (getMobileUserId() == null) {
				final boolean identified = isIdentified;
				getMobileUserDetails(new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String response) {
						MyCalendarActivity.setUserIdentified(identified);
						// The HTTP callback may not be on the UI thread, so the next step is
						// posted there.
						MyCalendarActivity.this.runOnUiThread(nextStep);
					}

					@Override
					public void onError() {
						MyCalendarActivity.this.showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet), false, new Runnable() {
							@Override
							public void run() {
								// Retrying repeats the whole check with the same forceMidRetrieval
								// flag.
								MyCalendarActivity.this.startLoginCheck(forceMidRetrieval);
							}
						}, null, MyCalendarActivity.translate(R.string.try_again));
					}
				});
			} else {
				setUserIdentified(isIdentified);
				nextStep.run();
			}
		}
	}

	protected void checkLaunchSteps() {
		boolean emailFirst = getConfig().emailInviterFirst();
		if (emailFirst) {
			checkEmailFlow();
		} else {
			checkFBFlow();
		}
	}

	protected void checkFBFlow() {
		boolean importFB;
		if (isFacebookStepCompleted()) {
			importFB = false;
		} else {
			importFB = true;
		}
		boolean emailFirst = getConfig().emailInviterFirst();
		if (importFB && (getConfig().fbAuth() || getConfig().fbRequests())) {
			if (emailFirst) {
				if (hasFBSession()) {
					importFacebook(this, new Runnable() {
						@Override
						public void run() {
							if (MyCalendarActivity.getConfig().emailInviterFirst()) {
								MyCalendarActivity.this.checkAccount();
							} else {
								MyCalendarActivity.this.checkEmailFlow();
							}
						}
					});
				} else {
					// Marking the step completed keeps a skipped Facebook step from being offered
					// again.
					if (importFB) {
						setFacebookStepCompleted(true);
					}
					checkAccount();
				}
			} else {
				// Email flow is not started here. It is left to the Facebook prompt.
				promptFBImport();
			}
		} else {
			if (importFB) {
				setFacebookStepCompleted(true);
			}
			// When email comes first, the email flow has already run, so the account check
			// follows. Otherwise the email flow comes next.
			if (emailFirst) {
				checkAccount();
			} else {
				checkEmailFlow();
			}
		}
	}
}
