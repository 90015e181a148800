/*
 * Hosts the app's main tabbed screen and also serves as a static hub that other screens and
 * background code call for shared state. That state lives in shared preferences, in small private
 * files (mobile user id, account JSON, server config, GCM id, server dialogs) and in static
 * caches, including Facebook sessions kept per app id. Server traffic goes through homeRequest,
 * then two serial queues, then serverRequest, and processHomeResponse applies every reply before
 * the caller's listener runs. Launch control runs onCreate, then onResume, then startLoginCheck,
 * then the Facebook and email import steps in the order the config sets, then checkAccount and
 * lockCheck, and finally endLoginCheck, which replays any deferred intent and server dialogs. Most
 * preference writes go through commitSharedPreferences, which also schedules a delayed upload of
 * the synced keys to the user's account.
 */
package com.syrozo.mycalendarmobile;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gcm.GCMRegistrar;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarActivity extends SherlockFragmentActivity {

	/** Settings and email constants **/
	public final static long SETTINGS_TIMER_DELAY = 2000; //2 seconds
	/**
	 * Milliseconds that must pass since lastDialogsCheck before endLoginCheck looks at server
	 * dialogs again; importFacebook and importEmails reset lastDialogsCheck, which pushes the next
	 * check back by this amount.
	 */
	public final static long DIALOGS_CHECK_DELAY = 30000; //30 seconds
	public final static String EMAIL_REGEX = "^([^\\@]+)\\@([^\\.]+\\.[^\\.].*)$";
	/**
	 * Compiled on first use by getEmailPattern and reused afterwards.
	 */
	public static Pattern emailPattern = null;
	
	/** Client login description constants **/
	public final static String ACCOUNT_TYPE_FACEBOOK = "com.facebook.auth.login";
	/**
	 * Account types ranked by sortAccountTypes; the order of these two values inside a priority
	 * array decides which accounts come first.
	 */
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
	 * The step numbers are ordered and are sent as the "step" parameter of create_account_status;
	 * CREATE_ACCOUNT_CLOSED is the same value as the last step.
	 */
	public final static int CREATE_ACCOUNT_CLOSED = CREATE_ACCOUNT_STEP_CREATEANNIVERSARYFINISHED;
	
	/**
	 * Holds the millisecond time at which account creation was skipped; isAccountCreationSkipped
	 * treats the mere presence of the key as "skipped", and resumeAccountCreation removes it.
	 */
	public static final String PREFS_ACCOUNT_CREATE_SKIPTIME = "accountCreateSkippedAt";
	
	/** Gender constants **/
	public final static String GENDER_FEMALE = "female";
	public final static String GENDER_MALE = "male";
	
	/** File constants **/
	public final static String FILE_ID = "id";
	/**
	 * Stores the raw config JSON from the server; getConfig reads it once per process and
	 * setConfig rewrites or deletes it.
	 */
	public final static String FILE_CONFIG = "config";
	public final static String FILE_CALENDAR_SYNC = "calendar_sync";
	/**
	 * Holds the GCM registration id as plain text; setGCMRegistrationId deletes the file when
	 * given null.
	 */
	public final static String FILE_GCM_ID = "gcmRegId";
	/**
	 * Holds the JSON array of server dialog definitions written by setDialogs.
	 */
	public final static String FILE_DIALOGS = "dialogs";
	/**
	 * Holds a JSON object keyed by dialog id with per-dialog stats such as last_shown in
	 * milliseconds.
	 */
	public final static String FILE_DIALOGS_SHOWN = "dialogsShown";
	/**
	 * Holds the account details JSON; the account id, confirmation state and creation step are all
	 * read from it.
	 */
	public final static String FILE_ACCOUNT = "account";
	
	/** Preferences constants **/
	public final static String PREFS_FB_APP_ID = "fbAppId";
	/**
	 * The token and its expiry are stored together with PREFS_FB_APP_ID, and getFacebook restores
	 * them only into the Facebook object for that same app id.
	 */
	public final static String PREFS_FB_ACCESS_TOKEN = "access_token";
	public final static String PREFS_FB_ACCESS_EXPIRES = "access_expires";
	public final static String PREFS_FB_ME = "facebookMeData";
	/**
	 * Join time in seconds as sent by the server; checkCentralAuth compares it with the current
	 * time in seconds.
	 */
	public final static String PREFS_JOINED = "joined";
	/**
	 * Defaults to locked when absent; logins and account creation clear it.
	 */
	public static final String PREFS_LOCKED = "isLocked";
	public final static String PREFS_LAST_CENTRAL_AUTH = "lastCentralAuth";
	public final static String PREFS_LAST_PRO_UPGRADE_PROMPT = "lastProUpgradePrompt";
	public final static String PREFS_USER_IDENTIFIED = "userIdentified";
	/**
	 * Set by resetAccount so startLoginCheck stops treating a device Google account as proof of
	 * identity; setUserIdentified(true) clears it.
	 */
	public final static String PREFS_FORCE_USER_UNIDENTIFIED = "userForceUnidentified";
	/**
	 * True once the first launch has been recorded; isFirstLaunch reads its absence as "this is
	 * the first launch".
	 */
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
	/**
	 * One-shot launch type; performLaunchType removes it once that launch type has been handled.
	 */
	public final static String PREFS_NEXT_LAUNCH_TYPE = "nextLaunchType";
	/**
	 * Millisecond timestamp; syncReminders removes it once it lies in the past.
	 */
	public final static String PREFS_NOTIFICATION_TIME = "notificationTime";
	public final static String PREFS_POLLING_STARTTIME = "pollingStartTime";
	public final static String PREFS_REMINDERS_ENABLED = "remindersEnabled";
	public final static String PREFS_REMINDERS_TIME_OF_DAY = "remindersTimeOfDay";
	public final static String PREFS_REMINDERS_DAYS_BEFORE = "remindersDaysBefore";
	public final static String PREFS_REMINDERS_DAY_OF = "remindersDayOf";
	public final static String PREFS_SHOW_CONFIRMATION_SUCCESS = "showConfirmationSuccess";
	public final static String PREFS_GENDER = "gender";
	/**
	 * Birth and anniversary months are stored 1-based (January is 1), while the setters take
	 * 0-based Calendar months.
	 */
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
		
		/**
		 * One queued POST held in requestQueue: the target URL, form parameters, completion
		 * listener and optional extra headers, consumed by checkRequestQueue.
		 */
		private String _url;
		private HashMap<String,String> _params;
		private AsyncHTTP.HttpListener _listener;
		private HashMap<String,String> _headers;
		
		/**
		 * Keeps references to the maps passed in; they are sent as they are when the request runs.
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
	 * FIFO of raw POSTs; checkRequestQueue starts the head only while activeRequest is null, so at
	 * most one POST is in flight at a time.
	 */
	private static ArrayList<ServerRequest> requestQueue = new ArrayList<ServerRequest>();
	/**
	 * The POST in flight, or null; the queue listener clears it before starting the next one,
	 * including after errors.
	 */
	private static ServerRequest activeRequest = null;
	
	/** Home call statics **/
	public static class HomeRequest {
		
		/**
		 * A home-server call as submitted by callers, before _homeRequest adds the action and the
		 * common parameters.
		 */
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
	 * Second FIFO above requestQueue: the next home request becomes a server request only after
	 * the previous one has completed, so replies reach processHomeResponse in submission order.
	 */
	private static ArrayList<HomeRequest> homeRequestQueue = new ArrayList<HomeRequest>();
	/**
	 * Set while a home request is running; it blocks checkHomeRequestQueue until the wrapped
	 * listener clears it.
	 */
	private static HomeRequest activeHomeRequest = null;
	
	/** Static variables **/
	private static MyCalendarActivity _instance;
	/**
	 * One AsyncFacebookRunner per Facebook object, created together with that object in
	 * getFacebook.
	 */
	private static HashMap<Facebook, AsyncFacebookRunner> mAsyncRunners;
	/**
	 * Facebook objects cached by app id; logoutFacebook empties the map so later calls build fresh
	 * objects.
	 */
	private static HashMap<String, Facebook> mFacebooks;
	protected static Context backupContext = null; //A way to get the context even if one isn't currently bound (usually for runnables)
	/**
	 * Cached by getSharedPreferences; it stays null until some context is available.
	 */
	protected static SharedPreferences prefs = null;
	// Cached values, saved to files between app instances
	private static String mobileUserId = null; //Mobile ID of the client
	/**
	 * Parsed account JSON loaded lazily from FILE_ACCOUNT; null means nothing loaded or no
	 * account.
	 */
	private static JSONObject mobileAccountDetails = null;
	/**
	 * Launch type of the last tracked intent, or an empty string; addServerParams sends it as
	 * last_source whenever it is non-null.
	 */
	private static String lastSource = null;
	private static Config config = null;
	protected static JSONObject fb_me = null;
	private static String GCMRegId = null;
	private static JSONArray dialogs = null;
	private static HashMap<String,JSONObject> dialogsShown = null;
	/**
	 * True between starting a Facebook authorize and its outcome; onActivityResult forwards the
	 * result only while it is set, and onResume skips the login check meanwhile.
	 */
	private static boolean runFacebookAuthorize = false;
	/**
	 * App id of the pending authorize, so onActivityResult reaches the same cached Facebook object
	 * that started it.
	 */
	private static String runFacebookAuthorizeAppId = null;
	/**
	 * An intent waiting for endLoginCheck when no lastIntent is pending; onCreate and
	 * endLoginCheck clear it after reading it.
	 */
	protected static Intent nextIntent = null;
	/**
	 * Owner phone number, name and email are filled lazily from the telephony service and device
	 * accounts and kept for the life of the process.
	 */
	protected static String ownerPhoneNumber = null;
	protected static String ownerName = null;
	protected static String ownerEmail = null;
	protected static String ownerEmailType = null;
	/**
	 * Map a phone hash to a contact name and to the raw number; loadPhoneMappings fills both.
	 */
	protected static HashMap<String,String> phoneNameMapping = null;
	protected static HashMap<String,String> phoneNumberMapping = null;
	
	/** Static timers **/
	private static Timer settingsSaveTimer = null;
	
	/**
	 * Commits the edit and also schedules an account settings upload; callers that must not
	 * trigger an upload use the two-argument form with false.
	 */
	protected static void commitSharedPreferences(SharedPreferences.Editor editor) {
		commitSharedPreferences(editor, true);
	}

	/**
	 * commit() writes synchronously, so the delayed settings timer later reads the new values.
	 */
	protected static void commitSharedPreferences(SharedPreferences.Editor editor, boolean saveToAccount) {
		editor.commit();
		if (saveToAccount)
			accountSaveSettings();
	}
	
	/**
	 * Prefers this activity as context and falls back to backupContext; returns null when neither
	 * is set. The file is named after this class's toString().
	 */
	protected static SharedPreferences getSharedPreferences() {
		if (prefs == null) {
			Context ctxt = getMyCalendar();
			if (ctxt == null)
				ctxt = backupContext;
			if (ctxt != null)
				prefs = ctxt.getSharedPreferences(MyCalendarActivity.class.toString(), MODE_PRIVATE);
		}
		return prefs;
	}
	
	/**
	 * Reads from the shared file, but when that file lacks the key, switches to this activity's
	 * own getPreferences file if that file holds the key. A key found in neither file returns the
	 * shared file, which may be null.
	 */
	protected static SharedPreferences getSharedPreferencesReader(String forKey) {
		SharedPreferences sprefs = getSharedPreferences();
		if (sprefs == null || !sprefs.contains(forKey)) {
			if (getMyCalendar() != null) {
				// mPrefs is created lazily on the first fallback lookup.
				if (getMyCalendar().mPrefs == null)
					getMyCalendar().mPrefs = getMyCalendar().getPreferences(MODE_PRIVATE);
				if (getMyCalendar().mPrefs.contains(forKey))
					sprefs = getMyCalendar().mPrefs;
			}
		}
		return sprefs;
	}
	
	/**
	 * True when either the shared file or this activity's own preferences holds the key.
	 */
	public static boolean hasPreference(String key) {
		SharedPreferences sprefs = getSharedPreferencesReader(key);
		return sprefs.contains(key);
	}
	
	/**
	 * Each typed getter returns defValue when no preferences file is reachable or the key is
	 * missing.
	 */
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
		// A value stored under this key with another type makes getLong throw ClassCastException;
		// it is logged and defValue is returned.
		if (sprefs != null) {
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
		if (emailPattern == null)
			emailPattern = Pattern.compile(EMAIL_REGEX);
		return emailPattern;
	}

	/**
	 * Values of the INTENT_LAUNCH_TYPE extra that performLaunchType dispatches on.
	 */
	public final static String INTENT_LAUNCH_DIALOG = "dialog";
	public final static String INTENT_LAUNCH_BIRTHDAY = "birthday";
	public final static String INTENT_LAUNCH_NOTIFICATION = "notification";
	public final static String INTENT_LAUNCH_CONTACTS_REMINDER = "contactsReminder";
	public final static String INTENT_LAUNCH_FACEBOOK_REMINDER = "facebookReminder";
	public final static String INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER = "facebookInviteReminder";
	public final static String INTENT_LAUNCH_GCM = "gcm";
	/**
	 * Extra key that launching intents use to carry one of the values above; processIntent also
	 * records it as lastSource.
	 */
	public final static String INTENT_LAUNCH_TYPE = "MyCalendarLaunchIntent";
	
	/**
	 * Shown activities, most recent first; showAlert calls with a null context attach their dialog
	 * to the first entry.
	 */
	protected static ArrayList<Activity> displayedActivities = null;
	
	public static void setBackupContext(Context ctxt) {
		backupContext = ctxt;
	}
	
	public static Context getContext() {
		return getMyCalendar() != null ? getMyCalendar() : backupContext;
	}
	
	/**
	 * Set in onCreate; null until the first instance is created, so static helpers fall back to
	 * backupContext.
	 */
	public static MyCalendarActivity getMyCalendar() {
		return _instance;
	}
	
	/**
	 * Resolves a string resource by name in this package; returns null when no context is
	 * available.
	 */
	public static String translate(String resource_name) {
		Context ctxt = getMyCalendar();
		if (ctxt == null)
			ctxt = backupContext;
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
	
	/**
	 * Falls back to this activity when no activity has registered itself.
	 */
	public static Activity getDisplayedActivity() {
		if (displayedActivities != null && displayedActivities.size() > 0)
			return displayedActivities.get(0);
		return getMyCalendar();
	}
	
	/**
	 * Removing before add(0) moves an already listed activity to the front and keeps each activity
	 * in the list at most once.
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
	
	/**
	 * This activity's private preferences, used only as a read fallback in
	 * getSharedPreferencesReader.
	 */
	private SharedPreferences mPrefs;
	TabHost mTabHost;
	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	protected Billing.Service billingService = null;
	/**
	 * Alerts currently on screen, added in showAlert and removed on dismiss; checkDialogs shows a
	 * server dialog only when this set is empty.
	 */
	protected HashSet<Dialog> showingDialogs = new HashSet<Dialog>();
	/**
	 * Millisecond time of the last dialog check; the import flows also set it, which postpones
	 * server dialogs by DIALOGS_CHECK_DELAY.
	 */
	protected long lastDialogsCheck = 0;
	/**
	 * True between onResume and onPause; it decides whether intents are handled now or deferred
	 * and whether requests are tagged background.
	 */
	protected boolean resumed = false;
	/**
	 * True from startLoginCheck (or logout) until endLoginCheck; while set, intents wait in
	 * lastIntent and setDialogs does not show new dialogs.
	 */
	protected boolean inLoginCheck = false;
	/**
	 * Intent deferred until endLoginCheck, where it is processed and cleared.
	 */
	protected Intent lastIntent = null;
	protected boolean adLoaded = false;

	/**
	 * Whether a non-interstitial ad is showing; checkAds uses it to decide whether the close
	 * button is visible.
	 */
	protected boolean adDisplayed = true;
	
	protected Dialog splashScreenDialog = null;
	
	/**
	 * Work queued by runOnResume while paused; onResume drains it in insertion order.
	 */
	protected ArrayList<Runnable> onResumeRunnables = null;
	
	public Billing.Service getBillingService() {
	    return billingService;
	}
	
	/**
	 * Registers the service with SubscriptionManager so that its static subscription checks and
	 * purchase prompts go through it.
	 */
	private void initBillingService() {
		billingService = new Billing.Service();
		billingService.setContext(getBaseContext());
		Billing.SubscriptionManager.setBillingService(billingService);
	}

	/**
	 * Counts as completed once the first launch has been recorded, even if the flag itself was
	 * never set. Example: flag absent but PREFS_FIRST_LAUNCH true gives true; isFirstLaunch(false)
	 * only reads.
	 */
	public static boolean isFacebookStepCompleted() {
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
	
	/**
	 * Runs only when language-specific app ids exist and multi_appid_always is off. It then starts
	 * a Facebook login with the main APPID, at most once a day, and only for users who joined more
	 * than a day ago. All times here are in seconds.
	 */
	public void checkCentralAuth() {
		if (!getConfig().multiAppIdAlways() && getConfig().getFBLanguageAppIds().size() > 0) {
			// With no joined value stored, the default is now, so the 24-hour test fails until the
			// server supplies joined.
			long joined = getPreferenceLong(PREFS_JOINED, new Date().getTime() / 1000);
			long now = new Date().getTime() / 1000;
			if (now - joined > (60 * 60 * 24)) { //Joined at least 24 hours ago
				long lastCentralAuth = getPreferenceLong(PREFS_LAST_CENTRAL_AUTH, 0);
				if (now - lastCentralAuth > (60 * 60 * 24)) { //1 day cooldown
					// The time is stored before the login starts, so a failed or cancelled login
					// still waits a full day; false keeps this key out of the account upload.
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putLong(PREFS_LAST_CENTRAL_AUTH, now);
					commitSharedPreferences(editor, false);
					// Every outcome of this login is ignored.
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
	
	/**
	 * True when no reminder was ever recorded, or when at least 561600000 ms have passed. Example:
	 * last reminder at T, now T+561600000 gives true, and T+561599999 gives false.
	 */
	public static boolean needsFacebookInviteReminder() {
		return !hasPreference(PREFS_LAST_FACEBOOK_INVITE_REMINDER) 
			|| (new Date().getTime() - getPreferenceLong(PREFS_LAST_FACEBOOK_INVITE_REMINDER, 0)) >= 561600000; //6.5 days
	}

	/**
	 * Reminders count as enabled until the user turns them off.
	 */
	public static boolean remindersEnabled() {
		return getPreferenceBoolean(PREFS_REMINDERS_ENABLED, true);
	}

	public static void setRemindersEnabled(boolean enabled) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_REMINDERS_ENABLED, enabled);
		commitSharedPreferences(editor);
	}

	/**
	 * Stored as seconds after midnight; the default is 60*60*10 = 36000.
	 */
	public static int remindersTimeOfDay() {
		return getPreferenceInt(PREFS_REMINDERS_TIME_OF_DAY, (60 * 60 * 10)); //Default to 10 AM
	}

	/**
	 * Birthday alarms are rescheduled at once so the new time applies without waiting for the next
	 * launch.
	 */
	public static void setRemindersTimeOfDay(int timeOfDay) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt(PREFS_REMINDERS_TIME_OF_DAY, timeOfDay);
		commitSharedPreferences(editor);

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
	
	/**
	 * Shows the "email confirmed" alert if forced or if a previous call left
	 * PREFS_SHOW_CONFIRMATION_SUCCESS set. The alert appears only when the activity is resumed;
	 * otherwise the flag is stored so the onResume call, which passes false, shows it later.
	 */
	public static void showEmailConfirmResult(boolean forceShow) {
		MyCalendarActivity activity = getMyCalendar();
		boolean isShown = forceShow || getPreferenceBoolean(PREFS_SHOW_CONFIRMATION_SUCCESS, false);
		if (isShown) {
			if (activity != null && activity.resumed) {
				activity.showAlert(activity, translate(R.string.success), translate(R.string.email_confirmed));
				// Cleared only if present, and without an account upload.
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
	 * The flag records that the first launch is done, so its absence means this is the first
	 * launch. With set=true, the first call also turns on the contacts and Facebook reminders, and
	 * every later call returns false.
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
	
	/**
	 * Records the first launch before starting the Facebook import prompt.
	 */
	public void firstLaunch() { //Anything that must happen once on first launch
		isFirstLaunch(true);
		promptFBImport();
	}
	
	/**
	 * Loaded lazily from PREFS_FB_ME; stored text that does not parse leaves it null.
	 */
	public static JSONObject getFBMe() {
		if (fb_me == null) {
			String info = getPreferenceString(PREFS_FB_ME, null);
			if (info != null) {
				try {
					fb_me = new JSONObject(info);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return fb_me;
	}
	
	/**
	 * Runs only with a valid session for the language app id; on success it refreshes the cache
	 * and the stored copy without an account upload, and every error is ignored.
	 */
	public static void updateFBMe() {
		if (hasFBSession()) {
			Bundle params = new Bundle();
			
			getFacebookRunner().request("me", params, new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onComplete(String response, Object state) {
					JSONObject jObject = null;
					
					try {
						jObject = new JSONObject(response);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (jObject != null) {
						fb_me = jObject;
						
						SharedPreferences.Editor e = getSharedPreferences().edit();
						e.putString(PREFS_FB_ME, fb_me.toString());
						commitSharedPreferences(e, false);
					}
				}

				@Override
				public void onIOException(IOException e, Object state) {
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
				}

				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
				}
			});
		}
	}
	
	/**
	 * Switches to the import tab, then shows either the checklist dialog or a yes/no alert. Every
	 * path continues the launch flow with checkAccount when the email inviter comes first, or
	 * checkEmailFlow otherwise. Declining marks the Facebook step completed here; accepting leaves
	 * that to importFacebook.
	 */
	public void promptFBImport() {
		showImporter();
		
		// The checklist is the default when the config has no "checklist" key.
		if (getConfig().checklistFlow()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CheckListFlowDialog(MyCalendarActivity.this, new Runnable() {
						@Override
						public void run() {
							if (getConfig().emailInviterFirst()) {
								checkAccount();
							} else {
								checkEmailFlow();
							}
						}
					}).show();
				}
			});
		} else {
			showAlert(null, translate(R.string.import_string) + " " + translate(R.string.from_facebook), translate(R.string.begin_facebook_import), true, new Runnable() {
				@Override
				public void run() {
					importFacebook(MyCalendarActivity.this, new Runnable() {
						@Override
						public void run() {
							if (getConfig().emailInviterFirst()) {
								checkAccount();
							} else {
								checkEmailFlow();
							}
						}
					});
				}
			}, new Runnable() {
				@Override
				public void run() {
					setFacebookStepCompleted(true);
					
					if (getConfig().emailInviterFirst()) {
						checkAccount();
					} else {
						checkEmailFlow();
					}
				}
			});
		}
	}
	
	public void importContacts() {
		importContacts(false);
	}
	
	public void importContacts(Bundle extras) {
		Intent contactsIntent = new Intent(getBaseContext(), ContactsActivity.class);
		contactsIntent.putExtras(extras);
		startActivityForResult(contactsIntent, 0);
	}
	
	public void importContacts(boolean firstLaunch) {
		Bundle extras = new Bundle();
		
		if (firstLaunch) {
			extras.putBoolean("firstLaunch", true);
		}
		
		importContacts(extras);
	}
	
	public void importFacebook(final Activity context) {
		importFacebook(context, null);
	}
	
	public void importFacebook(final Activity context, final Runnable whenFinished) {
		importFacebook(context, whenFinished, false);
	}
	
	public void importFacebook(final Activity context, final Runnable whenFinished, final boolean quickInviter) {
		importFacebook(context, whenFinished, quickInviter, false);
	}
	
	public void importFacebook(final Activity context, final Runnable whenFinished, final boolean quickInviter, final boolean autoSend) {
		importFacebook(context, whenFinished, quickInviter, autoSend, 1);			
	}
	
	/**
	 * Logs in with the language app id, fetches the friend list and continues in one of two modes.
	 * The full import stores friends as calendar contacts and shows the inviter; quickInviter only
	 * shows the inviter for friends without the app. retries counts the restarts allowed after a
	 * failed fetch, and the shorter overloads pass 1.
	 */
	public void importFacebook(final Activity context, final Runnable whenFinished, final boolean quickInviter, final boolean autoSend, final int retries) {				
		// Resetting the check time postpones server dialogs by DIALOGS_CHECK_DELAY while the
		// import runs.
		lastDialogsCheck = new Date().getTime();
		
		trackFBImportAttempt();
		
		FacebookInviterActivity.includeEmailOnce = false;
		
		// Login error, Facebook error and cancel all show the same alert and then run
		// whenFinished, so the caller's flow still continues.
		final Runnable onLoginError = new Runnable() {
			@Override
			public void run() {
				showAlert(context, translate(R.string.error_importing), translate(R.string.error_while_importing), false, whenFinished);
			}
		};
		
		final String fbAppId = getFBLangAppId();
		
		requireFBLogin(fbAppId, new Facebook.DialogListener() {
			@Override		
			public void onComplete(Bundle values) {				
				// Not cancelable, so it stays until the fetch ends in the success path or in
				// onError.
				final ProgressDialog dialog = ProgressDialog.show(context, "", ((!quickInviter ? translate(R.string.importing) : translate(R.string.loading)) + "..."));
				dialog.setCancelable(false);
				
				// On any fetch failure, while retries remain, it drops the session, reports
				// facebook_import_error and starts the whole import again with one retry fewer.
				// Otherwise it shows an error and then runs whenFinished. Example: retries=1
				// fails, the restart with retries=0 fails, and the alert appears.
				final Runnable onError = new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (retries > 0) {
							logoutFacebook();
							importFacebook(context, whenFinished, quickInviter, autoSend, retries - 1);
							
							homeRequest("facebook_import_error", null, null);
						} else {
							showAlert(context, translate(R.string.error), translate(R.string.error_importing), false, whenFinished);
						}
					}
				};
				
				final Runnable query = new Runnable() {
					@Override
					public void run() {									
						Bundle params = new Bundle();
						// Only these fields are requested per friend;
						// CalendarContact.createFromFBData and the inviter read from them.
						params.putString("fields", "name,first_name,last_name,birthday,installed,devices");									
						getFacebookRunner(fbAppId).request("me/friends", params, new AsyncFacebookRunner.RequestListener() {
							@Override
							public void onComplete(String response, Object state) {
								try {
									JSONObject jObject = new JSONObject(response);
									JSONArray data = jObject.optJSONArray("data");
									
									// An empty or missing friend list goes to onError as well, so
									// it also uses up a retry.
									if (data != null && data.length() > 0) {
										trackFBImported(data.length());
										
										// Only the full import turns friends into calendar
										// contacts, skipping entries createFromFBData rejects; the
										// calendar is saved only if at least one contact was
										// created.
										if (!quickInviter) {
											ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
											
											for (int i = 0; i < data.length(); i++) {
												CalendarContact contact = CalendarContact.createFromFBData(data.getJSONObject(i));
												
												if (contact != null) {
													contacts.add(contact);
												}
											}
											
											CalendarLoader.addContacts(context, contacts);
											
											if (contacts.size() > 0) {
												CalendarLoader.save(context);
											}
										}
										
										dialog.dismiss();
									
										final ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
										
										// Quick mode drops friends whose installed flag is true;
										// full mode keeps every friend object.
										for (int i = 0; i < data.length(); i++) {
											JSONObject j = data.optJSONObject(i);
											
											if (j != null && (!quickInviter || !j.optBoolean("installed", false))) {
												dataList.add(j);
											}
										}
										
										// Shared end of every mode. The full import shows a
										// summary alert and the calendar tab, and whenFinished
										// runs when that alert's button is pressed. Quick mode
										// runs whenFinished directly.
										final Runnable atEnd = new Runnable() {
											@Override public void run() {
												if (!quickInviter) {
													showAlert(context, translate(R.string.imported), translate(R.string.facebook_birthdays_imported) + ".  " + translate(R.string.will_receive_notifications) + "!", false, whenFinished);
													
													showCalendar();
												} else {
													if (whenFinished != null) {
														whenFinished.run();
													}
												}
												
												// Every mode that reaches the end marks the Facebook
												// step completed and reports the invite step finished.
												setFacebookStepCompleted(true);
												getMyCalendar().updateCreateAccountStatus(CREATE_ACCOUNT_STEP_FBINVITEFINISHED);
											}
										};
										
										// When Facebook requests are off in the config, the
										// inviter is skipped and atEnd runs at once. Otherwise the
										// inviter receives the filtered friends as a JSON string
										// and calls atEnd when it finishes.
										final Runnable showInviter = new Runnable() {
											@Override
											public void run() {
												if (getConfig().fbRequests()) {								
													Intent inviterIntent = new Intent(getBaseContext(), FacebookInviterActivity.class);										
													inviterIntent.putExtra(FacebookInviterActivity.INTENT_FBDATA, new JSONArray(dataList).toString());
													inviterIntent.putExtra(FacebookInviterActivity.INTENT_QUICKMODE, quickInviter);
													
													FacebookInviterActivity.onFinished(atEnd);
													
													startActivityForResult(inviterIntent, 0);
												} else {
													atEnd.run();
												}
											}
										};
										
										// Full import with autoSend selects contacts through
										// FacebookInviterLoader and sends them without showing the
										// inviter, passing atEnd for both outcomes. The other two
										// cases show the inviter.
										if (!quickInviter) {
											if (autoSend) {
												JSONArray fbData = new JSONArray(dataList);
												
												// loadInBackground is called directly, so it runs on
												// the thread that delivered the Facebook response.
												final ArrayList<CalendarContact> autoContacts = new FacebookInviterLoader(context, fbData).loadInBackground();
												
												context.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														FacebookInviterActivity.sender(context, autoContacts, atEnd, atEnd);
													}
												});
											} else {
												context.runOnUiThread(showInviter);
											}
										} else {
											context.runOnUiThread(showInviter);
										}
										
										// Fills any owner gender, birthday and email that are
										// still missing from the Facebook profile.
										populateOwnerProperties();
									} else {
										onError.run();
									}
								} catch (JSONException e) {
									onError.run();
								}
							}

							@Override
							public void onIOException(IOException e, Object state) {
								onError.run();
							}

							@Override
							public void onFileNotFoundException(FileNotFoundException e, Object state) {
								onError.run();
							}

							@Override
							public void onMalformedURLException(MalformedURLException e, Object state) {
								onError.run();
							}

							@Override
							public void onFacebookError(FacebookError e, Object state) {
								onError.run();
							}
						});
					}
				};

				query.run();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				onLoginError.run();
			}

			@Override
			public void onError(DialogError e) {
				onLoginError.run();
			}

			@Override
			public void onCancel() {
				onLoginError.run();
			}
		});
	}
	
	public void importEmails(final Activity context) {
		importEmails(context, null);
	}
	
	/**
	 * Shows the contacts permission screen until the user has accepted it once, then the email
	 * inviter. whenFinished runs after a success alert when invites were attempted, directly when
	 * none were, or after the user confirms skipping the permission.
	 */
	public void importEmails(final Activity context, final Runnable whenFinished) {
		lastDialogsCheck = new Date().getTime();
		
		final Runnable atEnd = new Runnable() {
			@Override
			public void run() {
				// lastInvitesAttempted is read from the inviter's static state after it has
				// finished.
				if (EmailInviterActivity.lastInvitesAttempted > 0) {
					showAlert(context, translate(R.string.success), translate(R.string.birthday_requests_sent) + "!", false, whenFinished);
				} else {
					if (whenFinished != null) {
						context.runOnUiThread(whenFinished);
					}
				}
			}
		};
		
		final Runnable showInviter = new Runnable() {
			@Override
			public void run() {
				Intent inviterIntent;
				
				// Both inviter variants report completion through EmailInviterActivity.onFinished,
				// so atEnd runs for either one.
				if (getConfig().emailInviterFF()) {
					inviterIntent = new Intent(getBaseContext(), EmailInviterFFActivity.class);
					
					EmailInviterActivity.onFinished(atEnd);
				} else {
					inviterIntent = new Intent(getBaseContext(), EmailInviterActivity.class);
					
					EmailInviterActivity.onFinished(atEnd);
				}
				
				startActivityForResult(inviterIntent, 0);
			}
		};
				
		// A full-screen dialog without a title that cannot be dismissed with back; it closes only
		// through accept or a confirmed skip.
		final Runnable promptPermissions = new Runnable() {
			@Override
			public void run() {
				final Dialog d = new Dialog(context, R.style.MyCalendar_FullScreenDialog); 
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				d.setContentView(R.layout.contacts_permission);
				d.setCancelable(false);
				
				((TextView) d.findViewById(android.R.id.text1)).setText(getConfig().contactsPermissionDescription());
				((TextView) d.findViewById(android.R.id.text2)).setText(getConfig().contactsPermissionTerms());
				
				View skip = d.findViewById(R.id.skip_permission);
				skip.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Skipping first asks for confirmation. The negative button, labelled
						// skip, dismisses the permission screen and continues; the positive
						// button, labelled continue, leaves the screen open.
						MyCalendarActivity.getMyCalendar().showAlert(context, translate(R.string.are_you_sure), translate(R.string.why_complete_sms), true, null, new Runnable() {
							@Override
							public void run() {
								d.dismiss();
								
								if (whenFinished != null) {
									context.runOnUiThread(whenFinished);
								}
							}
						}, translate(R.string.continue_text), translate(R.string.skip));
					}
				});
				
				d.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Acceptance is remembered without an account upload, so later imports go
						// straight to the inviter.
						SharedPreferences.Editor e = getSharedPreferences().edit();
						e.putBoolean(PREFS_AUTHORIZED_CONTACTS, true);
						commitSharedPreferences(e, false);
						
						context.runOnUiThread(showInviter);
						d.dismiss();
					}
				});
				
				d.show();
			}
		};
		
		if (getPreferenceBoolean(PREFS_AUTHORIZED_CONTACTS, false) == false) {
			context.runOnUiThread(promptPermissions);
		} else {
			context.runOnUiThread(showInviter);
		}	
	}
		
	/**
	 * Applies only to free builds without a pro subscription. With no recorded prompt it always
	 * prompts; later prompts need a positive repeat interval and more than that many milliseconds
	 * since the last one. Example: a config value of 86400 becomes 86400000 ms, so a prompt two
	 * days ago allows another. The prompt itself waits for the billing support check and needs
	 * billing to be supported.
	 */
	public void checkPromptProUpgrade() {
		if (isFree() && !hasProSubscription() && (!hasPreference(PREFS_LAST_PRO_UPGRADE_PROMPT) || ((getConfig().getProSubscriptionsRepeatInterval() > 0) && (new Date().getTime() - getPreferenceLong(PREFS_LAST_PRO_UPGRADE_PROMPT, 0) > getConfig().getProSubscriptionsRepeatInterval())))) {
			Billing.SubscriptionManager.setOnBillingSupportChecked(new Runnable() {
				@Override
				public void run() {
					if (Billing.SubscriptionManager.isBillingSupported()) {
						promptProUpgrade();
					}
				}
			});
		}
	}
	
	/**
	 * Picks a weighted-random subscription id and does nothing when none is configured. The prompt
	 * time is stored before the alert, so closing it still counts toward the repeat interval. The
	 * steps are tracked as prompted, then okayed or closed.
	 */
	public void promptProUpgrade() {
		final String subscriptionId = getConfig().getProSubscription();
		
		if (subscriptionId != null) {			
			SharedPreferences.Editor e = getSharedPreferences().edit();
			e.putLong(PREFS_LAST_PRO_UPGRADE_PROMPT, new Date().getTime());
			commitSharedPreferences(e, false);

			showAlert(null, translate(R.string.app_name_pro), translate(R.string.upgrade_to_pro_and_receive) + "\n" + "-" + translate(R.string.backup_birthday_data) + "\n" + "-" + translate(R.string.ad_free_experience) + "\n" + "-" + translate(R.string.more_premium_features), true, new Runnable() {
				@Override
				public void run() {
					trackSubscriptionAction("okayed", subscriptionId);
					
					Billing.SubscriptionManager.promptPurchase(subscriptionId);
				}
			}, new Runnable() {
				@Override
				public void run() {
					trackSubscriptionAction("closed", subscriptionId);
				}
			}, translate(R.string.okay), translate(R.string.no_thanks));
			
			trackSubscriptionAction("prompted", subscriptionId);
		}
	}
	
	/**
	 * A null contact opens the editor with no calendarContactId extra.
	 */
	public void editBirthday(CalendarContact contact) {
		Intent myIntent = new Intent(getBaseContext(), EditBirthdayActivity.class);
		
		if (contact != null)
			myIntent.putExtra("calendarContactId", contact.getId());
		
		startActivityForResult(myIntent, 0);
	}
	
	public void showEditBirthdays() {
		Intent myIntent = new Intent(getBaseContext(), EditBirthdaysActivity.class);
		startActivityForResult(myIntent, 0);
	}
	
	public void showEditAccount() {
		Intent myIntent = new Intent(getBaseContext(), MyCalendarAccount.EditProfileActivity.class);
		startActivityForResult(myIntent, 0);
	}
	
	/**
	 * Tab switches are posted to the UI thread because callers include network callbacks.
	 */
	public void showCalendar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyCalendarActivity.this.mTabsAdapter.setCurrentTabByTag("calendar");
			}
		});
	}
	
	public void showAlerts() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyCalendarActivity.this.mTabsAdapter.setCurrentTabByTag("alerts");
			}
		});
	}
	
	public void showUpcoming() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyCalendarActivity.this.mTabsAdapter.setCurrentTabByTag("upcoming");
			}
		});
	}
	
	public void showImporter() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MyCalendarActivity.this.mTabsAdapter.setCurrentTabByTag("import");
			}
		});
	}
	
	public void openURL(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	/**
	 * Each shorter overload fills the remaining arguments with defaults: not a choice, no
	 * callbacks, default button texts, not cancelable and no close button.
	 */
	public void showAlert(Activity context, String title, String message) {
		showAlert(context, title, message, false);
	}
	
	public void showAlert(Activity context, String title, String message, boolean isChoice) {
		showAlert(context, title, message, isChoice, null);
	}
	
	public void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback) {
		showAlert(context, title, message, isChoice, callback, null);
	}
	
	public void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel) {
		showAlert(context, title, message, isChoice, callback, oncancel, null);
	}
	
	public void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText) {
		showAlert(context, title, message, isChoice, callback, oncancel, okayText, null);
	}
	
	public void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText, String cancelText) {
		showAlert(context, title, message, isChoice, callback, oncancel, okayText, cancelText, false, false);
	}
	
	public void showAlert(Activity context, String title, String message, boolean isChoice, Runnable callback, Runnable oncancel, String okayText, String cancelText, boolean cancelable) {
		showAlert(context, title, message, isChoice, callback, oncancel, okayText, cancelText, cancelable, false);
	}


	/**
	 * A null context means the front-most displayed activity, and the dialog is built and shown on
	 * that activity's UI thread. The positive button dismisses the dialog and runs callback. The
	 * negative button, present only when isChoice, runs oncancel, and so does the optional close
	 * button.
	 */
	public void showAlert(Activity context, final String title, final String message, final boolean isChoice, final Runnable callback, final Runnable oncancel, final String okayText, final String cancelText, final boolean cancelable, final boolean useCloseButton) {
		if (context == null) {
			context = getDisplayedActivity();
		}
		
		// Default labels are resolved on the calling thread, before the post.
		final String okayButtonText = okayText == null ? translate(R.string.okay) : okayText;
		final String cancelButtonText = cancelText == null ? translate(R.string.cancel) : cancelText;
		final Activity finalContext = context;

		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
               	builder.setCancelable(cancelable);
               	builder.setTitle(title);					
               	builder.setMessage(message);
				builder.setInverseBackgroundForced(true);
               	builder.setPositiveButton(okayButtonText, new DialogInterface.OnClickListener() {
	           		public void onClick(DialogInterface dialog, int which) {
	           			dialog.dismiss();
	           			if (callback != null) {
	           				callback.run();
	           			}
	           		}
	           	});
               	
               	View closeButton = null;
               	RelativeLayout.LayoutParams params = null;
               	// The close button view is pinned to the top-left corner and added to the dialog
               	// after it is shown.
               	if (useCloseButton) {
	               	//create custom close dialog
	               	closeButton = finalContext.getLayoutInflater().inflate(R.layout.dialog_close, null);
	   				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	   				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	   				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               	}
               	
               	// AlertDialog closes itself after a button click, so this handler only runs
               	// oncancel.
               	if (isChoice) {
               		builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(final DialogInterface dialog, final int which) {
            				if (oncancel != null) {
            					oncancel.run();
            				}
            			}
            		});
               	}
				
               	final AlertDialog alert = builder.create();
				// Nothing is shown while this activity is finishing, and the callbacks then never
				// run.
				if (!isFinishing()) {
					alert.show();
					
               		if (closeButton != null && params != null) {
    	   				// Added after show(), once the dialog's own layout exists.
    	   				alert.addContentView(closeButton, params);
    	   				closeButton.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
    	 					@Override
    						public void onClick(final View v) {
    	 						alert.dismiss();
    	 						if (oncancel != null) {
    	        					oncancel.run();
    	        				}
    						}
    	 				});
               		}
               		
					// Tracked until dismissed so checkDialogs does not stack a server dialog on
					// top of an open alert.
					showingDialogs.add(alert);
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface dialog) {
							showingDialogs.remove(alert);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Pre-fills the picker with the stored birthday or today's date. A chosen date is stored
	 * before onSuccess runs, while cancel runs onFailure; back does not close the picker.
	 * confirmIfExists is not read here.
	 */
	public void promptOwnerBirthday(final boolean confirmIfExists, final DatePickerDialog.OnDateSetListener onSuccess, final Runnable onFailure) {
		final Activity context = getDisplayedActivity();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Date birthDate = MyCalendarActivity.getOwnerBirthDate();
				if (birthDate == null) {
					birthDate = new Date();
				}
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(birthDate);
				
				DatePickerDialog.OnDateSetListener onSet = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
						// monthOfYear is 0-based here, and setOwnerBirthDate stores it 1-based.
						MyCalendarActivity.setOwnerBirthDate(year, monthOfYear, dayOfMonth);
						if (onSuccess != null) {
							onSuccess.onDateSet(view, year, monthOfYear, dayOfMonth);
						}
					}
				};
				DatePickerDialog pickerDialog = new DatePickerDialog(context, onSet, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				pickerDialog.setTitle(MyCalendarActivity.translate(R.string.confirm_birthday));
				pickerDialog.setCancelable(false);
				pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MyCalendarActivity.translate(R.string.cancel), new DialogInterface.OnClickListener() {
		    		public void onClick(final DialogInterface dialog, final int which) {
		    			if (onFailure != null) {
		    				onFailure.run();
		    			}
		    		}
		    	});
				pickerDialog.show();
			}
		});
	}
	
	public void reportProblem() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		// The intent does not have a URI, so declare the "text/plain" MIME
		// type
		emailIntent.setType("text/plain");
        
        // The support address goes in EXTRA_EMAIL as a one-element array.
        String email = getEmail();
        
		// Put the TO, SUBJECT, and TEXT extras in
		// the intent
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { email });
		
        String mobileId = getMobileUserId();
		String subject = MyCalendarActivity.translate(R.string.app_name);
		// Builds the subject from translated parts. Example: a free build with version 2.1 and
		// mobile id 42 gives "<app name> <free> <support> v2.1 [#42]".
		if (MyCalendarActivity.isFree()) {
			subject += " " + MyCalendarActivity.translate(R.string.free);
		}
		subject += " " + MyCalendarActivity.translate(R.string.support);
		String appVersion = MyCalendarActivity.getAppVersion();
		if (appVersion != null) {
			subject += " v" + appVersion;
		}
		if (mobileId != null) {
			subject += " [#" + mobileId + "]";
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, MyCalendarActivity.translate(R.string.support_message_body));
		// Without a mail app a short toast is shown instead of failing.
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
            Toast.makeText(this, MyCalendarActivity.translate(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Uses the saved app id, which is null when nothing is saved or the saved id is no longer
	 * configured; getFacebook then falls back to getFBAppId.
	 */
	public static AsyncFacebookRunner getFacebookRunner() {
		return getFacebookRunner(getFBSavedAppId());
	}
	
	/**
	 * getFacebook creates a runner whenever it creates a Facebook object, so a runner is found
	 * here unless mAsyncRunners was never filled.
	 */
	public static AsyncFacebookRunner getFacebookRunner(String fbAppId) {
		Facebook fb = getFacebook(fbAppId);
		AsyncFacebookRunner runner = null;
		if (fb != null) {
			if (mAsyncRunners != null) {
				runner = mAsyncRunners.get(fb);
			}
		}
		
		return runner;
	}
	
	public static Facebook getFacebook() {
		return getFacebook(null);
	}
	
	/**
	 * Caches one Facebook object per app id, and a null id means getFBAppId(). When the session is
	 * not valid, the stored token and expiry are applied only if they were saved for this same app
	 * id, so a token is never moved between app ids.
	 */
	public static Facebook getFacebook(String fbAppId) {
		if (fbAppId == null) {
			fbAppId = getFBAppId();
		}
		
		if (mFacebooks == null) {
			mFacebooks = new HashMap<String, Facebook>();
		}
		
		Facebook fb = mFacebooks.get(fbAppId);
		if (fb == null) {
			fb = new Facebook(fbAppId);
			mFacebooks.put(fbAppId, fb);
			
			if (mAsyncRunners == null) {
				mAsyncRunners = new HashMap<Facebook, AsyncFacebookRunner>();
				
			}
			mAsyncRunners.put(fb, new AsyncFacebookRunner(fb));
		}
		
		if (!fb.isSessionValid()) {
			// restore the saved session only if it belongs to this app id
			String savedAppId = getPreferenceString(PREFS_FB_APP_ID, null);
			String access_token = getPreferenceString(PREFS_FB_ACCESS_TOKEN, null);
	        long expires = getPreferenceLong(PREFS_FB_ACCESS_EXPIRES, 0);
	        if (savedAppId != null && savedAppId.equals(fbAppId)) {
				if (access_token != null) {
					fb.setAccessToken(access_token);
				}
				// 0 is the default for "not stored", so it is not applied.
				if (expires != 0) {
					fb.setAccessExpires(expires);
				}
			}
		}
		
		return fb;
	}
	
	/**
	 * Removes the stored credentials first, which also schedules an account upload. Then, if a
	 * session is still valid, it logs out on a background task, and finally it forgets every
	 * cached Facebook object.
	 */
	public static void logoutFacebook() {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(PREFS_FB_APP_ID);
		editor.remove(PREFS_FB_ACCESS_TOKEN);
        editor.remove(PREFS_FB_ACCESS_EXPIRES);
        MyCalendarActivity.commitSharedPreferences(editor);
        
        // The saved app id was just removed, so getFBSavedAppId returns null here and the object
        // for getFBAppId() is used.
        if (getFacebook(getFBSavedAppId()).isSessionValid()) {
        	new AsyncTask<Void, Void, Void>() {
    			@Override
    			protected Void doInBackground(final Void... params) {
    				try {
    					MyCalendarActivity.getFacebook(getFBSavedAppId()).logout(getContext());
    				} catch (MalformedURLException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    				return null;
    			}
    		}.execute();
        }
        
        mFacebooks.clear();
	}
	
	/**
	 * @return the boolean whether currently in screenshot mode.
	 */
	public static boolean screenShotMode() {
		return false;
	}

	/**
	 * True if any active subscription's product id appears in the configured pro ids; an empty
	 * config list gives false.
	 */
	public static boolean hasProSubscription() {
		ArrayList<String> proSubscriptions = getConfig().getProSubscriptions();
		ArrayList<Billing.SubscriptionManager.SubscriptionState> activeSubscriptions = Billing.SubscriptionManager.getActiveSubscriptions();
		for (int i = 0; i < activeSubscriptions.size(); i++) {
			Billing.SubscriptionManager.SubscriptionState sub = activeSubscriptions.get(i);
			if (sub != null && sub.getProductId() != null) {
				if (proSubscriptions.contains(sub.getProductId())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Every package whose name does not end in ".mycalendarplus" counts as free. screenShotMode
	 * returns false, so this check runs.
	 */
	public static boolean isFree() {
		boolean isFree = false;
		if (!screenShotMode()) {
			String pName = getContext().getPackageName();
			if (pName != null) {
				if (!pName.endsWith(".mycalendarplus")) {
					isFree = true;
				}
			} else {
				isFree = true;
			}
		}
		
		return isFree;
	}
	public static boolean isPaid() {
		return !isFree();
	}
	
	/**
	 * Returns null when the package info has no versionName or cannot be found.
	 */
	public static String getAppVersion() {
		//get versionName from app
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			String versionName = pInfo.versionName;
			if (versionName != null) {
				return versionName;
			}	
		} catch (PackageManager.NameNotFoundException e) {	
		}
		
		return null;
	}
	
	/**
	 * The home server base URL can be overridden through the home.url system property.
	 */
	public static String getHomeUrl() {
		return System.getProperty("home.url", "https://home.example/m");
	}
	
	/**
	 * Accepts the saved id only if it is the main APPID or one of the current language app ids.
	 * When a config update drops that id, this returns null and the saved session is no longer
	 * restored.
	 */
	public static String getFBSavedAppId() {
		String savedAppId = getPreferenceString(PREFS_FB_APP_ID, null);
		if (savedAppId != null) {
			Set<String> validAppIds = new HashSet<String>();
			validAppIds.add(getConfig().getFBAppId());
			validAppIds.addAll(getConfig().getFBLanguageAppIds().values());
			if (validAppIds.contains(savedAppId)) {
				return savedAppId;
			} else {
				//never use a saved Facebook app id that isn't in the configured list
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Looks up the default locale's language, lower-cased, in APPLANGIDS and falls back to "en".
	 * Example: "fr" with ids for en and fr gives the fr id, while "de" gives the en id. Returns
	 * null when neither exists.
	 */
	public static String getFBLangAppId() {
		//find what the primary language is
        String primary_lang = Locale.getDefault().getLanguage().split("/[\\s]*[-_][\\s]*/")[0].toLowerCase();
        
        String langAppId = getConfig().getFBLanguageAppIds().get(primary_lang);
        if (langAppId == null) { //fallback to English for non-supported langs
        	langAppId = getConfig().getFBLanguageAppIds().get("en");
        }
        
        return langAppId;
	}
	
	/**
	 * Uses the language app id when one is configured, otherwise the config's main APPID.
	 */
	public static String getFBAppId() {
		getPreferenceLong(PREFS_JOINED, new Date().getTime() / 1000L);
		
		String langAppId = getFBLangAppId();
        if (langAppId == null) {
        	return getConfig().getFBAppId();
        } else {
        	return langAppId;
        }
	}
	
	public static String[] getFBPermissions() {
		return getConfig().getFBPermissions();
	}
	
	public static String getEmail() {
		return "help@support.example";
	}
	
	public static String getTermsOfServiceUrl() {
		return "http://www.site.example/terms.php";
	}
	
	public static String getPrivacyPolicyUrl() {
		return "http://www.site.example/privacy.php";
	}
	
	/**
	 * Runs whenever either map is still null. It queries contacts that have a non-empty name and a
	 * phone number, then each contact's numbers. Both maps are keyed by SMSSender.getPhoneHash,
	 * and the first contact seen for a hash keeps it.
	 */
	public static void loadPhoneMappings() {
		if (phoneNameMapping == null || phoneNumberMapping == null) {
			if (phoneNameMapping == null) {
				phoneNameMapping = new HashMap<String, String>();
			}
			if (phoneNumberMapping == null) {
				phoneNumberMapping = new HashMap<String, String>();
			}
			ContentResolver cr = getContext().getContentResolver();
			String select = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
					+ ContactsContract.Contacts.DISPLAY_NAME + " != '' ) AND ("
					+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'))";
			
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, 
			         new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, 
			         select, null, null); 

			while (cur.moveToNext()) {
				// HAS_PHONE_NUMBER is read as a string and parsed to an int.
				int numberCount = Integer.parseInt(cur.getString(cur.getColumnIndex( 
						ContactsContract.Contacts.HAS_PHONE_NUMBER))); 
			    if (numberCount > 0) { // already ensured by the select
			        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			        if (name != null && name.length() > 0) {
			            // One query per contact, run on the calling thread; its cursor is closed
			            // after the numbers are read.
			            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
		                         new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, 
		                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
		                         new String[]{id}, null); 
		            
			            while (pCur.moveToNext()) {
			            	String phoneNo = pCur.getString(pCur.getColumnIndex( 
	                              ContactsContract.CommonDataKinds.Phone.NUMBER));
			            	String pHash = SMSSender.getPhoneHash(phoneNo);
			            	if (!phoneNameMapping.containsKey(pHash)) {
			            		phoneNameMapping.put(pHash, name);
			            	}
			            	if (!phoneNumberMapping.containsKey(pHash)) {
			            		phoneNumberMapping.put(pHash, phoneNo);
			            	}
			            }
			            pCur.close();
			        }
			    }
			}
			cur.close();
		}
	}
	/**
	 * The first lookup runs the whole contacts scan on the calling thread; later lookups use the
	 * maps.
	 */
	public static String getNameFromPhoneHash(String phoneHash) {
		loadPhoneMappings();
		return phoneNameMapping.get(phoneHash);
	}
	public static String getPhoneFromPhoneHash(String phoneHash) {
		loadPhoneMappings();
		return phoneNumberMapping.get(phoneHash);
	}
	
	/**
	 * Fills only the owner fields still empty: gender (male or female only), birthday and Facebook
	 * email. Every request error is ignored.
	 */
	protected static void populateOwnerProperties() {
		//grab various parts of data from facebook
		Bundle params = new Bundle();
		params.putString("fields", "name,first_name,last_name,birthday,gender,email");
		getFacebookRunner().request("me", params, new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
			}
			@Override
			public void onIOException(IOException e, Object state) {
			}
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
			}
			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
			@Override
			public void onComplete(final String response, final Object state) {
				Log.i("response", response);
				JSONObject json = null;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//Let's read all the relevant fields from Facebook
				if (json != null) {
					//set the gender if we don't have it
					String gender;
					if (MyCalendarActivity.getOwnerGender() == null) {
						gender = json.optString("gender", null);
						if (gender != null) {
							if (gender.equals(GENDER_MALE) || gender.equals(GENDER_FEMALE)) {
								MyCalendarActivity.setOwnerGender(gender);
							}
						}
					}
					
					//set the birthday if it's not set
					int birth_month;
					int birth_day;
					int birth_year = -1;
					if (MyCalendarActivity.getOwnerBirthDate() == null) {
						String birth_string = json.optString("birthday", null);
						if (birth_string != null) {
							// The birthday arrives as MM/DD or MM/DD/YYYY, and each part is parsed
							// as a float and truncated. A missing or non-positive year becomes the
							// current year. Example: "07/04" gives month 7-1 = 6 (July), day 4 and
							// this year.
							if (birth_string.split("/").length >= 2) {
								String[] parts = birth_string.split("/");
								birth_month = (int)Float.parseFloat(parts[0]);
								birth_day = (int)Float.parseFloat(parts[1]);
								if (parts.length >= 3) {
									birth_year = (int)Float.parseFloat(parts[2]);
								}
								if (birth_year <= 0) {
									GregorianCalendar calendar = new GregorianCalendar();
									birth_year = calendar.get(Calendar.YEAR);
								}
								MyCalendarActivity.setOwnerBirthDate(birth_year, birth_month - 1 + Calendar.JANUARY, birth_day);
							}
						}
					}
					
					if (MyCalendarActivity.getOwnerFacebookEmail() == null) {
						String email = json.optString("email", null);
						if (email != null) {
							MyCalendarActivity.setOwnerFacebookEmail(email);
						}
					}
			    }
			}
		});
	}
	
	public static String getOwnerFacebookEmail() {
		return getPreferenceString(PREFS_FACEBOOK_API_EMAIL, null);
	}
	
	/**
	 * A null email writes nothing but still commits and schedules an account upload.
	 */
	public static void setOwnerFacebookEmail(String fbEmail) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		if (fbEmail != null) {
			editor.putString(PREFS_FACEBOOK_API_EMAIL, fbEmail);
		}
		MyCalendarActivity.commitSharedPreferences(editor, true);
	}
	
	/**
	 * Does nothing when both names are null; otherwise a null name removes its key.
	 */
	protected static void setOwnerSpouseName(String first_name, String last_name) {
		if (first_name != null || last_name != null) {
			final SharedPreferences.Editor editor = getSharedPreferences().edit();
			if (first_name != null) {
				editor.putString(PREFS_SPOUSE_FIRSTNAME, first_name);
			} else {
				editor.remove(PREFS_SPOUSE_FIRSTNAME);
			}
			if (last_name != null) {
				editor.putString(PREFS_SPOUSE_LASTNAME, last_name);
			} else {
				editor.remove(PREFS_SPOUSE_LASTNAME);
			}
			MyCalendarActivity.commitSharedPreferences(editor, false);
		}
	}
	public static String getOwnerSpouseLastName() {
		return getPreferenceString(PREFS_SPOUSE_LASTNAME, null);
	}
	public static String getOwnerSpouseFirstName() {
		return getPreferenceString(PREFS_SPOUSE_FIRSTNAME, null);
	}
	
	/**
	 * Takes a 0-based Calendar month and stores it 1-based. Example: Calendar.MARCH (2) is stored
	 * as 3.
	 */
	protected static void setOwnerAnniversary(int year, int monthOfYear, int dayOfMonth) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
			editor.putInt(PREFS_ANNIVERSARY_MONTH, monthOfYear + 1 + Calendar.JANUARY);
			editor.putInt(PREFS_ANNIVERSARY_DAY, dayOfMonth);
			editor.putInt(PREFS_ANNIVERSARY_YEAR, year);
		
		MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	/**
	 * Returns null unless month, day and year are all positive. The time of day is the current
	 * time, because the calendar starts at now and only the date is set.
	 */
	public static Date getOwnerAnniversary() {
		int anniversary_month = getPreferenceInt(PREFS_ANNIVERSARY_MONTH, -1);
		int anniversary_day = getPreferenceInt(PREFS_ANNIVERSARY_DAY, -1);
		int anniversary_year = getPreferenceInt(PREFS_ANNIVERSARY_YEAR, -1);
		
		Date time = null;
		if (anniversary_month > 0 && anniversary_day > 0 && anniversary_year > 0) {
			GregorianCalendar calendar = new GregorianCalendar();
			
			calendar.set(anniversary_year, anniversary_month - 1 + Calendar.JANUARY, anniversary_day);
			time = calendar.getTime();
		}

		return time;
	}
	
	public static String getOwnerGender() {
		return getPreferenceString(PREFS_GENDER, null);
	}
	
	public static void setOwnerGender(String gender) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
		if (gender == null) {
			editor.remove(PREFS_GENDER);
		} else {
			editor.putString(PREFS_GENDER, gender);
		}
		MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	/**
	 * Same conversion as the anniversary: Calendar.DECEMBER (11) is stored as 12.
	 */
	protected static void setOwnerBirthDate(int year, int monthOfYear, int dayOfMonth) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
			editor.putInt(PREFS_BIRTH_MONTH, monthOfYear + 1 + Calendar.JANUARY);
			editor.putInt(PREFS_BIRTH_DAY, dayOfMonth);
			editor.putInt(PREFS_BIRTH_YEAR, year);
		
		MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	/**
	 * Converts the stored 1-based month back. Example: stored 12/25/1990 gives Calendar month 11;
	 * any missing part gives null.
	 */
	public static Date getOwnerBirthDate() {
		int birth_month = getPreferenceInt(PREFS_BIRTH_MONTH, -1);
		int birth_day = getPreferenceInt(PREFS_BIRTH_DAY, -1);
		int birth_year = getPreferenceInt(PREFS_BIRTH_YEAR, -1);
		
		Date time = null;
		if (birth_month > 0 && birth_day > 0 && birth_year > 0) {
			GregorianCalendar calendar = new GregorianCalendar();
			
			calendar.set(birth_year, birth_month - 1 + Calendar.JANUARY, birth_day);
			time = calendar.getTime();
		}

		return time;
	}
	
	public static boolean isOwnerBirthYearPrivate() {
		return getPreferenceBoolean(PREFS_BIRTH_YEAR_PRIVATE, false);
	}
	
	public static void setOwnerBirthYearPrivate(boolean priv) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
			editor.putBoolean(PREFS_BIRTH_YEAR_PRIVATE, priv);
		
		MyCalendarActivity.commitSharedPreferences(editor, false);
	}
	
	/**
	 * Cached after the first non-null read; a null from getLine1Number is read again on the next
	 * call.
	 */
	public static String getOwnerPhoneNumber() {
		if (ownerPhoneNumber == null) {
			TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);  
			ownerPhoneNumber = tm.getLine1Number();
		}
		return ownerPhoneNumber;
	}
	
	/**
	 * Null without an account; otherwise it is the account JSON's login_email.
	 */
	public static String getAccountEmail() {
		String email = null;
		if (MyCalendarActivity.getMobileAccountId() != null) {
			email = MyCalendarActivity.getMobileAccountDetails().optString("login_email", null);
		}
		return email;
	}
	
	/**
	 * Names of email-like accounts with Facebook ranked before Google, with duplicates dropped so
	 * only the first occurrence is kept.
	 */
	public static ArrayList<String> getSelectableEmails() {
		ArrayList<Account> accounts = getOwnerEmailAccounts(new String[] { ACCOUNT_TYPE_FACEBOOK, ACCOUNT_TYPE_GOOGLE });
		
		ArrayList<String> selectable = new ArrayList<String>();
		HashMap<String, Boolean> listedEmails = new HashMap<String, Boolean>();
		for (int i = 0; i < accounts.size(); i++) {
			String email = accounts.get(i).name;
			if (email != null) {
				//this is an actual email address associated with the account
				if (!listedEmails.containsKey(email)) {
					//prevent duplicates
					listedEmails.put(email, true);
					selectable.add(email);
				}
			}
		}
		
		return selectable;
	}
	
	public static String getOwnerEmail(String limitType) {
		if (limitType == null) {
			return getOwnerEmail();
		} else {
			ArrayList<String> emails = getOwnerEmails(limitType);
			return emails.size() > 0 ? emails.get(0) : null;
		}
	}
	
	/**
	 * Takes the first email-like account with Google ranked first, and caches its name and type
	 * for the process. While none is found it stays null and is looked up again.
	 */
	public static String getOwnerEmail() {
		if (ownerEmail == null) {
			ArrayList<Account> emailAccounts = getOwnerEmailAccounts();
			if (emailAccounts.size() > 0) {
				Account emailAccount = emailAccounts.get(0);
				ownerEmail = emailAccount.name;
				ownerEmailType = emailAccount.type;
			}
		}
		
		return ownerEmail;
	}
	public static String getOwnerEmailType() {
		getOwnerEmail();
		return ownerEmailType;
	}
	public static ArrayList<String> getOwnerEmails() {
		return getOwnerEmails(null);
	}
	/**
	 * Keeps the ranking order of getOwnerEmailAccounts; a null type_limit keeps every type.
	 */
	public static ArrayList<String> getOwnerEmails(String type_limit) {
		ArrayList<String> ret = new ArrayList<String>();
		
		ArrayList<Account> emailAccounts = getOwnerEmailAccounts();
		for (int x = 0; x < emailAccounts.size(); x++) {
			Account emailAccount = emailAccounts.get(x);
			if (emailAccount != null && (type_limit == null || (emailAccount.type != null && emailAccount.type.equals(type_limit)))) {
				ret.add(emailAccount.name);
			}
		}
		
		return ret;
	}
	public static ArrayList<Account> getOwnerEmailAccounts() {
		return getOwnerEmailAccounts(new String[] { ACCOUNT_TYPE_GOOGLE, ACCOUNT_TYPE_FACEBOOK });
	}
	/**
	 * Keeps the device accounts whose name matches EMAIL_REGEX, then sorts them by type priority.
	 */
	public static ArrayList<Account> getOwnerEmailAccounts(String[] type_privilege) {
		AccountManager mgr = AccountManager.get(MyCalendarActivity.getContext()); 
		Account[] accs = mgr.getAccounts();

		ArrayList<Account> emailAccounts = new ArrayList<Account>();
		for (int x = 0; x < accs.length; x++) {
			String email = accs[x].name;
			Pattern emailPattern = getEmailPattern();
			Matcher matcher = emailPattern.matcher(email);
			if (matcher.find()) {
				emailAccounts.add(accs[x]);
			}
		}
		
		sortAccountTypes(emailAccounts, type_privilege);
		
		return emailAccounts;
	}
	/**
	 * An account's rank is the array length minus the index of its type, or -1 if its type is not
	 * listed, and ranks are sorted highest first. Example with {google, facebook}: google scores
	 * 2, facebook 1, other -1. Collections.sort is stable, so equal ranks keep AccountManager
	 * order.
	 */
	protected static void sortAccountTypes(List<Account> accounts, final String[] types_priority) {
		Collections.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account account1, Account account2) {
				Integer account1EffectiveType = Integer.valueOf(-1), account2EffectiveType = Integer.valueOf(-1);
				for (int x = 0; x < types_priority.length; x++) {
					String type = types_priority[x];
					if (account1EffectiveType.intValue() < 0 && account1.type != null && account1.type.equals(type))
						account1EffectiveType = types_priority.length - x;
					if (account2EffectiveType.intValue() < 0 && account2.type != null && account2.type.equals(type))
						account2EffectiveType = types_priority.length - x;
				}
				return account2EffectiveType.compareTo(account1EffectiveType);
			}
		});
	}
	/**
	 * Uses the part before @ of the first owner email and tries the next email only while that
	 * part is blank. Cached once found.
	 */
	public static String getOwnerName() {
		if (ownerName == null) {
			ArrayList<String> ownerEmails = getOwnerEmails();
			for (int x = 0; x < ownerEmails.size(); x++) {
				String email = ownerEmails.get(x);
				if (email != null) {
					Pattern emailPattern = getEmailPattern();
					Matcher matcher = emailPattern.matcher(email);
					
					if (matcher.find() && matcher.groupCount() > 1) {
						ownerName = matcher.group(1);
						
						if (ownerName != null && ownerName.trim().length() > 0) {
							break;
						}
					}
				}
			}
		}
		
		return ownerName;
	}
	
	public void setFileContents(String filename, String content) {
		setFileContents(getApplicationContext(), filename, content);
	}
	/**
	 * Replaces the whole file in private mode; IO errors are only logged.
	 */
	public static void setFileContents(Context context, String filename, String content) {
		try {
		    FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		    fos.write(content.getBytes());
		    fos.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public String getFileContents(String filename) {
		return getFileContents(getApplicationContext(), filename);
	}
	/**
	 * Returns null when the file is missing or unreadable and an empty string for an existing
	 * empty file.
	 */
	public static String getFileContents(File file) {
		String ret = null;
		
		try {
			if (file.exists()) {
			    InputStream instream = new FileInputStream(file);
			    InputStream inputStream = new BufferedInputStream(instream, 1024);
			    
			    if ( inputStream != null ) {
			        byte[] dataArray = new byte[1024];
			        ret = new String();
			        // Bytes are decoded together, so a character split between two reads stays whole.
			        ByteArrayOutputStream data = new ByteArrayOutputStream();
			        while(true) {
				        int bytesRead = inputStream.read(dataArray, 0, dataArray.length);
				        if (bytesRead == -1)
				        	break;
				        
			        	data.write(dataArray, 0, bytesRead);
				        // After every read, decodes all bytes collected so far with the platform
				        // default charset, so the last value is the whole file.
				        ret = data.toString();
			        }
			        
			        instream.close();
			    }
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return ret;
	}
	public static String getFileContents(Context context, String filename) {
		return getFileContents(context.getFileStreamPath(filename));
	}
	
	/**
	 * Forgets the mobile user id and account details, deleting their files, and marks the user
	 * unidentified. With restart_check, the login check runs again on the UI thread.
	 */
	public static void resetUserState() { resetUserState(true); }
	public static void resetUserState(boolean restart_check) {
		setMobileUserId(null);
		setMobileAccountDetails(null);
		setUserIdentified(false);
		
		if (restart_check && getMyCalendar() != null) {
			getMyCalendar().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getMyCalendar().startLoginCheck();
				}
			});
		}
	}
	/**
	 * Removes every calendar contact and clears all preferences without an upload, which also
	 * makes isFirstLaunch true again. It then forces the unidentified state so the login check
	 * does not identify the user from Google accounts.
	 */
	public static void resetAccount() {
	    CalendarLoader.removeContacts(getContext(), CalendarLoader.getAll(getContext()), false);
    	CalendarLoader.save(getContext());
    	
    	SharedPreferences.Editor editor = getSharedPreferences().edit();
	    editor.clear();
	    commitSharedPreferences(editor, false);
	    
		// Simulate this user's first launch
    	forceUserUnidentified();
    	resetUserState(true);
	}
	
	public static void updateGCMRegistrationId() { updateGCMRegistrationId(null); }
	public static void updateGCMRegistrationId(String old_gcm_id) {
		// TODO: Reattempt on failure
		if (getMobileUserId() != null) {
			// Sent only for known users. The old id goes as gcm_remove, and the current id is
			// added by addServerParams.
			HashMap<String, String> params = new HashMap<String, String>();
			if (old_gcm_id != null)
				params.put("gcm_remove", old_gcm_id);
			homeRequest("gcm", params, null);
		}
	}
	
	/**
	 * The reply's config object is applied by processHomeResponse.
	 */
	public static void updateConfig() {
		// TODO: Reattempt on failure
		homeRequest("config", null, null);
	}
	/**
	 * Built once per process. It starts with no data, so every getter returns its default, then
	 * applies the cached FILE_CONFIG if it parses.
	 */
	public static Config getConfig() {
		if (config == null) {
			config = new Config();
			
			String config_json = getFileContents(getContext(), FILE_CONFIG);
			
			if (config_json != null) {
				try {
					JSONObject configJson = new JSONObject(config_json);
					config.update(configJson);
				} catch (JSONException je) { 
					je.printStackTrace();
				}
			}
		}
		return config;
	}
	
	/**
	 * Writes or deletes the cache file, then replaces the in-memory data; null resets every getter
	 * to its default.
	 */
	public static void setConfig(JSONObject confJson) {
		if (confJson != null) {
			try {
			    FileOutputStream fos = getContext().openFileOutput(FILE_CONFIG, Context.MODE_PRIVATE);
			    fos.write(confJson.toString().getBytes());
			    fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} else {
			File configFile = getContext().getFileStreamPath(FILE_CONFIG);
			if (configFile.exists())
				configFile.delete();
		}
		getConfig().update(confJson);
	}
	
	public static String getGCMRegistrationId() {
		if (GCMRegId == null)
			GCMRegId = getFileContents(getContext(), FILE_GCM_ID);
		return GCMRegId;
	}
	/**
	 * Writes only when the value changes, and null deletes the file. Example: stored "a" and new
	 * "a" skips the write.
	 */
	public static void setGCMRegistrationId(String newRegistrationId) {
		if (GCMRegId == null || newRegistrationId == null || !newRegistrationId.equals(GCMRegId)) {
			GCMRegId = newRegistrationId;
				
			if (GCMRegId != null) {
				try {
				    FileOutputStream fos = getContext().openFileOutput(FILE_GCM_ID, Context.MODE_PRIVATE);
				    fos.write(GCMRegId.getBytes());
				    fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				File regIdFile = getContext().getFileStreamPath(FILE_GCM_ID);
				if (regIdFile.exists())
					regIdFile.delete();
			}
		}
	}
	
	/**
	 * A missing file leaves the id null, and the file is read again on the next call.
	 */
	public static String getMobileUserId() {
		if (mobileUserId == null)
			mobileUserId = getFileContents(getContext(), FILE_ID);
		
		return mobileUserId;
	}
	
	/**
	 * Same change test as the GCM id: rewrites the file on a change and deletes it for null.
	 */
	protected static void setMobileUserId(String newMobileUserId) {
		if (mobileUserId == null || newMobileUserId == null || !newMobileUserId.equals(mobileUserId)) {
			mobileUserId = newMobileUserId;
			
			if (mobileUserId != null) {
				try {
				    FileOutputStream fos = getContext().openFileOutput(FILE_ID, Context.MODE_PRIVATE);
				    fos.write(mobileUserId.getBytes());
				    fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				File idFile = getContext().getFileStreamPath(FILE_ID);
				if (idFile.exists())
					idFile.delete();
			}
		}
	}
	
	/**
	 * With an id but no stored flag, the user counts as identified.
	 */
	public static boolean isUserIdentified() {
		// If they have no id, they are unidentified
		if (getMobileUserId() == null)
			return false;
		return getPreferenceBoolean(PREFS_USER_IDENTIFIED, true);
	}
	/**
	 * Written without an account upload.
	 */
	public static void setUserIdentified(boolean ident) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_USER_IDENTIFIED, ident);
		
		// If this user is no-longer unidentified, make sure they are no longer force-unidentified
		if (ident == true && isUserForceUnidentified())
			editor.putBoolean(PREFS_FORCE_USER_UNIDENTIFIED, false);
		
		commitSharedPreferences(editor, false);
	}
	public static void forceUserUnidentified() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_FORCE_USER_UNIDENTIFIED, true);
		commitSharedPreferences(editor, false);
	}
	public static boolean isUserForceUnidentified() {
		return getPreferenceBoolean(PREFS_FORCE_USER_UNIDENTIFIED, false);
	}
	
	/**
	 * Loaded lazily from FILE_ACCOUNT; JSON that does not parse leaves it null.
	 */
	public static JSONObject getMobileAccountDetails() {
		if (mobileAccountDetails == null) {
			String accountJson = getFileContents(getContext(), FILE_ACCOUNT);
			if (accountJson != null) {
				try {
					mobileAccountDetails = new JSONObject(accountJson);
				} catch (JSONException je) { 
					je.printStackTrace();
				}
			}
		}
		
		return mobileAccountDetails;
	}
	
	/**
	 * Replaces the cache and the file, or deletes the file for null.
	 */
	protected static void setMobileAccountDetails(JSONObject newMobileAccountDetails) {
		mobileAccountDetails = newMobileAccountDetails;
		
		if (mobileAccountDetails != null) {
			setFileContents(getContext(), FILE_ACCOUNT, mobileAccountDetails.toString());
		} else {
			File idFile = getContext().getFileStreamPath(FILE_ACCOUNT);
			if (idFile.exists())
				idFile.delete();
		}
	}
	
	/**
	 * The account id is the "id" field of the account JSON.
	 */
	public static String getMobileAccountId() {
		JSONObject mad = getMobileAccountDetails();
		return mad != null ? mad.optString("id", null) : null;
	}
	
	public static boolean isMobileAccountConfirmed() {
		return (getMobileAccountId() != null ? getMobileAccountDetails().optBoolean("email_confirmed", false) : false);
	}
	public static boolean isMobileAccountUnconfirmed() {
		return getMobileAccountId() != null && !isMobileAccountConfirmed();
	}
	
	public static boolean isAccountCreationSkipped() { return isAccountCreationSkipped(null, null, null); }
	/**
	 * Returns whether a skip time exists, and only uses the callbacks when prompt_ok or
	 * prompt_cancel is given. Example: skipped at T, then a call at T+2h runs unprompted_cb, while
	 * a call at T+25h shows the prompt.
	 */
	public static boolean isAccountCreationSkipped(Runnable prompt_ok, Runnable prompt_cancel, Runnable unprompted_cb) {
		if (hasPreference(PREFS_ACCOUNT_CREATE_SKIPTIME)) {
			if (prompt_ok != null || prompt_cancel != null) {
				long last_prompt = getPreferenceLong(PREFS_ACCOUNT_CREATE_SKIPTIME, 0);
				long cur_time = new Date().getTime();
				// ACCOUNT_CREATE_SKIPTIME is one day. The skip time is not updated when the prompt is
				// shown, so once a day has passed every call with a prompt callback shows it
				// again.
				if (cur_time - last_prompt >= ACCOUNT_CREATE_SKIPTIME) { // Ask them again every 24 hours
					getMyCalendar().showAlert(null, translate(R.string.create_account), translate(R.string.would_finish_create_account) + "\n\n" +
																				   translate(R.string.no_account_description),
												 true, prompt_ok, prompt_cancel,
												 translate(R.string.finish_account), translate(R.string.remind_me_later));
				} else if (unprompted_cb != null) {
					unprompted_cb.run();
				}
			}
			return true;
		}
		return false;
	}
	
	public static void resumeAccountCreation() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove(PREFS_ACCOUNT_CREATE_SKIPTIME);
		commitSharedPreferences(editor, false);
	}
	/**
	 * Stores the skip time without an upload and tells SettingsActivity to show its skip buttons.
	 */
	public static void skipAccountCreation() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putLong(PREFS_ACCOUNT_CREATE_SKIPTIME, new Date().getTime());
		commitSharedPreferences(editor, false);
		
		Activity myCal = getMyCalendar();
		if (myCal != null)
			SettingsActivity.setAccountSkipButtonsShown(myCal, true);
	}
	
	public static boolean isLocked() {
		return getPreferenceBoolean(PREFS_LOCKED, true);
	}
	public static void setLocked(boolean nowLocked) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
	    editor.putBoolean(PREFS_LOCKED, nowLocked);
	    commitSharedPreferences(editor, false);
	}
	/**
	 * Setting inLoginCheck makes intents received meanwhile wait in lastIntent until the login
	 * flow reaches endLoginCheck.
	 */
	public static void logout() {
		setLocked(true);
		
		// Kick back to lock screen if we're already in MyCalendar
		if (getMyCalendar() != null) {
			getMyCalendar().inLoginCheck = true;
			getMyCalendar().promptLogin();
		}
	}
	
	/**
	 * Checks the session for the language app id, which may differ from the saved app id.
	 */
	public static boolean hasFBSession() {
		// See if they're currently logged into FB
		return getFacebook(getFBLangAppId()).isSessionValid();
	}
	
	public void requireFBLogin(Facebook.DialogListener finalListener) { requireFBLogin(null, finalListener); }
	/**
	 * With a valid session, onComplete(null) runs on the UI thread, so finalListener must be
	 * non-null there. Otherwise the listener is wrapped: every outcome clears
	 * runFacebookAuthorize, and success stores the app id, token and expiry with an upload, then
	 * refreshes the profile and the owner fields.
	 */
	public void requireFBLogin(String appId, final Facebook.DialogListener finalListener) {
		final Facebook fb = getFacebook(appId);
		
		if (fb.isSessionValid()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finalListener.onComplete(null);
				}
			});
		} else {
			final Facebook.DialogListener fullListener = new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					runFacebookAuthorize = false;
					
					SharedPreferences.Editor editor = getSharedPreferences().edit();
				    editor.putString(PREFS_FB_APP_ID, fb.getAppId());
				    editor.putString(PREFS_FB_ACCESS_TOKEN, fb.getAccessToken());
				    editor.putLong(PREFS_FB_ACCESS_EXPIRES, fb.getAccessExpires());
				    commitSharedPreferences(editor);
				    
					if (finalListener != null)
						finalListener.onComplete(values);
					
					updateFBMe();
					populateOwnerProperties();
				}

				@Override
				public void onFacebookError(FacebookError e) {
					runFacebookAuthorize = false;
					if (finalListener != null)
						finalListener.onFacebookError(e);
				}

				@Override
				public void onError(DialogError e) {
					runFacebookAuthorize = false;
					if (finalListener != null)
						finalListener.onError(e);
				}

				@Override
				public void onCancel() {
					runFacebookAuthorize = false;
					if (finalListener != null)
						finalListener.onCancel();
				}
			};
			
			// Set before authorize so onActivityResult forwards the result to this app id's object
			// and onResume does not restart the login check meanwhile.
			runFacebookAuthorize = true;
			runFacebookAuthorizeAppId = fb.getAppId();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fb.authorize(MyCalendarActivity.this, getFBPermissions(), fullListener);
				}
			});
		}
	}
	
	/**
	 * Opens the store app when something handles market links, otherwise the store's web page.
	 */
	public void showUpdatePrompt() {
		showAlert(null, translate(R.string.new_version_available), translate(R.string.new_version_app), false, new Runnable() {
			@Override
			public void run() {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
	    		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		marketIntent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
	    		if (getPackageManager().resolveActivity(marketIntent, 0) != null) {
					getBaseContext().startActivity(marketIntent);
	    		} else {
	    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
	    			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			getBaseContext().startActivity(browserIntent);
	    		}
			}
		});
	}
	public void showRatingPrompt() {
		showAlert(null, translate(R.string.give_5_star_review) + "!", translate(R.string.give_5_star_review_support), true, new Runnable() {
			@Override
			public void run() {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
	    		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		marketIntent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
	    		if (getPackageManager().resolveActivity(marketIntent, 0) != null) {
					getBaseContext().startActivity(marketIntent);
	    		} else {
	    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
	    			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			getBaseContext().startActivity(browserIntent);
	    		}
			}
		});
	}
	
	/**
	 * On cancel it asks for confirmation: continue shows the original prompt again, and skip ends
	 * the prompt.
	 */
	public void promptJustJoined(final String name, final String phoneNumber) {
		showAlert(null, String.format(translate(R.string.name_just_joined), name),
						String.format(translate(R.string.prompt_add_name), name), true,
						new Runnable() {
							@Override
							public void run() {
								requestBirthday(SMSSender.getPhoneHash(phoneNumber));
							}
						},
						new Runnable() {
							@Override
							public void run() {
								showAlert(null,
										  translate(R.string.are_you_sure),
										  String.format(translate(R.string.no_reminders_name), name),
									  true,
									  new Runnable() {
										  @Override
										  public void run() {
											  promptJustJoined(name, phoneNumber);
										  }
									  }, null,
									  translate(R.string.continue_text),
									  translate(R.string.skip));
							}
						},
						translate(R.string.send_request), translate(R.string.cancel));
	}
	
	// MobileCalendar Backend Interaction
	public void getMobileUserDetails(AsyncHTTP.HttpListener callback) {
		// Sends the Google account emails with the detect action; processHomeResponse stores any
		// id and account from the reply before the callback runs.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("emails", new JSONArray(getOwnerEmails(ACCOUNT_TYPE_GOOGLE)).toString());
		homeRequest("detect", params, callback);
	}
	
	// Anytime something occurs in MC just track it in the background
	public void trackLoad() {
		// The action is "first" while no mobile user id exists, otherwise "load".
		String action = "load";
		if (getMobileUserId() == null)
			action = "first";
		
		homeRequest(action, null, null);
	}
	
	public void trackContactsStats(JSONObject cd) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("cd", cd.toString());
		homeRequest("cstats2", params, null);
	}
	
	public void trackContactsInvited(int contacts_selected, int contacts_attempted, int contacts_invited, int contacts_blocked) {
		// Nothing is sent when all four counts are zero, and any successful invite turns off the
		// contacts reminder.
		if (contacts_selected > 0 || contacts_attempted > 0 || contacts_invited > 0 || contacts_blocked > 0) {
			if (contacts_invited > 0) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putBoolean(PREFS_REMIND_CONTACTS, false);
				commitSharedPreferences(editor);
			}
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("nsel", String.valueOf(contacts_selected));
			params.put("natt", String.valueOf(contacts_attempted));
			params.put("ninv", String.valueOf(contacts_invited));
			params.put("nblo", String.valueOf(contacts_blocked));
			homeRequest("cinviteresult", params, null);
		}
	}
	
	public void trackFBImportAttempt() {
		homeRequest("fbimportattempt", null, null);
	}
	
	/**
	 * Any import result turns off the Facebook reminder, even when the count is zero.
	 */
	public void trackFBImported(int num_imported) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFS_REMIND_FACEBOOK, false);
		commitSharedPreferences(editor);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("num", String.valueOf(num_imported));
		homeRequest("fbimportresult", params, null);
	}
	
	public void filterSMS(JSONArray phoneHashes, AsyncHTTP.HttpListener listener) {
		// Sends the hashes with the request message; the listener receives the raw server reply.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", phoneHashes.toString());
		
		// Use the sender's message format if one is set
		String smsMessage = translate(R.string.sms_birthday_request);
		if (SMSSender.messageFormat != null)
			smsMessage = SMSSender.messageFormat;
		
		params.put("message", String.format(smsMessage, "")); // For filtering, don't send personal name
		
		// If the owner's name is unknown, send a generic title
		if (getOwnerName() == null)
			params.put("title", translate(R.string.your_friend));
		
		homeRequest("attempt_sms", params, listener);
	}
	
	
	public void filterEmail(JSONArray emailhashes, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", emailhashes.toString());
		
	    String messageFormat = MyCalendarActivity.translate(R.string.sms_birthday_request);
	    if (SMSSender.messageFormat != null) {
	    	messageFormat = SMSSender.messageFormat;    
	    }
		
		// String.format with "" leaves the name slot of the message empty.
		params.put("message", String.format(messageFormat,""));
		if (getOwnerName() == null) params.put("title", MyCalendarActivity.translate(R.string.your_friend));

		homeRequest("attempt_emails", params, listener);
	}
	
	public void requestBirthday(String phoneHash) {
		JSONArray hashes = new JSONArray();
		hashes.put(phoneHash);
		requestBirthdays(hashes);
	}

	/**
	 * Sends the hashes through filterSMS without a listener.
	 */
	public void requestBirthdays(JSONArray phoneHashes) {
		filterSMS(phoneHashes, null);
	}
	
	/**
	 * The error flag is added only when sending failed.
	 */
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
	
	/**
	 * Sends the request ids as a JSON array together with accept as "1" or "0".
	 */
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

	/**
	 * purchase_token is sent only when given.
	 */
	public static void trackSubscriptionAction(String action, String subscriptionId, String purchase_token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sub_action", action);
		params.put("sub_id", subscriptionId);
		if (purchase_token != null) params.put("purchase_token", purchase_token);
		
		homeRequest("subscription_stats", params, null);
	}
	
	/**
	 * Null contacts are skipped, and putOpt leaves out null fields. Each field has its own try so
	 * one failure does not drop the others.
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
	
	public static void accountGetContacts() {
		if (getMobileAccountId() != null) {
			homeRequest("account_calendar_get", null, null);
		}
	}
	
	/**
	 * Adding and removing contacts on the account is delegated to CalendarSync.
	 */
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
		// Cancelling the pending timer restarts the 2-second wait on every call. Example: changes
		// at 0 s and 1 s lead to a single upload at about 3 s.
		if (settingsSaveTimer != null) {
			settingsSaveTimer.cancel();
			settingsSaveTimer = null;
		}

		settingsSaveTimer = new Timer();
		settingsSaveTimer.schedule(new TimerTask() {
			public void run() {
				// grab prefs
				SharedPreferences sprefs = MyCalendarActivity.getSharedPreferences();
				// Values are read when the timer fires, so they include every commit made before
				// then; keys not in SYNCED_PREFERENCES are left out.
				Map<String, ?> prefsMap = sprefs.getAll();
				HashMap<String, Object> saved = new HashMap<String, Object>();
				for (int i = 0; i < SYNCED_PREFERENCES.length; i++) {
					String key = SYNCED_PREFERENCES[i];
					if (prefsMap.containsKey(key)) {
						saved.put(key, prefsMap.get(key));
					}
				}
				JSONObject allPrefs = new JSONObject(saved);
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("settings", allPrefs.toString());
				
				// This runs on the Timer thread, and homeRequest posts itself to the main looper.
				MyCalendarActivity.homeRequest("account_settings_save", params, null);
			
				// Clears its own reference so the next call creates a new timer.
				if (settingsSaveTimer != null) {
					settingsSaveTimer.cancel();
					settingsSaveTimer = null;
				}
			}
		}, SETTINGS_TIMER_DELAY);
	}
	public void accountCheckConfirmation(AsyncHTTP.HttpListener listener) {
		homeRequest("account_check_confirmation", null, listener);
	}
	public void updateCreateAccountStatus() {
		updateCreateAccountStatus(CREATE_ACCOUNT_STEP_APPLAUNCH);
	}
	/**
	 * Reported only once a mobile user id exists.
	 */
	public void updateCreateAccountStatus(int step) {
		if (getMobileUserId() != null)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("step", String.valueOf(step));
			homeRequest("create_account_status", params, null);
		}
	}
	/**
	 * On success with an account id, the listener unlocks the app and, for a first account only,
	 * uploads all local contacts. The id was already stored by processHomeResponse, which runs
	 * before this listener.
	 */
	public void createAccount(String email, String password, AsyncHTTP.HttpListener listener) {
		boolean hadAccountBefore = (getMobileAccountId() != null);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("password", password);
		if (email != null) params.put("account_email", email);
		
		params.put("emails", new JSONArray(getSelectableEmails()).toString());	
		
		params.put("birth_year_private", isOwnerBirthYearPrivate() ? "1" : "0");
		
		AsyncHTTP.HttpListener lockListener = new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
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
	/**
	 * Unlocking and fetching the account's data happen in processHomeResponse when the reply
	 * reports account_login success.
	 */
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
	/**
	 * The date is sent as M/D/YYYY with a 1-based month, for example "3/5/2010"; a step is sent
	 * only for values 0 through 2.
	 */
	public void updateAccountAnniversary(Date anniversary, String spouseFirstName, String spouseLastName, int updateStep, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		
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
		
		if (updateStep >= 0 && updateStep <= 2) params.put("step", String.valueOf(updateStep));
		
		homeRequest("account_anniversary", params, listener);
	}
	public void accountForgotPassword(String email, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("account_email", email);
		homeRequest("account_forgot_password", params, listener);
	}
	/**
	 * Calls onError at once when there is no account or it is already confirmed.
	 */
	public void accountResendConfirmation(AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null && !isMobileAccountConfirmed()) {
			homeRequest("account_resend_confirmation", null, listener);
		} else {
			if (listener != null) listener.onError();
		}
	}
	/**
	 * Account reset, unlink and email change do nothing without an account, and their listeners
	 * are not called in that case.
	 */
	public void accountReset(AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null) {
			homeRequest("account_reset", null, listener);
		}
	}
	public void accountUnlink(AsyncHTTP.HttpListener listener) {
		if (getMobileAccountId() != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("emails", new JSONArray(getOwnerEmails(ACCOUNT_TYPE_GOOGLE)).toString());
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
	 * Adds the birth-year privacy flag, anniversary and spouse names to the caller's map, sends it
	 * and schedules a settings upload. Without an account it calls onError.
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
	 * Starts the next home request only when none is active. The wrapping listener catches
	 * listener exceptions, then frees the slot and starts the next request, so one failing call
	 * does not block the rest. A null entry is skipped.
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
				
				// The home request counts as finished only when the server request created for it
				// completes.
				MyCalendarActivity._homeRequest(request.getAction(), request.getParams(), queueListener);
			} else {
				checkHomeRequestQueue();
			}
		}
		
	}
	
	/**
	 * Same pattern for raw POSTs: one in flight at a time, with listener exceptions caught and the
	 * queue advanced after success or error.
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
	
	public static void homeRequest(final String action, final HashMap<String, String> params, final AsyncHTTP.HttpListener listener) {
		// The queues are kept on the UI thread: a call from another thread (the settings save
		// timer, a Facebook callback) is handed to it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					homeRequest(action, params, listener);
				}
			});
			return;
		}
		// The caller's map is queued as it is and is modified later by _homeRequest.
		homeRequestQueue.add(new HomeRequest(action, params, listener));
		checkHomeRequestQueue();
	}
	
	/**
	 * Adds the action and the common parameters to the map, then queues a POST to /ajax/mobile.php
	 * under the home URL. The reply is processed before the caller's listener runs.
	 */
	private static void _homeRequest(String action, HashMap<String, String> params, final AsyncHTTP.HttpListener listener) {
		if (params == null) params = new HashMap<String, String>();
		params.put("action", action);
		params = MyCalendarActivity.addServerParams(params);
		
		String url = MyCalendarActivity.getHomeUrl() + "/ajax/mobile.php";
		
		AsyncHTTP.HttpListener fullListener = new AsyncHTTP.HttpListener() {
			@Override
			public void onSuccess(String response) {
				MyCalendarActivity.processHomeResponse(response);
				if (listener != null) listener.onSuccess(response);
			}
			@Override
			public void onError() {
				if (listener != null) listener.onError();
			}
		};
		
		requestQueue.add(new ServerRequest(url, params, fullListener, null));
		checkRequestQueue();
	}
	
	/**
	 * Each reply key is optional and handled on its own: config, id, account and its confirmation
	 * change, account_calendar, account_login, account_settings, prompts, reminder flags, joined,
	 * dialogs and ebpending. A reply that is not JSON is ignored.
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
			
			// Read before the new account details replace the old ones, so a change to confirmed
			// can be detected.
			boolean wasUnconfirmed = isMobileAccountUnconfirmed();
			
			JSONObject accountInfo = json.optJSONObject("account");
			if (accountInfo != null) {
				setMobileAccountDetails(accountInfo);
				if (getMyCalendar() != null) SettingsActivity.showAccountState(getMyCalendar());
				
				// Example: the old account was unconfirmed and the new one has email_confirmed
				// true, so the resend button is hidden and the confirmation alert is forced.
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
				// Contacts are added and the calendar saved only when at least one entry parsed.
				if (downloadedContacts.size() > 0) {
					CalendarLoader.addContacts(getContext(), downloadedContacts, false);
					CalendarLoader.save(MyCalendarActivity.getContext());
				}
			}
			
			JSONObject accountLogin = json.optJSONObject("account_login");
			// A successful login unlocks, marks the user identified and requests the account's
			// contacts and settings, which arrive in later replies.
			if (accountLogin != null && accountLogin.optBoolean("success", false)) {
				setLocked(false);
				setUserIdentified(true);
				
				accountGetContacts();
				accountGetSettings();
			}

			JSONObject accountSettings = json.optJSONObject("account_settings");
			if (accountSettings != null) {
				// Only String, Boolean, Float and Integer values are written; other value types,
				// such as Long or Double, are not.
				SharedPreferences.Editor editor = MyCalendarActivity.prefs.edit();
				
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
				
				// Written without an upload, so the settings just received are not sent back.
				commitSharedPreferences(editor, false);
			}
			
			// The key's presence with any value shows the prompt.
			if (json.optString("prompt_to_rate", null) != null && getMyCalendar() != null) getMyCalendar().showRatingPrompt();
			if (json.optString("new_version",null) != null && getMyCalendar() != null) getMyCalendar().showUpdatePrompt();
	
			
			SharedPreferences prefs = getSharedPreferences();
			if (json.has("contacts_invited")) {
				int contacts_invited = json.optInt("contacts_invited", 0);
				
				// Written only when the flag is unset or the server reports invites. Example: 3
				// invites sets remind false, while 0 with an existing flag leaves it unchanged.
				if (!prefs.contains(PREFS_REMIND_CONTACTS) || contacts_invited > 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(PREFS_REMIND_CONTACTS, contacts_invited == 0);
					commitSharedPreferences(editor, false);
				}
			}
			if (json.has("fb_imported")) {
				int fb_imported = json.optInt("fb_imported", 0);

				if (!prefs.contains(PREFS_REMIND_FACEBOOK) || fb_imported > 0) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(PREFS_REMIND_FACEBOOK, fb_imported == 0);
					commitSharedPreferences(editor, false);
				}
			}
			
			// Stored in seconds and read by checkCentralAuth.
			if (json.has("joined")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong(PREFS_JOINED, json.optLong("joined"));
				commitSharedPreferences(editor, false);
			}
			
			// New dialog ids may be shown at once by setDialogs.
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

	/**
	 * Sends the parameters as a UTF-8 url-encoded form body with any headers added to the POST,
	 * and AsyncHTTP runs the request and calls the listener. An encoding failure reports onError
	 * synchronously.
	 */
	public static void serverRequest(String url, HashMap<String, String> params, AsyncHTTP.HttpListener listener, HashMap<String, String> headers) {
		HttpPost httppost = new HttpPost(url);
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
			new AsyncHTTP().execute(new AsyncHTTP.HttpRequestAndListener(httppost, listener));
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError();
			}
		}
	}

	/**
	 * Adds the identity, device and owner data that is known and leaves out anything missing.
	 * "background" marks calls made while the activity is not resumed. The Facebook token,
	 * expires_in and fb_me are added only with a valid session. The signature is added last.
	 */
	public static HashMap<String, String> addServerParams(HashMap<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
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
			// Birthday sent with a 1-based month: Calendar month 11 on day 25 of 1990 becomes
			// "12/25/1990".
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
			// Remaining lifetime in milliseconds: the expiry time minus now.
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
		// The raw number and its hash are sent together when the device reports one.
		String phoneNumber = getOwnerPhoneNumber();
		if (phoneNumber != null) {
			params.put("phone_hash", SMSSender.getPhoneHash(phoneNumber));
			params.put("phone_number", phoneNumber);
		}
		// The email type is sent only together with an email.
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
			// An existing "s" is removed first so it is not included in the new signature.
			params.remove("s");
		}
		params.put("s", generateSignature(params));
		return params;
	}

	/**
	 * Sorts the keys, then joins key=value... for each key and takes the MD5. Example: {a=1, b=2}
	 * hashes "a=1...b=2...", and a hex prefix of "00ff" yields "255", so results range from 0 to
	 * 65535. A null value appears as "null".
	 */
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
			raw += key + "=" + value + "...";
		}
		// first four hex digits of the md5, as a decimal number
		return String.valueOf(Integer.parseInt(md5(raw).substring(0, 4), 16));
	}

	/**
	 * Encodes keys and values as UTF-8 and joins them with &, in HashMap iteration order.
	 */
	public static String httpBuildQuery(HashMap<String, String> params) {
		String query = "";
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

	/**
	 * Lower-case hex with two zero-padded digits per byte, so byte 0x0a becomes "0a". Returns an
	 * empty string if MD5 or UTF-8 is unavailable.
	 */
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
				if ((b & 0xff) < 16) {
					hex.append("0");
				}
				hex.append(Integer.toHexString(b & 0xff));
			}
			return hex.toString();
		}
		return "";
	}

	/**
	 * 0 when the dialog has never been shown.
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

	/**
	 * Updates the cached map and rewrites the whole file from it; the stats map from
	 * getDialogStats is never null, so the method returns after writing.
	 */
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
				FileOutputStream fos = getContext().openFileOutput(FILE_DIALOGS_SHOWN, Context.MODE_PRIVATE);
				fos.write(json.toString().getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		File f = getContext().getFileStreamPath(FILE_DIALOGS_SHOWN);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Loaded once per process, with entries that are not objects dropped; returns an empty map
	 * when the file is missing or bad.
	 */
	public static HashMap<String, JSONObject> getDialogStats() {
		if (dialogsShown == null) {
			dialogsShown = new HashMap<String, JSONObject>();
			String data = getFileContents(getContext(), FILE_DIALOGS_SHOWN);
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

	/**
	 * Walks the dialog list in order and stops at the first eligible dialog, optionally limited to
	 * dialog_ids. Eligible means never shown, or a positive repeat_interval has elapsed. It is
	 * shown only when no alert is open, and last_shown is recorded then. Returns true for an
	 * eligible dialog even when an open alert blocked it.
	 */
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
						// Example: repeat_interval 3600 and last shown 7200 s ago gives 7200 >
						// 3600, so the dialog is eligible; with repeat_interval 0 a dialog is
						// shown once.
						long lastShown = getDialogLastShown(dialog_id);
						// repeat_interval is in seconds
						if (lastShown == 0L || (repeatInterval > 0L && (new Date().getTime() - lastShown) / 1000L > repeatInterval)) {
							if (showingDialogs.size() == 0) {
								handleDialog(dialog, new Runnable() {
									@Override
									public void run() {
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

	/**
	 * Collects the old dialog ids, stores the new list (null deletes the file) and replaces the
	 * cache. It then shows dialogs whose ids were not in the old list, but only while resumed and
	 * outside a login check.
	 */
	public static void setDialogs(JSONArray dialogs) {
		HashSet<String> dialog_ids = new HashSet<String>();
		JSONArray oldDialogs = getDialogs();
		for (int i = 0; i < oldDialogs.length(); i++) {
			// Each entry keeps its id in its "dialog" object, as checkDialogs reads it.
			JSONObject dialog = oldDialogs.optJSONObject(i) != null ? oldDialogs.optJSONObject(i).optJSONObject("dialog") : null;
			if (dialog != null) {
				String dialog_id = dialog.optString("id", null);
				if (dialog_id != null) {
					dialog_ids.add(dialog_id);
				}
			}
		}
		if (dialogs != null) {
			try {
				FileOutputStream fos = getContext().openFileOutput(FILE_DIALOGS, Context.MODE_PRIVATE);
				fos.write(dialogs.toString().getBytes());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File f = getContext().getFileStreamPath(FILE_DIALOGS);
			if (f.exists()) {
				f.delete();
			}
		}
		MyCalendarActivity.dialogs = dialogs;
		// show dialogs that were not known before
		if (dialogs != null && getMyCalendar() != null && getMyCalendar().resumed && !getMyCalendar().inLoginCheck) {
			ArrayList<String> newDialogs = new ArrayList<String>();
			for (int i = 0; i < dialogs.length(); i++) {
				JSONObject dialog = dialogs.optJSONObject(i) != null ? dialogs.optJSONObject(i).optJSONObject("dialog") : null;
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
	 * Never returns null: a missing or bad file gives an empty array, which is cached.
	 */
	public static JSONArray getDialogs() {
		if (dialogs == null) {
			String dialogsData = getFileContents(getContext(), FILE_DIALOGS);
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
	 * Converts intent extras to JSON with putOpt and handles the result like a server dialog.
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

	/**
	 * With content_id, fetches the actual dialog from the server and handles that instead, running
	 * onError if the fetch or parse fails. Otherwise it cancels any notification given by
	 * notificationId and shows an alert whose okay button acts by type: fb_inviter, email_inviter,
	 * play_store, web_link or a nested dialog.
	 */
	public void handleDialog(final JSONObject dialog, final Runnable onShown, final Runnable onError) {
		String content_id = dialog.optString("content_id", null);
		if (content_id != null) {
			// the dialog content has to be fetched from the server first
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("content_id", content_id);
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
			if (notificationId > 0) {
				NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationId);
			}
			// With a close button the alert has no negative button, and the close button takes its
			// place.
			showAlert(null, title, content, !useCloseButton, new Runnable() {
				@Override
				public void run() {
					if (type != null) {
						if (type.equals("fb_inviter")) {
							MyCalendarActivity.this.importFacebook(MyCalendarActivity.this);
						} else if (type.equals("email_inviter")) {
							MyCalendarActivity.this.importEmails(MyCalendarActivity.this);
						} else if (type.equals("play_store")) {
							// play_store opens the store app for the given package, or the store's
							// web page when no app handles market links.
							String packageName = dialog.optString("package", null);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("market://details?id=" + packageName));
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
			// Runs as soon as the alert has been posted, not when it appears.
			if (onShown != null) {
				onShown.run();
			}
		}
	}

	public void startLoginCheck() {
		startLoginCheck(false);
	}

	/**
	 * Shows the splash and sets inLoginCheck. An identified user goes straight to the launch
	 * steps. Otherwise the user becomes identified if forceMidRetrieval is set, or if not
	 * force-unidentified and a Google account exists. Without a mobile id, the details are fetched
	 * first and a network error offers a retry.
	 */
	public void startLoginCheck(final boolean forceMidRetrieval) {
		boolean isIdentified = false;
		setSplashShown(true);
		inLoginCheck = true;
		checkAds();
		if (isUserIdentified()) {
			checkLaunchSteps();
		} else {
			// Stored as false first; the computed value is written only once a mobile id is known.
			setUserIdentified(false);
			if (forceMidRetrieval || (!isUserForceUnidentified() && getOwnerEmails(ACCOUNT_TYPE_GOOGLE).size() > 0)) {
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
						// Example: a device with a Google account and no forced state stores true,
						// so nextStep runs the launch steps instead of the identifier dialog.
						MyCalendarActivity.setUserIdentified(identified);
						MyCalendarActivity.this.runOnUiThread(nextStep);
					}

					@Override
					public void onError() {
						MyCalendarActivity.this.showAlert(null, MyCalendarActivity.translate(R.string.connection_error), MyCalendarActivity.translate(R.string.connect_to_internet), false, new Runnable() {
							@Override
							public void run() {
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

	/**
	 * Email-first configs start with the email flow, all others with the Facebook flow; each flow
	 * hands over to the other or to checkAccount.
	 */
	protected void checkLaunchSteps() {
		boolean emailFirst = getConfig().emailInviterFirst();
		if (emailFirst) {
			checkEmailFlow();
		} else {
			checkFBFlow();
		}
	}

	/**
	 * Runs the Facebook step when it is not completed and auth or requests are enabled. With email
	 * first, the import runs only when a session already exists; otherwise the step is marked done
	 * and flow moves to checkAccount. With Facebook first, promptFBImport runs. When the step is
	 * skipped it is marked done and flow continues in config order.
	 */
	protected void checkFBFlow() {
		boolean importFB = !isFacebookStepCompleted();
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
					if (importFB) {
						setFacebookStepCompleted(true);
					}
					checkAccount();
				}
			} else {
				promptFBImport();
			}
		} else {
			if (importFB) {
				setFacebookStepCompleted(true);
			}
			if (emailFirst) {
				checkAccount();
			} else {
				checkEmailFlow();
			}
		}
	}

	/**
	 * Runs the email step when an email inviter is configured and the step is not done; finishing
	 * marks it done and moves to the Facebook flow (email first) or checkAccount. With email first
	 * and no Facebook session, a Facebook login is offered first, and every outcome still runs the
	 * importer.
	 */
	protected void checkEmailFlow() {
		final boolean emailFirst = getConfig().emailInviterFirst(); // if the email importer is first in the initial flow rather than second after Facebook
		final boolean importEmail = !isEmailStepCompleted();

		if (getConfig().emailInviter() && importEmail) {
			final Runnable importer = new Runnable() {
				@Override
				public void run() {
					importEmails(MyCalendarActivity.this, new Runnable() {
						@Override
						public void run() {
							setEmailStepCompleted(true);
							if (emailFirst) {
								checkFBFlow();
							} else {
								checkAccount();
							}
						}
					});
				}
			};

			if (!emailFirst || hasFBSession()) {
				importer.run();
			} else {
				showAlert(null, translate(R.string.import_string) + " " + translate(R.string.from_facebook), translate(R.string.begin_facebook_import), true, new Runnable() {
					@Override
					public void run() {
						final String fbAppId = getFBLangAppId();
						requireFBLogin(fbAppId, new Facebook.DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								importer.run();
							}

							@Override
							public void onFacebookError(FacebookError e) {
								importer.run();
							}

							@Override
							public void onError(DialogError e) {
								importer.run();
							}

							@Override
							public void onCancel() {
								importer.run();
							}
						});
					}
				}, importer);
			}
		} else {
			if (importEmail) {
				setEmailStepCompleted(true);
			}


			if (emailFirst) {
				checkFBFlow();
			} else {
				checkAccount();
			}
		}
	}

	protected void checkAccount() {
		checkAccount(false);
	}

	/**
	 * With a confirmed account (or the check skipped), it resumes creation while the account step
	 * is below 2, else goes to lockCheck. An unconfirmed account asks the server first and, on a
	 * reply, reruns with the check skipped. Without an account it goes to promptCreateAccount.
	 */
	protected void checkAccount(final boolean skipConfirmationCheck) {
		if (getMobileAccountId() != null) {
			if (skipConfirmationCheck || isMobileAccountConfirmed()) {
				int createStep = getMobileAccountDetails().optInt("step", 0);

				boolean stillCreating = createStep < 2;

				if (stillCreating) {
					promptCreateAccount(createStep);
				} else {
					lockCheck();
				}
			} else { // user isn't confirmed yet
				accountCheckConfirmation(new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String response) {
						// processHomeResponse has already applied the reply's account details when
						// this runs.
						checkAccount(true);
					}

					@Override
					public void onError() {
						showAlert(null, translate(R.string.connection_error), translate(R.string.connect_to_internet), false, new Runnable() {
							@Override
							public void run() {
								checkAccount(skipConfirmationCheck);
							}
						}, null, translate(R.string.try_again));
					}
				});
			}
		} else {
			promptCreateAccount();
		}
	}

	/**
	 * When creation was never skipped it starts at step 0. When skipped, it goes to lockCheck
	 * within a day, and after that it asks again: accepting clears the skip and starts, while
	 * declining stores a new skip time.
	 */
	protected void promptCreateAccount() {
		final Runnable success = new Runnable() {
			@Override
			public void run() {
				resumeAccountCreation();
				MyCalendarActivity.this.promptCreateAccount(0);
			}
		};

		final Runnable failure = new Runnable() {
			@Override
			public void run() {
				skipAccountCreation();
				MyCalendarActivity.this.lockCheck();
			}
		};


		Runnable noprompt = new Runnable() {
			@Override
			public void run() {
				MyCalendarActivity.this.lockCheck();
			}
		};

		if (!isAccountCreationSkipped(success, failure, noprompt)) {
			success.run();
		}
	}

	/**
	 * Shows the account creation dialog only for steps 0 and 1, as chosen by getNextShowableStep;
	 * any other step ends with lockCheck.
	 */
	protected void promptCreateAccount(int step) {
		final int nextStep = AccountCreationDialog.getNextShowableStep(step);

		if (nextStep < 2 && nextStep >= 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					(new AccountCreationDialog(MyCalendarActivity.this, nextStep)).show();
					SettingsActivity.setAccountSkipButtonsShown(MyCalendarActivity.this, false);
				}
			});
		} else {
			lockCheck();
		}
	}

	/**
	 * A locked user gets the login dialog unless account creation was skipped; otherwise the login
	 * check ends.
	 */
	protected void lockCheck() {
		if (isLocked() && !isAccountCreationSkipped()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					promptLogin();
				}
			});
		} else {
			endLoginCheck();
		}
	}

	/**
	 * Full-screen dialog without a title that back cannot dismiss.
	 */
	protected Dialog modalDialog(int layout) {
		Dialog d = new Dialog(this, R.style.MyCalendar_FullScreenDialog);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(layout);
		d.setCancelable(false);
		return d;
	}

	protected void promptLogin() {
		promptLogin(false);
	}

	/**
	 * true shows the identifier dialog used when the user is unknown, and false shows the normal
	 * login dialog.
	 */
	protected void promptLogin(boolean identificationStep) {
		if (identificationStep) {
			(new LoginDialog.IdentifierDialog(this)).show();
		} else {
			(new LoginDialog(this, identificationStep)).show();
		}
	}

	/**
	 * Showing twice does not create a second splash; errors from dismiss are logged and the
	 * reference is cleared anyway.
	 */
	public void setSplashShown(boolean shown) {
		if (shown) {
			if (splashScreenDialog == null) {
				splashScreenDialog = modalDialog(R.layout.splash);
				splashScreenDialog.show();
			}
		} else {
			if (splashScreenDialog != null) {
				try {
					splashScreenDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				splashScreenDialog = null;
			}
		}
	}

	/**
	 * The body runs once per login check. It hides the splash and may prompt an upgrade, then
	 * replays a deferred intent (lastIntent first, with nextIntent cleared in either case), then
	 * the invite reminder, then the dialog check. Central auth runs only if none of those took
	 * over. Ads are refreshed in every case.
	 */
	protected void endLoginCheck() {
		if (inLoginCheck) {
			inLoginCheck = false;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setSplashShown(false);
					checkPromptProUpgrade();
				}
			});

			boolean suppressCentralAuth = false;
			boolean suppressDialogCheck = false;

			Intent intent = null;

			// if an intent was paused during loading, pick up processing it where it left off
			if (lastIntent != null) {
				intent = lastIntent;
				lastIntent = null;
				// The push that was opened is not kept to be shown again.
				nextIntent = null;
				// inLoginCheck is already false here, so processIntent acts on the intent now if
				// the activity is resumed.
				processIntent(intent, false);

				suppressCentralAuth = true;
			} else if (nextIntent != null) {
				intent = nextIntent;
				nextIntent = null;
				processIntent(intent, false);

				suppressCentralAuth = true;
			}



			// The invite reminder blocks both the dialog check and central auth, and it moves
			// lastDialogsCheck forward.
			if (getPreferenceBoolean(PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER, false)) {
				performLaunchType(INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER, null);

				Log.i("suppress", "inviter");

				suppressCentralAuth = true;
				suppressDialogCheck = true;
			}

			// check for dialogs at most once every 30 seconds
			long now = (new Date()).getTime();
			if (!suppressDialogCheck) {
				// The dialog check runs only if DIALOGS_CHECK_DELAY (30 s) has passed since
				// lastDialogsCheck. When checkDialogs() returns true, the central auth check is
				// skipped for this pass.
				if ((now - lastDialogsCheck) >= DIALOGS_CHECK_DELAY && checkDialogs()) {
					suppressCentralAuth = true;
				}
			} else {
				lastDialogsCheck = now;
				Log.i("dialog", "suppressing further");
			}

			if (!suppressCentralAuth) {
				checkCentralAuth();
			}
		}

		checkAds(true);
	}

	/**
	 * Tests the DISPLAY_SHOW_CUSTOM bit that onCreate sets.
	 */
	public boolean hasCustomActionBarView() {
		return (getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) > 0;
	}

	public void setCustomActionBarTitle(CharSequence title) {
		TextView titleView = (TextView) findViewById(android.R.id.title);

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public void setCustomActionBarTitle(int titleId) {
		TextView titleView = (TextView) findViewById(android.R.id.title);

		if (titleView != null) {
			titleView.setText(titleId);
		}
	}

	/**
	 * Mirrors the title into the custom title bar when it is in use.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		if (hasCustomActionBarView()) {
			setCustomActionBarTitle(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);

		if (hasCustomActionBarView()) {
			setCustomActionBarTitle(titleId);
		}
	}

	/**
	 * Clears the listeners as well as hiding the buttons, so hidden buttons do nothing.
	 */
	public void hideDirectionButtons() {
		if (hasCustomActionBarView()) {
			Button leftButton = (Button) findViewById(android.R.id.button1);
			Button rightButton = (Button) findViewById(android.R.id.button2);

			leftButton.setOnClickListener(null);
			rightButton.setOnClickListener(null);

			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		}
	}

	public void showDirectionButtons(View.OnClickListener leftListener, View.OnClickListener rightListener) {
		if (hasCustomActionBarView()) {
			Button leftButton = (Button) findViewById(android.R.id.button1);
			Button rightButton = (Button) findViewById(android.R.id.button2);

			leftButton.setOnClickListener(leftListener);
			rightButton.setOnClickListener(rightListener);

			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Goes through TabsAdapter, which updates the visible title if this tag is the current tab.
	 */
	public void setTabHeader(String tag, String headerText) {
		mTabsAdapter.setTabHeader(tag, headerText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, so that static helpers called from here on resolve this activity.
		_instance = this;

		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_MyCalendar);
		setContentView(R.layout.fragment_tabs_pager);


		ActionBar ab = getSupportActionBar();
		ab.setCustomView(R.layout.title_bar);
		// Turns on the custom title view that setTitle and the direction buttons use.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);

		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		// Tab order fixes the pager positions (calendar 0 through settings 4), and the tags are
		// what setCurrentTabByTag looks up.
		mTabsAdapter.addTab(translate(R.string.calendar), translate(R.string.app_name), R.drawable.icon_calendar, mTabHost.newTabSpec("calendar"), CalendarViewActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.upcoming), translate(R.string.upcoming_birthdays), R.drawable.icon_upcoming, mTabHost.newTabSpec("upcoming"), UpcomingActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.add), translate(R.string.add_birthdays), R.drawable.icon_add, mTabHost.newTabSpec("import"), ImportActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.alerts), translate(R.string.alerts), R.drawable.icon_alerts, mTabHost.newTabSpec("alerts"), AlertsActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.settings), translate(R.string.settings), R.drawable.icon_settings, mTabHost.newTabSpec("settings"), SettingsActivity.class, null);

		if (savedInstanceState != null) {
			// Restores the tab saved by onSaveInstanceState.
			mTabsAdapter.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		initAds();

		syncReminders();

		// Tracking only: records the launch source and reports the load, while the launch action
		// waits for endLoginCheck.
		processIntent(getIntent(), true);

		// The launching intent is kept for endLoginCheck, and nextIntent is used only when there
		// is none; nextIntent is then cleared.
		lastIntent = getIntent();
		if (lastIntent == null) {
			lastIntent = nextIntent;
		}
		nextIntent = null;
		setSplashShown(true);

		initBillingService();

		// Registers with GCM only when a sender id is configured. An existing registration id is
		// stored directly; otherwise registration starts asynchronously. Any exception from the
		// device or manifest checks is logged.
		String gcmSenderId = getConfig().GCMSenderId();
		if (gcmSenderId != null) {
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);

				String regId = GCMRegistrar.getRegistrationId(this);

				if (regId == null || regId.equals("")) {
					GCMRegistrar.register(this, gcmSenderId);
				} else {
					setGCMRegistrationId(regId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes a stored notification time once it is in the past, then sets all reminder, birthday
	 * and polling alarms again.
	 */
	protected void syncReminders() {
		if (hasPreference(PREFS_NOTIFICATION_TIME)) {
			long notificationTime = getPreferenceLong(PREFS_NOTIFICATION_TIME, 0);

			if ((new Date()).getTime() >= notificationTime) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.remove(PREFS_NOTIFICATION_TIME);
				commitSharedPreferences(editor);
			}
		}

		NotificationUpdater.setReminders(getApplicationContext());
		NotificationUpdater.BirthdayNotifications.setAlarms(getApplicationContext());
		NotificationUpdater.PollingNotifications.setAlarms(getApplicationContext());
	}

	/**
	 * A launch type equal to the stored PREFS_NEXT_LAUNCH_TYPE is cleared first, so it is handled
	 * only once.
	 */
	protected void performLaunchType(String launchType, Bundle intentExtras) {
		if (launchType != null) {
			// clear single use launches
			if (getPreferenceString(PREFS_NEXT_LAUNCH_TYPE, "").equals(launchType)) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.remove(PREFS_NEXT_LAUNCH_TYPE);
				commitSharedPreferences(editor);
			}

			if (launchType.equals(INTENT_LAUNCH_BIRTHDAY)) {
				showUpcoming();
			} else if (launchType.equals(INTENT_LAUNCH_CONTACTS_REMINDER)) {
				showImporter();

				Bundle extras = new Bundle();
				extras.putBoolean("remindContacts", true);

				importContacts(extras);
			} else if (launchType.equals(INTENT_LAUNCH_FACEBOOK_REMINDER)) {
				showImporter();
				showAlert(null, translate(R.string.import_birthdays), translate(R.string.havent_imported_fb), true, new Runnable() {
					@Override
					public void run() {
						importFacebook(MyCalendarActivity.this);
					}
				}, null, translate(R.string.import_birthdays), translate(R.string.remind_me_later));
			} else if (launchType.equals(INTENT_LAUNCH_FACEBOOK_INVITE_REMINDER)) {
				// Facebook requests take precedence over the email inviter; the reminder flag and
				// its notification are cleared in both cases.
				if (getConfig().fbRequests()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							importFacebook(MyCalendarActivity.this, null, true);
						}
					});
				} else if (getConfig().emailInviter()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							importEmails(MyCalendarActivity.this);
						}
					});
				}

				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putBoolean(PREFS_LAUNCH_FACEBOOK_INVITE_REMINDER, false);
				commitSharedPreferences(editor, false);

				try {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NotificationUpdater.FACEBOOK_INVITE_NOTIFICATION_ID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (launchType.equals(INTENT_LAUNCH_NOTIFICATION)) {
				// intentExtras must be non-null for notification launches; a "tab" value selects
				// that tab and importContacts opens the contacts importer.
				String data_raw = intentExtras.getString("notificationData");
				JSONObject notificationData = null;
				try {
					if (data_raw != null) {
						notificationData = new JSONObject(data_raw);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (notificationData != null) {
					final String tabTag = notificationData.optString("tab", null);

					if (tabTag != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyCalendarActivity.this.mTabsAdapter.setCurrentTabByTag(tabTag);
							}
						});
					}

					boolean importContacts = notificationData.optBoolean("importContacts", false);
					if (importContacts) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								importContacts();
							}
						});
					}
				}
			} else if (launchType.equals(INTENT_LAUNCH_GCM)) {
				handleDialog(intentExtras);
			}
		}
	}

	/**
	 * With trackingOnly, it records lastSource, reports the load if a mobile id exists and reports
	 * the launch step, whatever the state. Otherwise it acts only while resumed and outside a
	 * login check, and otherwise stores the intent as lastIntent.
	 */
	protected void processIntent(Intent intent, boolean trackingOnly) {
		if (intent != null) {
			if (resumed && !inLoginCheck || trackingOnly) {
				Bundle extras = intent.getExtras();
				String source = "";

				if (extras != null) {
					if (extras.containsKey(INTENT_LAUNCH_TYPE)) {
						source = extras.getString(INTENT_LAUNCH_TYPE);
						if (!trackingOnly) {
							performLaunchType(extras.getString(INTENT_LAUNCH_TYPE), extras);
						}
					}
				}

				if (trackingOnly) {
					lastSource = source;
					if (getMobileUserId() != null) {
						trackLoad();
					}

					updateCreateAccountStatus();
				}
			} else {
				lastIntent = intent;
			}
		}
	}

	/**
	 * Every new intent is tracked, then performed now or kept for endLoginCheck.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		processIntent(intent, true);

		if (!inLoginCheck) {
			processIntent(intent, false);
		} else {
			lastIntent = intent;
		}

		syncReminders();
	}

	/**
	 * For free builds without pro, the listener shows the close button for banner ads and hides it
	 * for interstitials or failed loads; otherwise the ad view and button are hidden. The close
	 * button prompts an upgrade for account holders and offers account creation to everyone else.
	 */
	protected void initAds() {
		final AppLovinAdView adView = (AppLovinAdView) findViewById(R.id.adview);
		final Button adClose = (Button) findViewById(R.id.adclose);

		if (isFree() && !hasProSubscription()) {
			AppLovinSdk sdk = AppLovinSdk.getInstance(this);
			sdk.getAdService();

			checkAds();

			if (adView != null && adClose != null) {
				adView.setAdLoadListener(new AppLovinAdLoadListener() {
					@Override
					public void adReceived(AppLovinAd newAd) {
						if (newAd.getSize() == AppLovinAdSize.INTERSTITIAL) {
							adDisplayed = false;
							adClose.setVisibility(View.GONE);
						} else {
							adDisplayed = true;
							adClose.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void failedToReceiveAd(int errorCode) {
						adDisplayed = false;
						adClose.setVisibility(View.GONE);
					}
				});
			}
		} else {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}

			if (adClose != null) {
				adClose.setVisibility(View.GONE);
			}
		}

		if (adClose != null) {
			adClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getMobileAccountId() != null) {
						promptProUpgrade();
					} else {
						showAlert(MyCalendarActivity.this, translate(R.string.remove_ads), translate(R.string.no_account_yet), true, new Runnable() {
							@Override
							public void run() {
								resumeAccountCreation();
								getMyCalendar().startLoginCheck();
							}
						}, null, translate(R.string.create_account), translate(R.string.cancel));
					}
				}
			});
		}
	}

	protected void checkAds() {
		checkAds(false);
	}

	/**
	 * Acts only for free builds that have an ad view, and requests the next ad only after a login
	 * check.
	 */
	protected void checkAds(boolean afterLoginCheck) {
		final AppLovinAdView adView = (AppLovinAdView) findViewById(R.id.adview);
		final Button adClose = (Button) findViewById(R.id.adclose);

		if (isFree() && adView != null) {
			if (hasProSubscription()) {
				adView.setVisibility(View.GONE);

				if (adClose != null) {
					adClose.setVisibility(View.GONE);
				}
			} else {
				adView.setVisibility(View.VISIBLE);

				if (!adLoaded) {
					adLoaded = true;
				}

				if (afterLoginCheck) {
					adView.loadNextAd();
				}

				if (adClose != null) {
					if (adDisplayed) {
						adClose.setVisibility(View.VISIBLE);
					} else {
						adClose.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved tag read back in onCreate to restore the selected tab.
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	/**
	 * Forwards the result only while an authorize is pending; the flag is cleared first so a
	 * result is forwarded once, and any exception is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (runFacebookAuthorize) {
			runFacebookAuthorize = false;

			try {
				getFacebook(runFacebookAuthorizeAppId).authorizeCallback(requestCode, resultCode, data);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		resumed = false;
	}

	/**
	 * Marks resumed, registers as the front activity and refreshes the config. It starts a login
	 * check unless one or a Facebook authorize is running, then syncs calendars and alerts,
	 * refreshes the Facebook token, drains queued runnables and checks email confirmation, profile
	 * and subscriptions.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		setDisplayedActivity(this);
		setBackupContext(getContext());
		updateConfig();
		
		if (!inLoginCheck && !runFacebookAuthorize) {
			startLoginCheck();
		}
		CalendarSync.sync(this);
		
		if (!Alert.init()) {
			Alert.updateTab();
			Alert.reCheck();
		}
		
		// Extends the saved token when needed and stores the refreshed credentials on success;
		// every error is ignored.
		getFacebook(getFBSavedAppId()).extendAccessTokenIfNeeded(MyCalendarActivity.this, new Facebook.ServiceListener()
		{
			public void onFacebookError(FacebookError e) { }
			public void onError(Error e) { }
			
			public void onComplete(Bundle values) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putString(PREFS_FB_APP_ID, getFacebook(getFBSavedAppId()).getAppId());
				editor.putString(PREFS_FB_ACCESS_TOKEN, getFacebook(getFBSavedAppId()).getAccessToken());
				editor.putLong(PREFS_FB_ACCESS_EXPIRES, getFacebook(getFBSavedAppId()).getAccessExpires());
				commitSharedPreferences(editor);
			}
		});
		
		if (onResumeRunnables != null) {
			while(onResumeRunnables.size() > 0) {
				Runnable toRun = onResumeRunnables.remove(0);
				toRun.run();
			}
		}
		
		showEmailConfirmResult(false);
		updateFBMe();
		
		Billing.SubscriptionManager.checkSubscriptions();
	}
	
	/**
	 * Runs at once while resumed, otherwise queues the runnable for the next onResume.
	 */
	public void runOnResume(Runnable toRun) {
		if (resumed) {
			toRun.run();
		} else {
			if (onResumeRunnables == null) {
				onResumeRunnables = new ArrayList<Runnable>();
			}
			onResumeRunnables.add(toRun);
		}
	}
	
	public ActionBar.Tab getTab(String tag) {
		return mTabsAdapter.getTabByTag(tag);
	}
	
	public void setTabBadge(String tag, String badge) {
		TabView tv = mTabsAdapter.getTabViewByTag(tag);
		if (tv != null) {
			tv.setBadge(badge);
		}
	}
	
	public static int quickNotification(Context context, CharSequence message) {
		return quickNotification(context, message, null, null);
	}
	
	/**
	 * Targets the package's launcher activity. The notification id is the current time cut to an
	 * int, and the same value is returned. The pending intent uses request code 0 with
	 * FLAG_UPDATE_CURRENT, so the newest extras replace those of an earlier matching pending
	 * intent.
	 */
	public static int quickNotification(Context context, CharSequence message, String action, Bundle extras) {
		PackageManager manager = context.getPackageManager();
		Class<Activity> cls = null;

		try {
			cls = (Class<Activity>)Class.forName(manager.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
		} catch(Exception e) { }
		
        Intent notificationIntent = new Intent(context, cls);
        if (action != null) {
        	notificationIntent.setAction(action);
        }
        if (extras != null) {
        	notificationIntent.putExtras(extras);
        }
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.ic_appicon)
		.setTicker(message)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(message);

        Notification n = builder.getNotification();
        // Keeps the low 32 bits of the millisecond time, so the id can be negative.
        int n_id = (int)(new Date().getTime());
        nm.notify(n_id, n);
        
        return n_id;
	}
	
	public static class Config {
		/**
		 * Raw config JSON; while null, every getter returns its default.
		 */
		private JSONObject data;
		
		public void update(JSONObject config) {
			data = config;
		}
		
		/**
		 * Returns a non-null default when the key is unset, so onCreate attempts GCM setup with
		 * that value.
		 */
		public String GCMSenderId() {
			if (data != null && data.has("GCMSenderId")) {
				String s = data.optString("GCMSenderId", null);
				if (s != null) {
					return s;
				}
			}
			return "YOUR_GCM_SENDER_ID";
		}
		
		public String getFBAppId() {
			if (data != null && data.has("APPID")) {
				String s = data.optString("APPID", null);
				if (s != null) {
					return s;
				}
			}
			return "YOUR_FACEBOOK_APP_ID";
		}

		/**
		 * Language keys are lower-cased; the map is empty when APPLANGIDS is missing or not an
		 * object.
		 */
		public HashMap<String,String> getFBLanguageAppIds() {
			HashMap<String,String> langs = new HashMap<String,String>();
			if (data != null && data.has("APPLANGIDS")) {
				JSONObject appIds = data.optJSONObject("APPLANGIDS");
				if (appIds != null) {
					Iterator<String> it = appIds.keys();
					while(it.hasNext()) {
						String lang = it.next();
						String appId = appIds.optString(lang,null);
						if (lang != null && appId != null) {
							langs.put(lang.toLowerCase(), appId);
						}
					}
					return langs;
				}
			}
			return langs;
		}

		public boolean multiAppIdAlways() {
			if (data != null && data.has("multi_appid_always")) {
				return data.optBoolean("multi_appid_always",false);
			}
			return false;
		}
		
		/**
		 * Entries from the config array are taken with optString(i, null), so non-string entries
		 * become null.
		 */
		public String[] getFBPermissions() {
			if (data != null && data.has("permissions")) {
				JSONArray perms = data.optJSONArray("permissions");
				if (perms != null) {
					String[] ret = new String[perms.length()];
					for(int i = 0; i < perms.length(); i++) {
						ret[i] = perms.optString(i,null);
					}
					return ret;
				}
			}
			
			return new String[] {
				"user_birthday",
				"friends_birthday",
				"email",
				"publish_actions",
			};
		}
		
		public String getRequestText() {
			String message = null;
			if (data != null && data.has("request_text")) {
				message = data.optString("request_text", null);
			}
			if (message == null) {
				message = translate(R.string.want_to_add_your_birthday);
			}
			try {
				message = new String(message.getBytes("UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return message;
		}
		
		/**
		 * The checklist flow is used unless the config turns it off.
		 */
		public boolean checklistFlow() {
			if (data != null && data.has("checklist")) {
				return data.optBoolean("checklist", false);
			}
			return true;
		}
		
		public boolean checklistUsesInviter() {
			if (data != null && data.has("checklist_inviter")) {
				return data.optBoolean("checklist_inviter", false);
			}
			return false;
		}
		
		public boolean inviterIncludesEmail() {
			if (data != null && data.has("email_inviter")) {
				return data.optBoolean("email_inviter", false);
			}
			return false;
		}
		
		public boolean fbAuth() {
			if (data != null && data.has("fb_auth")) {
				return data.optBoolean("fb_auth", true);
			}
			return true;
		}
		
		public boolean fbRequests() {
			if (data != null && data.has("fb_requests")) {
				return data.optBoolean("fb_requests", true);
			}
			return true;
		}
		
		public boolean fbRequestsSelectAll() {
			if (data != null && data.has("fb_requests_selectall")) {
				return data.optBoolean("fb_requests_selectall", true);
			}
			return true;
		}
		
		public boolean fbRequestsSelected() {
			if (data != null && data.has("fb_requests_selected")) {
				return data.optBoolean("fb_requests_selected", true);
			}
			return true;
		}
		
		public String contactsPermissionDescription() {
			String defText = translate(R.string.contacts_permission_description);
			if (data != null && data.has("contacts_permission_description")) {
				return data.optString("contacts_permission_description", defText);
			}
			return defText;
		}
		
		public String contactsPermissionTerms() {
			String defText = translate(R.string.contacts_permission_terms);
			if (data != null && data.has("contacts_permission_terms")) {
				return data.optString("contacts_permission_terms", defText);
			}
			return defText;
		}
		
		/**
		 * Honoured only when some email inviter is enabled.
		 */
		public boolean emailInviterFirst() {
			if (emailInviter()) {
				if (data != null && data.has("email_inviter_first")) {
					return data.optBoolean("email_inviter_first", false);
				}
			}
			return false;
		}
		
		public boolean emailImporter() {
			if (data != null && data.has("email_importer")) {
				return data.optBoolean("email_importer", false);
			}
			return false;
		}
		
		/**
		 * Enabling v3 enables the inviter whatever v2 says.
		 */
		public boolean emailInviter() {
			boolean isInFF = emailInviterFF();
			if (isInFF) {
				return true;
			}
			
			if (data != null && data.has("email_inviter_v2")) {
				return data.optBoolean("email_inviter_v2", false);
			}
			return false;
		}

		public boolean emailInviterFF() {
			if (data != null && data.has("email_inviter_v3")) {
				return data.optBoolean("email_inviter_v3", false);
			}
			return false;
		}
		
		public String emailInviterButtonText() {
			String defText = translate(R.string.send_num_requests);
			if (data != null && data.has("email_inviter_v2_button")) {
				return data.optString("email_inviter_v2_button", defText);
			}
			return defText;
		}

		public String emailInviterFFButtonText() {
			String defText = translate(R.string.done);
			if (data != null && data.has("email_inviter_v3_button")) {
				return data.optString("email_inviter_v3_button", defText);
			}
			return defText;
		}
		
		public String emailInviterDescription() {
			String defText = translate(R.string.email_inviter_description);
			if (data != null && data.has("email_inviter_v2_description")) {
				return data.optString("email_inviter_v2_description", defText);
			}
			return defText;
		}

		public String emailInviterFFDescription() {
			String defText = translate(R.string.email_ff_inviter_description);
			if (data != null && data.has("email_inviter_v3_description")) {
				return data.optString("email_inviter_v3_description", defText);
			}
			return defText;
		}
		
		public ArrayList<String> emailInviterFilterDomains() {
			ArrayList<String> domains = new ArrayList<String>();
			if (data != null && data.has("email_inviter_filter_domains")) {
				JSONArray filter_domains = data.optJSONArray("email_inviter_filter_domains");
				if (filter_domains != null) {
					for(int i = 0; i < filter_domains.length(); i++) {
						String domain = filter_domains.optString(i, null);
						if (domain != null) {
							domains.add(domain);
						}
					}
					return domains;
				}
			}
			return domains;
		}
		
		public boolean emailInviterSelectAll() {
			if (data != null && data.has("email_inviter_selectall")) {
				return data.optBoolean("email_inviter_selectall", true);
			}
			return true;
		}
		
		public boolean emailInviterSelected() {
			if (data != null && data.has("email_inviter_selected")) {
				return data.optBoolean("email_inviter_selected", false);
			}
			return false;
		}
		
		public boolean runContactStats() {
			if (data != null && data.has("contact_stats")) {
				return data.optBoolean("contact_stats", false);
			}
			return false;
		}
		
		/**
		 * The config gives seconds and the result is in milliseconds. Example: 604800 becomes
		 * 604800000, and 0 or a missing key disables repeats.
		 */
		public long getProSubscriptionsRepeatInterval() {
			if (data != null && data.has("pro_subscriptions_repeat")) {
				long interval = data.optLong("pro_subscriptions_repeat", 0);
				return interval * 1000;
			}
			return 0;
		}
		
		/**
		 * The product ids are the key names of the pro_subscriptions object.
		 */
		public ArrayList<String> getProSubscriptions() {
			ArrayList<String> subs = new ArrayList<String>();
			if (data != null && data.has("pro_subscriptions")) {
				JSONObject subscriptions = data.optJSONObject("pro_subscriptions");
				if (subscriptions != null) {
					if (subscriptions.length() > 0) {
						JSONArray names = subscriptions.names();
						if (names != null) {
							for(int i = 0; i < names.length(); i++) {
								String name = names.optString(i, null);
								if (name != null) {
									subs.add(name);
								}
							}
							return subs;
						}
					}
				}
			}
			return subs;
		}
		
		/**
		 * Weighted random pick in which keys are product ids and values are weights. Example with
		 * a=1 and b=3: total 4 and rnd 2.5; subtracting 1 leaves 1.5, subtracting 3 leaves -1.5,
		 * so b is chosen. Keys with weights of 0 or less are not picked, and a total of 0 gives
		 * null.
		 */
		public String getProSubscription() {
			if (data != null && data.has("pro_subscriptions")) {
				JSONObject subscriptions = data.optJSONObject("pro_subscriptions");
				if (subscriptions != null) {
					if (subscriptions.length() > 0) {
						double totalWeight = 0;
						JSONArray names = subscriptions.names();
						if (names != null) {
							for(int i = 0; i < names.length(); i++) {
								String name = names.optString(i, null);
								if (name != null) {
									double weight = subscriptions.optDouble(name, 0);
									totalWeight += weight;
								}
							}
						}
						if (totalWeight > 0) {
							double rnd = Math.random() * totalWeight;
							for(int i = 0; i < names.length(); i++) {
								String name = names.optString(i, null);
								if (name != null) {
									double wt = subscriptions.optDouble(name, 0);
									if (wt > 0) {
										rnd -= wt;
										if (rnd <= 0) {
											return name;
										}
									}
								}
							}
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * Config seconds converted to milliseconds, with a default of one day; the email interval
		 * below defaults to seven days.
		 */
		public long fbInviterInterval() {
			if (data != null && data.has("fb_inviter_interval")) {
				long interval = data.optLong("fb_inviter_interval", 86400);
				return interval * 1000;
			}
			return 86400 * 1000;
		}

		public long emailInviterInterval() {
			if (data != null && data.has("email_inviter_interval")) {
				long interval = data.optLong("email_inviter_interval", 86400 * 7);
				return interval * 1000;
			}
			return 86400 * 1000 * 7;
		}
	}
		
	/**
	 * Keeps the TabHost, ViewPager and ActionBar tabs in step by position and tag, so selecting in
	 * any one of them updates the others.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, ActionBar.TabListener {
		static final class TabInfo {
			private final String tag;
			private final ActionBar.Tab tab;
			private final Class<?> clss;
			private final Bundle args;
			private final TabView tabView;
			private String headerText;
			private Fragment fragment = null;

			TabInfo(ActionBar.Tab _tab, String _tag, String _headerText, TabView _tv, Class<?> _class, Bundle _args) {
				tag = _tag;
				tab = _tab;
				clss = _class;
				args = _args;
				tabView = _tv;
				headerText = _headerText;
			}
		}

		/**
		 * TabHost needs content views, but the real pages live in the pager, so each tab gets an
		 * empty view.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		private final MyCalendarActivity mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		/**
		 * Position of the last tab reported shown, or -1 before the first; onTabDisplayed uses it
		 * to notify the hidden fragment.
		 */
		private int lastTabShown = -1;

		public TabsAdapter(MyCalendarActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}
		
		/**
		 * Adds the tab to the action bar, the list and the TabHost in the same order, so one index
		 * refers to the same tab in all three.
		 */
		public void addTab(String display, String headerText, int icon, TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			
			TabView tv = new TabView(mContext, display, icon);
			tabSpec.setIndicator(tv);
			String tag = tabSpec.getTag();
			
			ActionBar ab = mContext.getSupportActionBar();
			ActionBar.Tab tab = ab.newTab().setText(display).setTabListener(this).setTag(tag);
			ab.addTab(tab);
			
			TabInfo info = new TabInfo(tab, tag, headerText, tv, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		/**
		 * Keeps the new fragment so onTabDisplayed can send it shown and hidden calls.
		 */
		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			info.fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			return info.fragment;
		}

		/**
		 * A TabHost change moves the pager to the same position and updates the title and buttons.
		 */
		@Override
		public void onTabChanged(String tabId) {
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
			onTabDisplayed();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// do nothing
		}

		@Override
		public void onPageSelected(int position) {
			// When TabHost changes the current tab, it also puts focus on it
			// when not in touch mode.
			// This hack tries to prevent this from pulling focus out of our
			// ViewPager.
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
			
			// Keeps the action bar tab in step with a swipe.
			mContext.getSupportActionBar().selectTab(mContext.getSupportActionBar().getTabAt(position));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// do nothing
		}

		public String getTagByTab(ActionBar.Tab tab) {
			return (String)tab.getTag();
		}
		
		/**
		 * Relies on action bar tabs having the same indexes as mTabs.
		 */
		public ActionBar.Tab getTabByTag(String tag) {
			for(int i = 0; i < mTabs.size(); i++) {
				TabInfo info = mTabs.get(i);
				if (info.tag.equals(tag)) {
					return mContext.getSupportActionBar().getTabAt(i);
				}
			}
			return null;
		}

		/**
		 * Tells the previous fragment it is hidden and sets direction buttons only for the
		 * calendar tab. It then sets the header title and tells the new fragment it is shown.
		 */
		public void onTabDisplayed() {
			if (lastTabShown != -1) {
				TabInfo lastTab = mTabs.get(lastTabShown);
				if (lastTab.fragment instanceof TabFragment) {
					((TabFragment)lastTab.fragment).onTabHidden();
				}
			}
			
			int position = mTabHost.getCurrentTab();
			TabInfo info = mTabs.get(position);

			mContext.hideDirectionButtons();
			if (info.clss == CalendarViewActivity.class) {
				mContext.showDirectionButtons(CalendarViewActivity.getLeftListener(), CalendarViewActivity.getRightListener());
			}
			if (info.headerText != null) {
				mContext.setTitle(info.headerText);
			} else {
				mContext.setTitle(null);
			}
			if (info.fragment != null && info.fragment instanceof TabFragment) {
				((TabFragment)info.fragment).onTabShown();
			}
			
			lastTabShown = position;
		}
		
		/**
		 * Updates the stored header and changes the visible title only when that tab is current.
		 */
		public void setTabHeader(String tag, String headerText) {
			for(int i = 0; i < mTabs.size(); i++) {
				TabInfo info = mTabs.get(i);
				if (info.tag.equals(tag)) {
					info.headerText = headerText;
					if (mTabHost.getCurrentTabTag().equals(tag)) {
						mContext.setTitle(headerText);
					}
					return;
				}
			}
		}
		
		public TabView getTabViewByTag(String tag) {
			for(int i = 0; i < mTabs.size(); i++) {
				TabInfo info = mTabs.get(i);
				if (info.tag.equals(tag)) {
					return info.tabView;
				}
			}
			return null;
		}

		/**
		 * Setting the TabHost tab fires onTabChanged, which moves the pager; selecting the action
		 * bar tab calls onTabSelected, which calls back here with the same tag.
		 */
		public void setCurrentTabByTag(final String tag) {
			mTabHost.setCurrentTabByTag(tag);
			
			final ActionBar.Tab tab = getTabByTag(tag);
			if (tab != null) {
				mContext.getSupportActionBar().selectTab(tab);
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			setCurrentTabByTag(getTagByTab(tab));
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

}
