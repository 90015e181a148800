package com.syrozo.mycalendarmobile;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gcm.GCMRegistrar;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the tabbed main screen with calendar, upcoming, import, alerts and settings tabs.
 * Startup chains the email and Facebook import, account creation, then the lock and login check,
 * and finishes in endLoginCheck.
 */
public class MyCalendarActivity extends SherlockFragmentActivity {

	private static MyCalendarActivity _instance;

	TabHost mTabHost;
	ViewPager mViewPager;
	TabsAdapter mTabsAdapter;
	protected long lastDialogsCheck = 0;
	protected boolean resumed = false;
	protected boolean inLoginCheck = false;
	protected Intent lastIntent = null;
	private static String lastSource = null;
	protected static Intent nextIntent = null;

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
							// The step is marked complete before the flow continues, so a later
							// pass skips the email import.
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

			// The importer runs directly unless email comes first and there is no Facebook
			// session. In that case the user is first offered a Facebook login.
			if (!emailFirst || hasFBSession()) {
				importer.run();
			} else {
				showAlert(null, translate(R.string.import_string) + " " + translate(R.string.from_facebook), translate(R.string.begin_facebook_import), true, new Runnable() {
					@Override
					public void run() {
						final String fbAppId = getFBLangAppId();
						// Every outcome of the login, including error and cancel, continues to the
						// email importer.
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
			// Even when the email inviter is off, the step is recorded as complete so the initial
			// flow does not revisit it.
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

	protected void checkAccount(final boolean skipConfirmationCheck) {
		if (getMobileAccountId() != null) {
			if (skipConfirmationCheck || isMobileAccountConfirmed()) {
				int createStep = getMobileAccountDetails().optInt("step", 0);

				boolean stillCreating = false;

				// A missing "step" reads as 0. Steps 0 and 1 mean account creation is unfinished,
				// and 2 or more means it is done.
				if (createStep < 2) {
					stillCreating = true;
				}

				if (stillCreating) {
					promptCreateAccount(createStep);
				} else {
					lockCheck();
				}
			} else { // user isn't confirmed yet
				accountCheckConfirmation(new AsyncHTTP.HttpListener() {
					@Override
					public void onSuccess(String response) {
						// The server confirmation has already been checked, so the retry skips it
						// to avoid asking again.
						checkAccount(true);
					}

					@Override
					public void onError() {
						showAlert(null, translate(R.string.connection_error), translate(R.string.connect_to_internet), false, new Runnable() {
							@Override
							public void run() {
								// A retry keeps the caller's original flag.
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

		// When this returns false, account creation starts at step 0 immediately. Otherwise the
		// flow continues through the success, failure or noprompt callbacks.
		if (!isAccountCreationSkipped(success, failure, noprompt)) {
			success.run();
		}
	}

	protected void promptCreateAccount(int step) {
		final int nextStep;

		// A negative next step, or one of 2 or more, means no creation dialog is left to show, so
		// the flow moves on to the lock check.
		if ((nextStep = AccountCreationDialog.getNextShowableStep(step)) < 2 && nextStep >= 0) {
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

	protected void lockCheck() {
		// The login prompt is shown only for a locked app whose user has not skipped account
		// creation. Every other case ends the login check.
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

	protected void promptLogin(boolean identificationStep) {
		if (identificationStep) {
			(new LoginDialog.IdentifierDialog(this)).show();
		} else {
			(new LoginDialog(this, identificationStep)).show();
		}
	}

	protected Dialog splashScreenDialog = null;

	/**
	 * Showing is idempotent while a splash exists. On hide, a failed dismiss is only logged and
	 * the reference is still cleared, so the next show builds a new dialog.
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

	protected void endLoginCheck() {
		// The inLoginCheck guard makes the body run once per login check. checkAds below runs on
		// every call.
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
				processIntent(intent, false);

				// After replaying a launch intent, the central auth check is skipped for this
				// pass.
				suppressCentralAuth = true;
			} else if (nextIntent != null) {
				intent = nextIntent;
				nextIntent = null;
				processIntent(intent, false);

				suppressCentralAuth = true;
			}



			if (getPreferenceBoolean("launchFacebookInviteReminder", false)) {
				performLaunchType("facebookInviteReminder", null);

				Log.i("suppress", "inviter");

				suppressCentralAuth = true;
				suppressDialogCheck = true;
			}

			// check for dialogs at most once every 30 seconds
			long now = (new Date()).getTime();
			if (!suppressDialogCheck) {
				// The dialog check runs only if 30000 ms (30 s) have passed since
				// lastDialogsCheck. When checkDialogs() returns true, the central auth check is
				// skipped for this pass.
				if ((now - lastDialogsCheck) >= 30000 && checkDialogs()) {
					suppressCentralAuth = true;
				}
			} else {
				// Stamping the time here holds off the dialog check for another 30 seconds after
				// the invite reminder has been shown.
				lastDialogsCheck = now;
				Log.i("dialog", "suppressing further");
			}

			if (!suppressCentralAuth) {
				checkCentralAuth();
			}
		}

		checkAds(true);
	}

	public boolean hasCustomActionBarView() {
		// The title and direction buttons are only touched when the custom title bar set in
		// onCreate is active.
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

	public void hideDirectionButtons() {
		if (hasCustomActionBarView()) {
			// The custom title bar layout must contain button1 and button2, or the calls below
			// throw.
			Button leftButton = (Button) findViewById(android.R.id.button1);
			Button rightButton = (Button) findViewById(android.R.id.button2);

			// Clearing the listeners drops any references held by the hidden buttons.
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
	
	public void setTabHeader(String tag, String headerText) {
		mTabsAdapter.setTabHeader(tag, headerText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static instance is assigned before super.onCreate, so it is already set while that
		// call runs.
		_instance = this;

		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_MyCalendar);
		setContentView(R.layout.fragment_tabs_pager);


		ActionBar ab = getSupportActionBar();
		ab.setCustomView(R.layout.title_bar);
		// The mask limits the change to the custom-view flag and leaves the other display options
		// as they are.
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);

		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		mTabsAdapter.addTab(translate(R.string.calendar), translate(R.string.app_name), R.drawable.icon_calendar, mTabHost.newTabSpec("calendar"), CalendarViewActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.upcoming), translate(R.string.upcoming_birthdays), R.drawable.icon_upcoming, mTabHost.newTabSpec("upcoming"), UpcomingActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.add), translate(R.string.add_birthdays), R.drawable.icon_add, mTabHost.newTabSpec("import"), ImportActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.alerts), translate(R.string.alerts), R.drawable.icon_alerts, mTabHost.newTabSpec("alerts"), AlertsActivity.class, null);
		mTabsAdapter.addTab(translate(R.string.settings), translate(R.string.settings), R.drawable.icon_settings, mTabHost.newTabSpec("settings"), SettingsActivity.class, null);

		// This restores the tab whose tag onSaveInstanceState stored under "tab".
		if (savedInstanceState != null) {
			mTabsAdapter.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		initAds();

		syncReminders();

		// The first pass only records the launch source and tracks the load. The same intent is
		// kept in lastIntent so endLoginCheck can perform its launch action once the login check
		// ends.
		processIntent(getIntent(), true);

		lastIntent = getIntent();
		if (lastIntent == null) {
			lastIntent = nextIntent;
		}
		// The static nextIntent is cleared here so it cannot be replayed a second time by a later
		// endLoginCheck.
		nextIntent = null;
		setSplashShown(true);

		initBillingService();

		String gcmSenderId = getConfig().GCMSenderId();
		if (gcmSenderId != null) {
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);

				String regId = GCMRegistrar.getRegistrationId(this);

				// A null or empty registration id means the device is not registered yet, so
				// registration is requested. Otherwise the existing id is stored.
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

	protected void syncReminders() {
		if (hasPreference("notificationTime")) {
			long notificationTime = getPreferenceLong("notificationTime", 0);

			// A notificationTime that has passed is dropped before the reminders and alarms are
			// rescheduled.
			if ((new Date()).getTime() >= notificationTime) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.remove("notificationTime");
				commitSharedPreferences(editor);
			}
		}

		NotificationUpdater.setReminders(getApplicationContext());
		NotificationUpdater.BirthdayNotifications.setAlarms(getApplicationContext());
		NotificationUpdater.PollingNotifications.setAlarms(getApplicationContext());
	}

	protected void performLaunchType(String launchType, Bundle intentExtras) {
		if (launchType != null) {
			// clear single use launches
			if (getPreferenceString("nextLaunchType", "").equals(launchType)) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.remove("nextLaunchType");
				commitSharedPreferences(editor);
			}

			if (launchType.equals("birthday")) {
				showUpcoming();
			} else if (launchType.equals("contactsReminder")) {
				showImporter();

				Bundle extras = new Bundle();
				extras.putBoolean("remindContacts", true);

				importContacts(extras);
			} else if (launchType.equals("facebookReminder")) {
				showImporter();
				showAlert(null, translate(R.string.import_birthdays), translate(R.string.havent_imported_fb), true, new Runnable() {
					@Override
					public void run() {
						importFacebook(MyCalendarActivity.this);
					}
				}, null, translate(R.string.import_birthdays), translate(R.string.remind_me_later));
			} else if (launchType.equals("facebookInviteReminder")) {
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
				editor.putBoolean("launchFacebookInviteReminder", false);
				commitSharedPreferences(editor, false);

				try {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(12);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (launchType.equals("notification")) {
				// intentExtras must be non-null for "notification" launches. Missing or unparsable
				// notificationData is ignored.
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
			} else if (launchType.equals("gcm")) {
				handleDialog(intentExtras);
			}
		}
	}

	protected void processIntent(Intent intent, boolean trackingOnly) {
		if (intent != null) {
			// This parses as (resumed && !inLoginCheck) || trackingOnly. Tracking always runs, but
			// launch actions are deferred until the activity is resumed and no login check is in
			// progress.
			if (resumed && !inLoginCheck || trackingOnly) {
				Bundle extras = intent.getExtras();
				String source = "";

				if (extras != null) {
					if (extras.containsKey("MyCalendarLaunchIntent")) {
						source = extras.getString("MyCalendarLaunchIntent");
						if (!trackingOnly) {
							performLaunchType(extras.getString("MyCalendarLaunchIntent"), extras);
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
				// A deferred intent replaces any earlier one, so endLoginCheck replays only the
				// latest.
				lastIntent = intent;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Tracking happens at once. The launch action runs now or is kept in lastIntent until the
		// login check finishes.
		processIntent(intent, true);

		if (!inLoginCheck) {
			processIntent(intent, false);
		} else {
			lastIntent = intent;
		}

		syncReminders();
	}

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
						// Interstitial ads get no close button. Any other ad size shows it.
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
	 * This starts as true so the close button is visible before the first ad load callback
	 * arrives.
	 */
	protected boolean adDisplayed = true;
	protected boolean adLoaded = false;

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

				// A new ad is requested only when called from endLoginCheck.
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
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	private static boolean runFacebookAuthorize = false;
	private static String runFacebookAuthorizeAppId = null;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The static flag is one-shot and cleared before forwarding, so each result reaches
		// Facebook at most once. Any exception from the callback is discarded.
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

		// While this is false, processIntent defers launch actions into lastIntent.
		resumed = false;
	}
}
