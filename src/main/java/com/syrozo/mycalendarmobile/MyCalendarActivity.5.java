package com.syrozo.mycalendarmobile;

import android.content.SharedPreferences;
import android.util.Log;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the outgoing home and server requests in two static queues, so only one request of
 * each kind is in flight across all instances.
 */
public class MyCalendarActivity extends SherlockFragmentActivity {
	
	protected static SharedPreferences prefs = null;
	
	/**
	 * One queued call to the home endpoint. Params are kept by reference, and the action name is
	 * added into this same map when the request is sent.
	 */
	public static class HomeRequest {
		private String _action;
		private HashMap<String,String> _params;
		private AsyncHTTP.HttpListener _listener;
		
		public HomeRequest(String action, HashMap<String,String> params, AsyncHTTP.HttpListener listener) {
			_action = action;
			_params = params;
			_listener = listener;
		}
		
		public String getAction() {
			return _action;
		}
		
		public HashMap<String, String> getParams() {
			return _params;
		}
		
		public AsyncHTTP.HttpListener getHTTPListener() {
			return _listener;
		}
	}
	
	/**
	 * One queued HTTP request. Home requests always pass null headers.
	 */
	public static class ServerRequest {
		private String _url;
		private HashMap<String,String> _params;
		private AsyncHTTP.HttpListener _listener;
		private HashMap<String,String> _headers;
		
		public ServerRequest(String url, HashMap<String,String> params, AsyncHTTP.HttpListener listener, HashMap<String,String> headers) {
			_url = url;
			_params = params;
			_listener = listener;
			_headers = headers;
		}
		
		public String getUrl() {
			return _url;
		}
		
		public HashMap<String, String> getParams() {
			return _params;
		}
		
		public AsyncHTTP.HttpListener getHTTPListener() {
			return _listener;
		}
		
		public HashMap<String, String> getHeaders() {
			return _headers;
		}
	}
	

	private static Timer settingsSaveTimer = null;
	private static ArrayList<ServerRequest> requestQueue = new ArrayList<ServerRequest>();
	private static ServerRequest activeRequest = null;
	
	private static ArrayList<HomeRequest> homeRequestQueue = new ArrayList<HomeRequest>();
	private static HomeRequest activeHomeRequest = null;
	
	
	private static JSONArray dialogs = null;
	
	
	/**
	 * Sends the email hashes with the message text. SMSSender.messageFormat, when set, replaces
	 * the translated resource. The first placeholder is filled with an empty string. A title is
	 * only added when there is no owner name.
	 */
	public void filterEmail(JSONArray emailhashes, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", emailhashes.toString());
		
	    String messageFormat = MyCalendarActivity.translate(R.string.sms_birthday_request);
	    if (SMSSender.messageFormat != null) {
	    	messageFormat = SMSSender.messageFormat;    
	    }
		
		params.put("message", String.format(messageFormat,""));
		if (getOwnerName() == null) params.put("title", MyCalendarActivity.translate(R.string.your_friend));

		homeRequest("attempt_emails", params, listener);
	}
	
	public void requestBirthday(String phoneHash) {
		JSONArray hashes = new JSONArray();
		hashes.put(phoneHash);
		requestBirthdays(hashes);
	}

	public void requestBirthdays(JSONArray phoneHashes) {
		filterSMS(phoneHashes, null);
	}
	
	public void sentSMS(JSONArray phoneHashes, boolean hadError) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", phoneHashes.toString());
		if (hadError) params.put("error", "1");
		
		homeRequest("sent_sms", params, null);
	}
	
	public void sentEmail(JSONArray emailHashes, boolean hadError) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", emailHashes.toString());
		if (hadError) params.put("error", "1");
		
		homeRequest("sent_emails", params, null);
	}
	
	public void processFBRequest(String request_id, boolean accept) {
		ArrayList<String> req_ids = new ArrayList<String>();
		req_ids.add(request_id);
		processFBRequests(req_ids, accept);
	}
	
	public void processFBRequests(ArrayList<String> request_ids, boolean accept) {
		JSONArray req_ids = new JSONArray(request_ids);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("reqs", req_ids.toString());
		params.put("accept", accept ? "1" : "0");
		
		homeRequest("fbreq", params, null);
	}
	
	public void sentFBRequests(ArrayList<String> request_ids) {
		JSONArray req_ids = new JSONArray(request_ids);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("req_ids", req_ids.toString());
		
		homeRequest("fbreq_sent", params, null);
	}
	
	public static void trackSubscriptionAction(String action, String subscriptionId) {
		MyCalendarActivity.trackSubscriptionAction(action, subscriptionId, null);
	}

	public static void trackSubscriptionAction(String action, String subscriptionId, String purchase_token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sub_action", action);
		params.put("sub_id", subscriptionId);
		if (purchase_token != null) params.put("purchase_token", purchase_token);
		
		homeRequest("subscription_stats", params, null);
	}
	
	/**
	 * Null contacts are skipped. Each field is put in its own try, so one failing field does not
	 * drop the others. putOpt leaves out a key whose value is null.
	 */
	public void viewedUpcomingContacts(ArrayList<CalendarContact> contacts) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		JSONArray details = new JSONArray();
		for (int i = 0; i < contacts.size(); i++) {
			CalendarContact contact = contacts.get(i);
			if (contact == null) continue;
			
			JSONObject info = new JSONObject();
			try {
				info.putOpt("name", contact.getName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.putOpt("uid", contact.fb_uid);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				info.putOpt("birth_month", contact.birth_month);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.putOpt("birth_day", contact.birth_day);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				info.putOpt("birth_year", contact.birth_year);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			details.put(info);
		}

		params.put("contacts", details.toString());
		homeRequest("upcoming_viewed", params, null);
	}
	
	/**
	 * Nothing is requested until a mobile account id exists.
	 */
	public static void accountGetContacts() {
		if (getMobileAccountId() != null) {
			homeRequest("account_calendar_get", null, null);
		}
	}
	
	public static void accountAddContacts(ArrayList<CalendarContact> contacts) {
		CalendarSync.syncAdd(getContext(), contacts);
	}
	public static void accountRemoveContacts(ArrayList<CalendarContact> contacts) {
		CalendarSync.syncDel(getContext(), contacts);
	}

	public static void accountGetSettings() {
		homeRequest("account_settings_get", null, null);
	}
	
	/**
	 * Waits 2 seconds before saving, so that several changes made in quick
	 * succession are sent in one request.
	 */
	public static void accountSaveSettings() {
		if (settingsSaveTimer != null) {
			settingsSaveTimer.cancel();
			settingsSaveTimer = null;
		}

		settingsSaveTimer = new Timer();
		// Runs on the Timer's thread, not the UI thread.
		settingsSaveTimer.schedule(new TimerTask() {
			public void run() {
				// grab prefs
				SharedPreferences sprefs = MyCalendarActivity.getSharedPreferences();
				Map<String, ?> prefsMap = sprefs.getAll();
				HashMap<String, Object> saved = new HashMap<String, Object>();
				// Only keys listed in SYNCED_PREFERENCES and present in prefs are sent. An unset
				// key is left out, not sent as null.
				for (int i = 0; i < SYNCED_PREFERENCES.length; i++) {
					String key = SYNCED_PREFERENCES[i];
					if (prefsMap.containsKey(key)) {
						saved.put(key, prefsMap.get(key));
					}
				}
				JSONObject allPrefs = new JSONObject(saved);
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("settings", allPrefs.toString());
				
				MyCalendarActivity.homeRequest("account_settings_save", params, null);
			
				if (settingsSaveTimer != null) {
					settingsSaveTimer.cancel();
					settingsSaveTimer = null;
				}
			}
		}, 2000);
	}
	/**
	 * The listener is passed through unchanged, so it sees the response only after
	 * processHomeResponse has applied it.
	 */
	public void accountCheckConfirmation(AsyncHTTP.HttpListener listener) {
		homeRequest("account_check_confirmation", null, listener);
	}
	public void updateCreateAccountStatus() {
		updateCreateAccountStatus(1);
	}
	public void updateCreateAccountStatus(int step) {
		if (getMobileUserId() != null)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("step", String.valueOf(step));
			homeRequest("create_account_status", params, null);
		}
	}
	public void createAccount(String email, String password, AsyncHTTP.HttpListener listener) {
		// Captured before the request, so contacts are uploaded only when this call creates the
		// first account, not when an existing one is re-created.
		boolean hadAccountBefore = (getMobileAccountId() != null);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("password", password);
		if (email != null) params.put("account_email", email);
		
		params.put("emails", new JSONArray(getSelectableEmails()).toString());	
		
		params.put("birth_year_private", isOwnerBirthYearPrivate() ? "1" : "0");
		
		AsyncHTTP.HttpListener lockListener = new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
				// The account id is checked here because processHomeResponse has already stored
				// the id from this response before this listener runs.
				if (MyCalendarActivity.getMobileAccountId() != null) {
					MyCalendarActivity.setLocked(false);

					if (!hadAccountBefore) MyCalendarActivity.accountAddContacts(CalendarLoader.load(MyCalendarActivity.this));
				}
				if (listener != null) listener.onSuccess(response);
			}
			public void onError() {
				if (listener != null) listener.onError();
			}
		};
		
		homeRequest("create_account", params, lockListener);
	}
	public void attemptLogin(String email, String password, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("password", password);
		params.put("account_email", email);
		homeRequest("account_login", params, listener);
	}
	public void updateAccountStep(int step, AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("step", String.valueOf(step));
			homeRequest("account_step", params, listener);
		}
	}
	public void updateAccountAnniversary(Date anniversary, String spouseFirstName, String spouseLastName, int updateStep, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		if (anniversary != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(anniversary);
			// Calendar.MONTH is zero-based, so 2 becomes 3. Fields are not zero-padded, giving for
			// example 3/5 rather than 03/05, then the year.
			int m = calendar.get(Calendar.MONTH) + 1;
			int d = calendar.get(Calendar.DAY_OF_MONTH);
			int y = calendar.get(Calendar.YEAR);
			params.put("anniversary", m + "/" + d + "/" + y);
		}
		if (spouseFirstName != null) params.put("spouse_first_name", spouseFirstName);
		if (spouseLastName != null) params.put("spouse_last_name", spouseLastName);
		
		// Only steps 0 to 2 are sent. Passing any other value, such as -1, updates the anniversary
		// without changing the step.
		if (updateStep >= 0 && updateStep <= 2) params.put("step", String.valueOf(updateStep));
		
		homeRequest("account_anniversary", params, listener);
	}
	public void accountForgotPassword(String email, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account_email", email);
		homeRequest("account_forgot_password", params, listener);
	}
	/**
	 * Fails at once through the listener when there is no account or it is already confirmed.
	 */
	public void accountResendConfirmation(AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null && !isMobileAccountConfirmed()) {
			homeRequest("account_resend_confirmation", null, listener);
		} else {
			if (listener != null) listener.onError();
		}
	}
	/**
	 * Without an account nothing is sent and the listener is never called. The same holds for
	 * updateAccountStep, accountUnlink and accountChangeEmail.
	 */
	public void accountReset(AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null) {
			homeRequest("account_reset", null, listener);
		}
	}
	public void accountUnlink(AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("emails", new JSONArray(getOwnerEmails("com.google")).toString());
			homeRequest("account_unlink", params, listener);
		}
	}
	public void accountChangeEmail(String email, String password, AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("account_email", email);
			params.put("password", password);
			params.put("emails", new JSONArray(getSelectableEmails()).toString());
			homeRequest("account_change_email", params, listener);
		}
	}
	/**
	 * Adds fields into the caller's map, creating one if null. It also schedules a settings save,
	 * so both profile and settings go out.
	 */
	public void syncAccountProfile(HashMap<String, String> params, AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null)
		{	
			if (params == null) params = new HashMap<String, String>();
				
			params.put("birth_year_private", isOwnerBirthYearPrivate() ? "1" : "0");			
						
			Date anniversary = getOwnerAnniversary();
			String spouseFirstName = getOwnerSpouseFirstName();
			String spouseLastName = getOwnerSpouseLastName();
			if (anniversary != null) {
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(anniversary);
				int m = calendar.get(Calendar.MONTH) + 1;
				int d = calendar.get(Calendar.DAY_OF_MONTH);
				int y = calendar.get(Calendar.YEAR);
				params.put("anniversary", m + "/" + d + "/" + y);
			}
			if (spouseFirstName != null) params.put("spouse_first_name", spouseFirstName);
			if (spouseLastName != null) params.put("spouse_last_name", spouseLastName);
			
			homeRequest("account_profile", params, listener);
			
			accountSaveSettings();
		} else {
			if (listener != null) listener.onError();
		}
	}
	

	/**
	 * Starts the next home request only when none is active. The active slot is cleared only from
	 * its listener, so a listener that never fires stalls every later home request.
	 */
	protected static void checkHomeRequestQueue() {
		if (activeHomeRequest == null && homeRequestQueue.size() > 0) {
			HomeRequest request = homeRequestQueue.remove(0);
			if (request != null) {
				activeHomeRequest = request;
				
				final AsyncHTTP.HttpListener finalListener = request.getHTTPListener();
				
				AsyncHTTP.HttpListener queueListener = new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String response) {
						// Exceptions from the caller's listener are caught so the slot is always
						// cleared and the queue keeps moving.
						try {
							if (finalListener != null) finalListener.onSuccess(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						activeHomeRequest = null;
						checkHomeRequestQueue();
					}
					@Override
					public void onError() {
						try {
							if (finalListener != null) finalListener.onError();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						activeHomeRequest = null;
						checkHomeRequestQueue();
					}
				};
				
				MyCalendarActivity._homeRequest(request.getAction(), request.getParams(), queueListener);
			} else {
				// A null entry is dropped and the next one is tried.
				checkHomeRequestQueue();
			}
		}
		
	}
	
	/**
	 * Same one-at-a-time rule as the home queue, applied to every server request, including those
	 * made by _homeRequest.
	 */
	protected static void checkRequestQueue() {
		if (activeRequest == null && requestQueue.size() > 0) {
			ServerRequest request = requestQueue.remove(0);
			if (request != null) {
				activeRequest = request;
				
				final AsyncHTTP.HttpListener finalListener = request.getHTTPListener();
				
				AsyncHTTP.HttpListener queueListener = new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String response) {
						try {
							if (finalListener != null) finalListener.onSuccess(response);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						activeRequest = null;
						checkRequestQueue();
					}
					@Override
					public void onError() {
						try {
							if (finalListener != null) finalListener.onError();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						activeRequest = null;
						checkRequestQueue();
					}
				};
				
				serverRequest(request.getUrl(), request.getParams(), queueListener, request.getHeaders());
			} else {
				checkRequestQueue();
			}
		}
	}
	
	/**
	 * Requests queued from inside a response handler wait until the current request finishes,
	 * because the active slot is still held while the handlers run.
	 */
	public static void homeRequest(String action, HashMap<String, String> params, AsyncHTTP.HttpListener listener) {
		homeRequestQueue.add(new HomeRequest(action, params, listener));
		checkHomeRequestQueue();
	}
	
	/**
	 * Puts "action" into the caller's params map, so a map reused between calls carries the
	 * previous action until it is overwritten.
	 */
	private static void _homeRequest(String action, HashMap<String, String> params, final AsyncHTTP.HttpListener listener) {
		if (params == null) params = new HashMap<String, String>();
		params.put("action", action);
		params = MyCalendarActivity.addServerParams(params);
		
		String url = MyCalendarActivity.getHomeUrl() + "/ajax/mobile.php";
		
		final AsyncHTTP.HttpListener finalListener = listener;
		
		AsyncHTTP.HttpListener fullListener = new AsyncHTTP.HttpListener() {
			@Override
			public void onSuccess(String response) {
				// The response is applied first, so the caller's listener sees updated account,
				// config and preference state.
				MyCalendarActivity.processHomeResponse(response);
				if (finalListener != null) finalListener.onSuccess(response);
			}
			@Override
			public void onError() {
				if (finalListener != null) finalListener.onError();
			}
		};
		
		requestQueue.add(new ServerRequest(url, params, fullListener, null));
		checkRequestQueue();
	}
	
	/**
	 * A response that is not a JSON object is ignored without error.
	 */
	public static void processHomeResponse(String response) {
		JSONObject json = null;
		try {
			json = new JSONObject(response);
		} catch (JSONException e) {}
		
		if (json != null) {

			JSONObject configData = json.optJSONObject("config");
			if (configData != null) setConfig(configData);
			
			String mid = json.optString("id", null);
			if (mid != null) setMobileUserId(mid);
			
			// Read before the account details are replaced, so the switch from unconfirmed to
			// confirmed can be detected.
			boolean wasUnconfirmed = isMobileAccountUnconfirmed();
			
			JSONObject accountInfo = json.optJSONObject("account");
			if (accountInfo != null) {
				setMobileAccountDetails(accountInfo);
				
				if (wasUnconfirmed && !isMobileAccountUnconfirmed()) {
					MyCalendarActivity act = MyCalendarActivity.getMyCalendar();
					if (act != null) SettingsActivity.setResendConfirmationShown(act,false);
					
					showEmailConfirmResult(true);
				}
				
				accountInfo.optJSONObject("extended");
			}
			
			JSONArray accountCalendar = json.optJSONArray("account_calendar");
			if (accountCalendar != null) {
				ArrayList<CalendarContact> downloadedContacts = new ArrayList<CalendarContact>();
				for (int i = 0; i < accountCalendar.length(); i++) {
					JSONObject calJson = accountCalendar.optJSONObject(i);
					if (calJson != null) {
						CalendarContact contact = CalendarContact.createFromJSON(calJson);
						if (contact != null) downloadedContacts.add(contact);
					}
				}
				// Contacts are merged and saved only when at least one entry parsed.
				if (downloadedContacts.size() > 0) {
					CalendarLoader.addContacts(getContext(), downloadedContacts, false);
					CalendarLoader.save(MyCalendarActivity.getContext());
				}
			}
			
			JSONObject accountLogin = json.optJSONObject("account_login");
			if (accountLogin != null && accountLogin.optBoolean("success", false)) {
				setLocked(false);
				setUserIdentified(true);
				
				accountGetContacts();
			}

			JSONObject accountSettings = json.optJSONObject("account_settings");
			if (accountSettings != null) {
				SharedPreferences.Editor editor = MyCalendarActivity.prefs.edit();
				
				// Only String, Boolean, Float and Integer values are stored. Values of any other
				// type are skipped.
				Iterator<String> it = accountSettings.keys();
				
				while (it.hasNext()) {
					String key = it.next();
					Object value = accountSettings.opt(key);
					if (value != null) {
						if (value instanceof String) editor.putString(key, (String)value);
						else if (value instanceof Boolean) editor.putBoolean(key, (Boolean)value);
						else if (value instanceof Float) editor.putFloat(key, (Float)value);
						else if (value instanceof Integer) editor.putInt(key, (Integer)value);
					}
				}
				
				commitSharedPreferences(editor, false);
			}
			
			// Only the presence of these keys is checked, not their content.
			if (json.optString("prompt_to_rate", null) != null && getMyCalendar() != null) getMyCalendar().showRatingPrompt();
			if (json.optString("new_version",null) != null && getMyCalendar() != null) getMyCalendar().showUpdatePrompt();
	
			
			SharedPreferences prefs = getSharedPreferences();
			if (json.has("contacts_invited")) {
				int contacts_invited = json.optInt("contacts_invited", 0);
				
				// Written when the key is unset or any contact was invited. Once stored as false,
				// a later count of 0 leaves it false. For example, stored false with an incoming 0
				// is not rewritten.
				if (!prefs.contains("remindContacts") || contacts_invited > 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("remindContacts", contacts_invited == 0);
					commitSharedPreferences(editor, false);
				}
			}
			if (json.has("fb_imported")) {
				int fb_imported = json.optInt("fb_imported", 0);

				// Same rule as remindContacts, driven by fb_imported.
				if (!prefs.contains("remindFacebook") || fb_imported > 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("remindFacebook", fb_imported == 0);
					commitSharedPreferences(editor, false);
				}
			}
			
			if (json.has("joined")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("joined", json.optLong("joined"));
				commitSharedPreferences(editor, false);
			}
			
			if (json.has("dialogs")) {
				JSONArray dialogs = json.optJSONArray("dialogs");
				if (dialogs != null) {
					Log.i("dialogs", dialogs.toString());
					setDialogs(dialogs);
				}
			}

			if (json.optBoolean("ebpending", false)) {
				Alert.checkEmailBirthdays();
			}
		}
	}
	
	public static void serverRequest(String url, HashMap<String, String> params, AsyncHTTP.HttpListener listener) {
		serverRequest(url, params, listener, null);
	}

}
