package com.syrozo.mycalendarmobile;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarActivity extends SherlockFragmentActivity {

	/** Settings and email constants **/
	public final static long SETTINGS_TIMER_DELAY = 2000; //2 seconds
	public final static long DIALOGS_CHECK_DELAY = 30000; //30 seconds
	public final static String EMAIL_REGEX = "^([^\\@]+)\\@([^\\.]+\\.[^\\.].*)$";
	public static Pattern emailPattern = null;
	
	/** Client login description constants **/
	public final static String ACCOUNT_TYPE_FACEBOOK = "com.facebook.auth.login";
	public final static String ACCOUNT_TYPE_GOOGLE = "com.google";
	
	/** Register constants **/
	public static final long ACCOUNT_CREATE_SKIPTIME = 1000 * 60 * 60 * 24; //1 day
	
	/** Start Step Constants **/
	public final static int CREATE_ACCOUNT_STEP_APPLAUNCH = 1;
	public final static int CREATE_ACCOUNT_STEP_EMAILACQUIRED = 2;
	public final static int CREATE_ACCOUNT_STEP_FBATTEMPTED = 3;
	public final static int CREATE_ACCOUNT_STEP_FBINVITEPAGESHOWN = 4;
	public final static int CREATE_ACCOUNT_STEP_FBINVITEFINISHED = 5;
	public final static int CREATE_ACCOUNT_STEP_CREATEACCOUNTSHOWN = 6;
	public final static int CREATE_ACCOUNT_STEP_CREATEACCOUNTSKIPPED = 7;
	public final static int CREATE_ACCOUNT_STEP_CREATEANNIVERSARYSHOWN = 8;
	public final static int CREATE_ACCOUNT_STEP_CREATEANNIVERSARYFINISHED = 9;
	/**
	 * Alias for the last step.
	 */
	public final static int CREATE_ACCOUNT_CLOSED = CREATE_ACCOUNT_STEP_CREATEANNIVERSARYFINISHED;
	
	public static final String PREFS_ACCOUNT_CREATE_SKIPTIME = "accountCreateSkippedAt";
	
	/** Gender constants **/
	public final static String GENDER_FEMALE = "female";
	public final static String GENDER_MALE = "male";
	
	/** File constants **/
	public final static String FILE_ID = "id";
	public final static String FILE_CONFIG = "config";
	public final static String FILE_CALENDAR_SYNC = "calendar_sync";
	public final static String FILE_GCM_ID = "gcmRegId";
	public final static String FILE_DIALOGS = "dialogs";
	public final static String FILE_DIALOGS_SHOWN = "dialogsShown";
	public final static String FILE_ACCOUNT = "account";
	
	/** Preferences constants **/
	public final static String PREFS_FB_APP_ID = "fbAppId";
	public final static String PREFS_FB_ACCESS_TOKEN = "access_token";
	public final static String PREFS_FB_ACCESS_EXPIRES = "access_expires";
	public final static String PREFS_FB_ME = "facebookMeData";
	public final static String PREFS_JOINED = "joined";
	public static final String PREFS_LOCKED = "isLocked";
	public final static String PREFS_LAST_CENTRAL_AUTH = "lastCentralAuth";
	public final static String PREFS_LAST_PRO_UPGRADE_PROMPT = "lastProUpgradePrompt";
	public final static String PREFS_USER_IDENTIFIED = "userIdentified";
	public final static String PREFS_FORCE_USER_UNIDENTIFIED = "userForceUnidentified";
	public static final String PREFS_FIRST_LAUNCH = "firstLaunch";
	public final static String PREFS_FACEBOOK_STEP = "facebookStep";
	public final static String PREFS_EMAIL_STEP = "emailStep";
	public final static String PREFS_AUTHORIZED_CONTACTS = "authorizedContacts";
	public final static String PREFS_FACEBOOK_API_EMAIL = "facebookApiEmail";
	public final static String PREFS_LAST_CONTACTS_REMINDER = "lastContactsReminder";
	public final static String PREFS_REMIND_CONTACTS = "remindContacts";
	public final static String PREFS_REMIND_EMAIL_CONTACTS = "remindEmailContacts";
	public final static String PREFS_LAST_FACEBOOK_REMINDER = "lastFacebookReminder";
	public final static String PREFS_REMIND_FACEBOOK = "remindFacebook";
	public final static String PREFS_LAST_FACEBOOK_INVITE_REMINDER = "lastFacebookInviteReminder";
	public final static String PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER = "launchFacebookInviteReminder";
	public final static String PREFS_NEXT_LAUNCH_TYPE = "nextLaunchType";
	public final static String PREFS_NOTIFICATION_TIME = "notificationTime";
	public final static String PREFS_POLLING_STARTTIME = "pollingStartTime";
	public final static String PREFS_REMINDERS_ENABLED = "remindersEnabled";
	public final static String PREFS_REMINDERS_TIME_OF_DAY = "remindersTimeOfDay";
	public final static String PREFS_REMINDERS_DAYS_BEFORE = "remindersDaysBefore";
	public final static String PREFS_REMINDERS_DAY_OF = "remindersDayOf";
	public final static String PREFS_SHOW_CONFIRMATION_SUCCESS = "showConfirmationSuccess";
	public final static String PREFS_GENDER = "gender";
	public final static String PREFS_BIRTH_MONTH = "birth_month";
	public final static String PREFS_BIRTH_DAY = "birth_day";
	public final static String PREFS_BIRTH_YEAR = "birth_year";
	public final static String PREFS_BIRTH_YEAR_PRIVATE = "birth_year_private";
	public final static String PREFS_ANNIVERSARY_MONTH = "anniversary_month";
	public final static String PREFS_ANNIVERSARY_DAY = "anniversary_day";
	public final static String PREFS_ANNIVERSARY_YEAR = "anniversary_year";
	public final static String PREFS_SPOUSE_FIRSTNAME = "anniversary_first_name";
	public final static String PREFS_SPOUSE_LASTNAME = "anniversary_last_name";
	
	/** Synced preferences **/
	public final static String[] SYNCED_PREFERENCES = {
		PREFS_FB_APP_ID,
		PREFS_FB_ACCESS_TOKEN,
		PREFS_FB_ACCESS_EXPIRES,
		PREFS_NOTIFICATION_TIME,
		PREFS_LAST_CONTACTS_REMINDER,
		PREFS_LAST_FACEBOOK_REMINDER,
		PREFS_LAST_FACEBOOK_INVITE_REMINDER,
		PREFS_REMINDERS_ENABLED,
		PREFS_REMINDERS_TIME_OF_DAY,
		PREFS_REMINDERS_DAYS_BEFORE,
		PREFS_REMINDERS_DAY_OF,
		PREFS_FACEBOOK_STEP,
		PREFS_EMAIL_STEP,
		PREFS_GENDER,
		PREFS_BIRTH_MONTH,
		PREFS_BIRTH_DAY,
		PREFS_BIRTH_YEAR,
		PREFS_BIRTH_YEAR_PRIVATE,
		PREFS_ANNIVERSARY_MONTH,
		PREFS_ANNIVERSARY_DAY,
		PREFS_ANNIVERSARY_YEAR,
		PREFS_SPOUSE_FIRSTNAME,
		PREFS_SPOUSE_LASTNAME
	};
	
	/** Service call statics **/
	public static class ServerRequest {
		
		private String _url;
		private HashMap<String,String> _params;
		private AsyncHTTP.HttpListener _listener;
		private HashMap<String,String> _headers;
		
		/**
		 * The maps and listener are kept as given, not copied; later changes by the caller show
		 * through.
		 */
		public ServerRequest(String url, HashMap<String,String> params, AsyncHTTP.HttpListener listener, HashMap<String,String> headers) {
			_url = url;
			_params = params;
			_listener = listener;
			_headers = headers;
		}
		
		public String getUrl() {
			return _url;
		}
		
		public HashMap<String,String> getParams() {
			return _params;
		}
		
		public AsyncHTTP.HttpListener getHTTPListener() {
			return _listener;
		}
		
		public HashMap<String,String> getHeaders() {
			return _headers;
		}
	}
	
	/**
	 * Static, so queued and active requests are shared by every instance of this activity.
	 */
	private static ArrayList<ServerRequest> requestQueue = new ArrayList<ServerRequest>();
	private static ServerRequest activeRequest = null;
	
	/** Home call statics **/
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
		
		public HashMap<String,String> getParams() {
			return _params;
		}
		
		public AsyncHTTP.HttpListener getHTTPListener() {
			return _listener;
		}
	}
	
	/**
	 * Static like the server queue; shared across instances.
	 */
	private static ArrayList<HomeRequest> homeRequestQueue = new ArrayList<HomeRequest>();
	private static HomeRequest activeHomeRequest = null;
	
	/** Static variables **/
	private static MyCalendarActivity _instance;
	private static HashMap<Facebook, AsyncFacebookRunner> mAsyncRunners;
	private static HashMap<String, Facebook> mFacebooks;
	protected static Context backupContext = null; //A way to get the context even if one isn't currently bound (usually for runnables)
	protected static SharedPreferences prefs = null;
	private static String mobileUserId = null; //Mobile ID of the client
	private static JSONObject mobileAccountDetails = null;
	private static String lastSource = null;
	private static Config config = null;
	protected static JSONObject fb_me = null;
	private static String GCMRegId = null;
	private static JSONArray dialogs = null;
	private static HashMap<String,JSONObject> dialogsShown = null;
	private static boolean runFacebookAuthorize = false;
	private static String runFacebookAuthorizeAppId = null;
	protected static Intent nextIntent = null;
	protected static String ownerPhoneNumber = null;
	protected static String ownerName = null;
	protected static String ownerEmail = null;
	protected static String ownerEmailType = null;
	protected static HashMap<String,String> phoneNameMapping = null;
	protected static HashMap<String,String> phoneNumberMapping = null;
	
	/** Static timers **/
	private static Timer settingsSaveTimer = null;
	
	protected static void commitSharedPreferences(SharedPreferences.Editor editor) {
		commitSharedPreferences(editor, true);
	}

	/**
	 * commit() writes synchronously before the account settings save starts.
	 */
	protected static void commitSharedPreferences(SharedPreferences.Editor editor, boolean saveToAccount) {
		editor.commit();
		if (saveToAccount)
			accountSaveSettings();
	}
	
	/**
	 * Returns null while neither the activity instance nor a backup context is set; the file name
	 * comes from Class.toString(), so it reads "class " plus the full class name, and renaming or
	 * moving this class switches to a new, empty file.
	 */
	protected static SharedPreferences getSharedPreferences() {
		if (prefs == null) {
			Context ctxt = null;
			if (ctxt == null)
				ctxt = getMyCalendar();
			if (ctxt == null)
				ctxt = backupContext;
			if (ctxt != null)
				prefs = ctxt.getSharedPreferences(MyCalendarActivity.class.toString(), MODE_PRIVATE);
		}
		return prefs;
	}
	
	/**
	 * Reads use the class-wide file first and fall back to the activity's own getPreferences()
	 * file only when the key is missing there; writes always go to the class-wide file.
	 */
	protected static SharedPreferences getSharedPreferencesReader(String forKey) {
		SharedPreferences sprefs = getSharedPreferences();
		if (sprefs == null || !sprefs.contains(forKey)) {
			if (getMyCalendar() != null) {
				// Created on first use and kept for later reads.
				if (getMyCalendar().mPrefs == null)
					getMyCalendar().mPrefs = getMyCalendar().getPreferences(MODE_PRIVATE);
				if (getMyCalendar().mPrefs.contains(forKey))
					sprefs = getMyCalendar().mPrefs;
			}
		}
		return sprefs;
	}
	
	public static boolean hasPreference(String key) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return sprefs.contains(key);
	}
	
	public static boolean getPreferenceBoolean(String key, boolean defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null)
			defValue = sprefs.getBoolean(key, defValue);
		return defValue;
	}
	
	public static float getPreferenceFloat(String key, float defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null)
			defValue = sprefs.getFloat(key, defValue);
		return defValue;
	}
	
	public static int getPreferenceInt(String key, int defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null)
			defValue = sprefs.getInt(key, defValue);
		return defValue;
	}
	
	public static long getPreferenceLong(String key, long defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null) {
			// A value stored under this key with another type throws ClassCastException, and the
			// default is returned.
			try {
				defValue = sprefs.getLong(key, defValue);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		return defValue;
	}
	
	public static String getPreferenceString(String key, String defValue) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		if (sprefs != null)
			defValue = sprefs.getString(key, defValue);
		return defValue;
	}
	
	public static Pattern getEmailPattern() {
		// Lazily compiled and not synchronized; a second compile on a race gives an equal pattern.
		if (emailPattern == null)
			emailPattern = Pattern.compile(EMAIL_REGEX);
		return emailPattern;
	}

	public final static String INTENT_LAUNCH_DIALOG = "dialog";
	public final static String INTENT_LAUNCH_BIRTHDAY = "birthday";
	public final static String INTENT_LAUNCH_NOTIFICATION = "notification";
	public final static String INTENT_LAUNCH_CONTACTS_REMINDER = "contactsReminder";
	public final static String INTENT_LAUNCH_FACEBOOK_REMINDER = "facebookReminder";
	public final static String INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER = "facebookInviteReminder";
	public final static String INTENT_LAUNCH_GCM = "gcm";
	public final static String INTENT_LAUNCH_TYPE = "MyCalendarLaunchIntent";
	
	protected static ArrayList<Activity> displayedActivities = null;
	
	public static void setBackupContext(Context ctxt) {
		backupContext = ctxt;
	}
	
	public static Context getContext() {
		// Prefers the live activity and falls back to the backup context; both may be null.
		return getMyCalendar() != null ? getMyCalendar() : backupContext;
	}
	
	public static MyCalendarActivity getMyCalendar() {
		return _instance;
	}
	
	public static String translate(String resource_name) {
		Context ctxt = getMyCalendar();
		if (ctxt == null)
			ctxt = backupContext;
		// getIdentifier returns 0 for an unknown name, and getResources().getString(0) throws
		// Resources.NotFoundException rather than returning null.
		if (ctxt != null)
			return translate(ctxt.getResources().getIdentifier(resource_name, "string", ctxt.getPackageName()));
		return null;
	}
	
	public static String translate(int resource_id) {
		Context ctxt = getMyCalendar();
		if (ctxt == null)
			ctxt = backupContext;
		if (ctxt != null)
			return ctxt.getResources().getString(resource_id);
		return null;
	}
	
	public static Activity getDisplayedActivity() {
		// With no tracked activity this falls back to the main instance, which may also be null.
		if (displayedActivities != null && displayedActivities.size() > 0)
			return displayedActivities.get(0);
		return getMyCalendar();
	}
	
	/**
	 * Most recent first: removing before inserting at index 0 keeps each activity in the list at
	 * most once.
	 */
	public static void setDisplayedActivity(Activity activity) {
		if (displayedActivities == null)
			displayedActivities = new ArrayList<Activity>();
		displayedActivities.remove(activity);
		displayedActivities.add(0, activity);
	}
	
	public static void stopDisplayedActivity(Activity activity) {
		if (displayedActivities != null)
			displayedActivities.remove(activity);
	}
	
	private SharedPreferences mPrefs;
	TabHost mTabHost;
	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	protected Billing.Service billingService = null;
	protected HashSet<Dialog> showingDialogs = new HashSet<Dialog>();
	protected long lastDialogsCheck = 0;
	protected boolean resumed = false;
	protected boolean inLoginCheck = false;
	protected Intent lastIntent = null;
	protected boolean adLoaded = false;
	protected boolean adDisplayed = true;
	
	protected Dialog splashScreenDialog = null;
	
	protected ArrayList<Runnable> onResumeRunnables = null;
	
	public Billing.Service getBillingService() {
	    return billingService;
	}
	
	private void initBillingService() {
		// The service is also registered statically with the subscription manager.
		billingService = new Billing.Service();
		billingService.setContext(getBaseContext());
		Billing.SubscriptionManager.setBillingService(billingService);
	}

	public static boolean isFacebookStepCompleted() {
		// Also true on any launch after the first, even if the step flag was never written.
		return getPreferenceBoolean(PREFS_FACEBOOK_STEP, false) || !isFirstLaunch(false);
	}

	public static void setFacebookStepCompleted(boolean completed) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_FACEBOOK_STEP, completed);
		commitSharedPreferences(editor);
	}

	public static boolean isEmailStepCompleted() {
		return getPreferenceBoolean(PREFS_EMAIL_STEP, false);
	}

	public static void setEmailStepCompleted(boolean completed) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_EMAIL_STEP, completed);
		commitSharedPreferences(editor);
	}
	
	public void checkCentralAuth() {
		if (!getConfig().multiAppIdAlways() && getConfig().getFBLanguageAppIds().size() > 0) {
			// All times here are in seconds. A missing join time defaults to now, so the 24-hour
			// check fails until a join time is stored.
			long joined = getPreferenceLong(PREFS_JOINED, new Date().getTime() / 1000);
			long now = new Date().getTime() / 1000;
			if (now - joined > (60 * 60 * 24)) { //Joined at least 24 hours ago
				long lastCentralAuth = getPreferenceLong(PREFS_LAST_CENTRAL_AUTH, 0);
				if (now - lastCentralAuth > (60 * 60 * 24)) { //1 day cooldown
					// The cooldown stamp is written before the login is requested, so a failed or
					// cancelled login still waits a day; it is not pushed to the account
					// (saveToAccount false).
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putLong(PREFS_LAST_CENTRAL_AUTH, now);
					commitSharedPreferences(editor, false);
					requireFBLogin(getConfig().getFBAppId(), new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {
						}

						@Override
						public void onFacebookError(FacebookError e) {
						}

						@Override
						public void onError(DialogError e) {
						}

						@Override
						public void onCancel() {
						}
					});
				}
			}
		}
	}

	public static boolean needsContactsReminder() {
		return getPreferenceBoolean(PREFS_REMIND_CONTACTS, false);
	}
	
	public static boolean needsFacebookReminder() {
		return getPreferenceBoolean(PREFS_REMIND_FACEBOOK, false);
	}
	
	public static boolean needsFacebookInviteReminder() {
		return !hasPreference(PREFS_LAST_FACEBOOK_INVITE_REMINDER) 
			|| (new Date().getTime() - getPreferenceLong(PREFS_LAST_FACEBOOK_INVITE_REMINDER, 0)) >= 561600000; //6.5 days
	}

	public static boolean remindersEnabled() {
		return getPreferenceBoolean(PREFS_REMINDERS_ENABLED, true);
	}

	public static void setRemindersEnabled(boolean enabled) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_REMINDERS_ENABLED, enabled);
		commitSharedPreferences(editor);
	}

	public static int remindersTimeOfDay() {
		// Seconds after midnight: 60 * 60 * 10 = 36,000, which is 10:00.
		return getPreferenceInt(PREFS_REMINDERS_TIME_OF_DAY, (60 * 60 * 10)); //Default to 10 AM
	}

	public static void setRemindersTimeOfDay(int timeOfDay) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(PREFS_REMINDERS_TIME_OF_DAY, timeOfDay);
		commitSharedPreferences(editor);

		// Only the time-of-day setter reschedules the birthday alarms.
		NotificationUpdater.BirthdayNotifications.setAlarms(getContext());
	}

	public static int remindersDaysBefore() {
		return getPreferenceInt(PREFS_REMINDERS_DAYS_BEFORE, 3); //Default to 3 days before
	}

	public static void setRemindersDaysBefore(int daysBefore) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(PREFS_REMINDERS_DAYS_BEFORE, daysBefore);
		commitSharedPreferences(editor);
	}

	public static boolean remindersDayOf() {
		return getPreferenceBoolean(PREFS_REMINDERS_DAY_OF, true);
	}

	public static void setRemindersDayOf(boolean dayOf) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_REMINDERS_DAY_OF, dayOf);
		commitSharedPreferences(editor);
	}
	
	public static void showEmailConfirmResult(boolean forceShow) {
		MyCalendarActivity activity = getMyCalendar();
		// If the activity is not resumed, the flag is saved so the alert can be shown later; once
		// shown it is cleared only if the key exists. Neither write goes to the account.
		boolean isShown = forceShow || getPreferenceBoolean(PREFS_SHOW_CONFIRMATION_SUCCESS, false);
		if (isShown) {
			if (activity != null && activity.resumed) {
				activity.showAlert(activity, translate(R.string.success), translate(R.string.email_confirmed));
				if (hasPreference(PREFS_SHOW_CONFIRMATION_SUCCESS)) {
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putBoolean(PREFS_SHOW_CONFIRMATION_SUCCESS, false);
					commitSharedPreferences(editor, false);
				}
			} else {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putBoolean(PREFS_SHOW_CONFIRMATION_SUCCESS, true);
				commitSharedPreferences(editor, false);
			}
		}
	}
	
	/**
	 * The stored flag is inverted: true means the app has already launched. Passing set=true
	 * records that and arms the contacts and Facebook reminders in one commit.
	 */
	public static boolean isFirstLaunch(boolean set) {
		boolean isFirstLaunch = !getPreferenceBoolean(PREFS_FIRST_LAUNCH, false);
		if (isFirstLaunch && set) {
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putBoolean(PREFS_FIRST_LAUNCH, true);
			editor.putBoolean(PREFS_REMIND_CONTACTS, true);
			editor.putBoolean(PREFS_REMIND_FACEBOOK, true);
			commitSharedPreferences(editor);
		}
		return isFirstLaunch;
	}
	
	public void firstLaunch() { //Anything that must happen once on first launch
		// The first-launch flag is written before the import prompt, so later calls see a
		// non-first launch.
		isFirstLaunch(true);
		promptFBImport();
	}
	
	public static JSONObject getFBMe() {
		if (fb_me == null) {
			String info = getPreferenceString(PREFS_FB_ME, null);
			if (info != null) {
				try {
					// A parse failure leaves the cache null, so the next call parses the stored
					// string again.
					fb_me = new JSONObject(info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return fb_me;
	}

}
