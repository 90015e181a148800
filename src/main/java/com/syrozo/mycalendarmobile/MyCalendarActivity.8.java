package com.syrozo.mycalendarmobile;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyCalendarActivity extends SherlockFragmentActivity {
	
	private static boolean runFacebookAuthorize = false;
	TabsAdapter mTabsAdapter;
	protected boolean resumed = false;
	protected boolean inLoginCheck = false;
	protected ArrayList<Runnable> onResumeRunnables = null;
	private static Config config = null;

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		setDisplayedActivity(this);
		setBackupContext(getContext());
		updateConfig();
		
		// The login check is skipped while one is already running or a Facebook authorize is
		// pending.
		if (!inLoginCheck && !runFacebookAuthorize) {
			startLoginCheck();
		}
		CalendarSync.sync(this);
		
		if (!Alert.init()) {
			Alert.updateTab();
			Alert.reCheck();
		}
		
		getFacebook(getFBSavedAppId()).extendAccessTokenIfNeeded(MyCalendarActivity.this, new Facebook.ServiceListener()
		{
			public void onFacebookError(FacebookError e) { }
			public void onError(Error e) { }
			
			// Saves the refreshed app id, token and expiry so they can be read back later. The
			// error callbacks do nothing, so on failure the stored token is left unchanged.
			public void onComplete(Bundle values) {
				SharedPreferences.Editor prefs = getSharedPreferences().edit();
				prefs.putString("fbAppId", getFacebook(getFBSavedAppId()).getAppId());
				prefs.putString("access_token", getFacebook(getFBSavedAppId()).getAccessToken());
				prefs.putLong("access_expires", getFacebook(getFBSavedAppId()).getAccessExpires());
				commitSharedPreferences(prefs);
			}
		});
		
		// Runs queued work in the order it was added. resumed is already true, so a runnable that
		// calls runOnResume runs at once rather than being queued again.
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
	 * Runs now if the activity has been resumed; otherwise queues the runnable for the next
	 * onResume.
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
	
	/**
	 * Tags without a tab are ignored.
	 */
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
	 * The tap intent targets this package's launch activity, found by name through the package
	 * manager. The message is used as both ticker and title, and the notification is removed when
	 * tapped.
	 */
	public static int quickNotification(Context context, CharSequence message, String action, Bundle extras) {
		PackageManager manager = context.getPackageManager();
		Class<Activity> cls = null;

		try {
			cls = (Class<Activity>)Class.forName(manager.getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
		} catch(Exception e) { }
		
        CharSequence tickerText = message;
        CharSequence contentText = message;
        
        Intent notificationIntent = new Intent(context, cls);
        if (action != null) {
        	notificationIntent.setAction(action);
        }
        if (extras != null) {
        	notificationIntent.putExtras(extras);
        }
        
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
        // PendingIntent when the action matches. Extras are not part of that match, so the newest
        // extras replace those of earlier notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.ic_appicon)
		.setTicker(tickerText)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setContentTitle(contentText);

        Notification n = builder.getNotification();
        // Keeps only the low 32 bits of the millisecond clock, so the id can be negative. The id
        // is returned so the caller can cancel this notification.
        int n_id = (int)(new Date().getTime());
        nm.notify(n_id, n);
        
        return n_id;
	}
	
	/**
	 * Wraps the server config. Every getter falls back to a default when data is null or the key
	 * is missing, so callers always get a value.
	 */
	public static class Config {
		private JSONObject data;
		
		/**
		 * Replaces the whole config; keys missing from the new object go back to their defaults.
		 */
		public void update(JSONObject config) {
			data = config;
		}
		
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
		 * Language keys are lowercased, so lookups must use lowercase codes. Entries with no
		 * string value are dropped. Returns an empty map, not null, when the key is absent.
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
		 * The result has the same length as the configured array. The built-in list is used only
		 * when "permissions" is missing or not an array.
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
		 * Defaults to true when the key is absent, but a present value that is not a boolean gives
		 * false.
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
		
		/**
		 * Default is true both when the key is missing and when it cannot be read as a boolean.
		 */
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
		 * Only read when emailInviter() is true; otherwise always false.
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
		 * True whenever the v3 flag is set, whatever email_inviter_v2 says.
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
		
		/**
		 * Returns an empty list, not null, when no filter is configured; null entries are skipped.
		 */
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
		 * Config value is in seconds and the result is in milliseconds, e.g. 60 gives 60000. An
		 * absent key gives 0.
		 */
		public long getProSubscriptionsRepeatInterval() {
			if (data != null && data.has("pro_subscriptions_repeat")) {
				long interval = data.optLong("pro_subscriptions_repeat", 0);
				return interval * 1000;
			}
			return 0;
		}
		
		/**
		 * Names come from the keys of the pro_subscriptions object; the weights are not read here.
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
		 * Returns null when there are no subscriptions or every weight is zero.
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
							// Weighted random pick. With weights {a: 1, b: 3} the total is 4 and
							// rnd falls in [0, 4); below 1 gives a, otherwise b. Entries with
							// weight 0 are skipped, so they are never picked.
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
		 * Seconds to milliseconds; the default of 86400 seconds is one day, 86,400,000 ms.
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
			// Seven days, 604,800,000 ms, which still fits in an int before it is widened to long.
			return 86400 * 1000 * 7;
		}
	}
	
	public static class HomeRequest {
		private String _action;
		private HashMap<String, String> _params;
		private AsyncHTTP.HttpListener _listener;
		
		public HomeRequest(String action, HashMap<String, String> params, AsyncHTTP.HttpListener listener)
		{
			_action = action;
			_params = params;
			_listener = listener;
		}
		
		public String getAction()
		{
			return _action;
		}
		
		public HashMap<String, String> getParams()
		{
			return _params;
		}
		
		public AsyncHTTP.HttpListener getHTTPListener()
		{
			return _listener;
		}
	}
	
	public static class ServerRequest {
		private String _url;
		private HashMap<String, String> _params;
		private AsyncHTTP.HttpListener _listener;
		private HashMap<String, String> _headers;
		
		public ServerRequest(String url, HashMap<String, String> params, AsyncHTTP.HttpListener listener, HashMap<String, String> headers) {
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
		
		public AsyncHTTP.HttpListener getHTTPListener()	{
			return _listener;
		}
		
		public HashMap<String, String> getHeaders() {
			return _headers;
		}
	}
		
	/**
	 * Keeps three views of one tab list in step: mTabs, the TabHost tabs and the ActionBar tabs.
	 * addTab appends to all three in the same order, so an index into one is valid for the others;
	 * getTabByTag and onTabDisplayed rely on this.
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
		 * TabHost needs content for every tab, but the real content lives in the ViewPager, so
		 * each tab gets an empty zero-size view.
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
		 * Order matters: the ActionBar tab, the mTabs entry and the TabHost tab are added in turn
		 * so each list gains the same index. notifyDataSetChanged lets the pager see the new
		 * count.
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

		@Override
		public Fragment getItem(int position) {
			// The fragment is stored so onTabDisplayed can call onTabShown and onTabHidden on it.
			// It stays null until the pager has asked for that position.
			TabInfo info = mTabs.get(position);
			info.fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			return info.fragment;
		}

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

		/**
		 * Fired when the user swipes the pager. The TabHost and ActionBar selection are moved to
		 * match. The three widgets forward selection to each other; the cycle ends because
		 * selecting the tab that is already current does not fire a new change.
		 */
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
			// Restores the focus setting saved above so other focus handling is not affected.
			widget.setDescendantFocusability(oldFocusability);
			
			mContext.getSupportActionBar().selectTab(mContext.getSupportActionBar().getTabAt(position));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// do nothing
		}

		public String getTagByTab(ActionBar.Tab tab) {
			return (String)tab.getTag();
		}
		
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
		 * Tells the previously shown fragment it is hidden before updating the new tab.
		 * lastTabShown is -1 until a tab has been displayed.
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

			// Direction buttons are hidden for every tab and shown again only for the calendar
			// tab.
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
		 * Stores the header for the tab; the title changes now only if that tab is current.
		 * Otherwise onTabDisplayed applies it when the tab is shown.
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
		 * An unknown tag leaves the ActionBar selection unchanged.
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
