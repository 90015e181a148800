package com.syrozo.mycalendarmobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarActivity extends SherlockFragmentActivity {
	// Cached values, saved to files between app instances
	private static String mobileUserId = null;
	private static JSONObject mobileAccountDetails = null;
	private static Config config = null;
	private static String GCMRegId = null;
	
	private static boolean runFacebookAuthorize = false;
	private static String runFacebookAuthorizeAppId = null;
	
	protected static String ownerName = null;
	protected static String ownerEmail = null;
	protected static String ownerEmailType = null;
	
	public static String getOwnerEmail() {
		if (ownerEmail == null) {
			ArrayList<Account> emailAccounts = getOwnerEmailAccounts();
			// With no matching account ownerEmail stays null, and the account list is scanned
			// again on the next call.
			if (emailAccounts.size() > 0) {
				Account emailAccount = emailAccounts.get(0);
				ownerEmail = emailAccount.name;
				ownerEmailType = emailAccount.type;
			}
		}
		
		return ownerEmail;
	}
	public static String getOwnerEmailType() {
		// Called only for its side effect of filling ownerEmailType together with ownerEmail.
		getOwnerEmail();
		return ownerEmailType;
	}
	public static ArrayList<String> getOwnerEmails() {
		return getOwnerEmails(null);
	}
	public static ArrayList<String> getOwnerEmails(String type_limit) {
		ArrayList<String> ret = new ArrayList<String>();
		
		ArrayList<Account> emailAccounts = getOwnerEmailAccounts();
		for (int x = 0; x < emailAccounts.size(); x++) {
			Account emailAccount = emailAccounts.get(x);
			// A null type_limit accepts every type; otherwise the account type must be exactly
			// equal.
			if (emailAccount != null && (type_limit == null || (emailAccount.type != null && emailAccount.type.equals(type_limit)))) {
				ret.add(emailAccount.name);
			}
		}
		
		return ret;
	}
	public static ArrayList<Account> getOwnerEmailAccounts() {
		return getOwnerEmailAccounts(new String[] { "com.google", "com.facebook.auth.login" });
	}
	public static ArrayList<Account> getOwnerEmailAccounts(String[] type_privilege) {
		AccountManager mgr = AccountManager.get(MyCalendarActivity.getContext()); 
		Account[] accs = mgr.getAccounts();

		ArrayList<Account> emailAccounts = new ArrayList<Account>();
		for (int x = 0; x < accs.length; x++) {
			String email = accs[x].name;
			Pattern emailPattern = getEmailPattern();
			Matcher matcher = emailPattern.matcher(email);
			// find() accepts a name that contains a match anywhere, not only one that matches as a
			// whole.
			if (matcher.find()) {
				emailAccounts.add(accs[x]);
			}
		}
		
		sortAccountTypes(emailAccounts, type_privilege);
		
		return emailAccounts;
	}
	protected static void sortAccountTypes(List<Account> accounts, final String[] types_priority) {
		Collections.sort(accounts, new Comparator<Account>() {
			@Override
			public int compare(Account account1, Account account2) {
				// The rank is length minus the index of the first matching type; -1 means no
				// listed type matched. The "< 0" checks keep the first match if a type is listed
				// twice.
				Integer account1EffectiveType = Integer.valueOf(-1), account2EffectiveType = Integer.valueOf(-1);
				for (int x = 0; x < types_priority.length; x++) {
					String type = types_priority[x];
					if (account1EffectiveType.intValue() < 0 && account1.type != null && account1.type.equals(type))
						account1EffectiveType = types_priority.length - x;
					if (account2EffectiveType.intValue() < 0 && account2.type != null && account2.type.equals(type))
						account2EffectiveType = types_priority.length - x;
				}
				// Compares account2 against account1, so a higher rank sorts first. With
				// {"com.google", "com.facebook.auth.login"}, Google accounts rank 2, Facebook rank
				// 1 and any other type -1, so they come last. Collections.sort is stable, so
				// accounts of equal rank keep the AccountManager order.
				return account2EffectiveType.compareTo(account1EffectiveType);
			}
		});
	}
	public static String getOwnerName() {
		if (ownerName == null) {
			if (ownerName == null) {
				ArrayList<String> ownerEmails = getOwnerEmails();
				for (int x = 0; x < ownerEmails.size(); x++) {
					String email = ownerEmails.get(x);
					if (email != null) {
						Pattern emailPattern = getEmailPattern();
						Matcher matcher = emailPattern.matcher(email);
						
						// groupCount() > 1 requires the pattern to define at least two groups, and
						// group(1) is taken as the name. The loop stops at the first non-blank
						// name.
						if (matcher.find() && matcher.groupCount() > 1) {
							ownerName = matcher.group(1);
							
							if (ownerName != null && ownerName.trim().length() > 0) {
								break;
							}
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
	public static void setFileContents(Context context, String filename, String content) {
		try {
		    // MODE_PRIVATE replaces any earlier contents. Write errors are only printed, so
		    // callers cannot tell that a save failed.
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
	public static String getFileContents(File file) {
		String ret = null;
		
		try {
			// Returns null for a missing file and an empty string for an empty one. On an
			// IOException mid-read, whatever was read so far is returned.
			if (file.exists()) {
			    InputStream instream = new FileInputStream(file);
			    InputStream inputStream = new BufferedInputStream(instream, 1024);
			    
			    if ( inputStream != null ) {
			        byte[] dataArray = new byte[1024];
			        ret = new String();
			        while(true) {
				        int bytesRead = inputStream.read(dataArray, 0, dataArray.length);
				        if (bytesRead == -1)
				        	break;
				        
			        	String dataStr = new String(dataArray, 0, bytesRead);
				        ret += dataStr;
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
	
	public static void resetUserState() { resetUserState(true); }
	public static void resetUserState(boolean restart_check) {
		setMobileUserId(null);
		setMobileAccountDetails(null);
		setUserIdentified(false);
		
		// The login check restarts only when the main activity exists, and it runs on its UI
		// thread.
		if (restart_check && getMyCalendar() != null) {
			getMyCalendar().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getMyCalendar().startLoginCheck();
				}
			});
		}
	}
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
			HashMap<String, String> params = new HashMap<String, String>();
			if (old_gcm_id != null)
				params.put("gcm_remove", old_gcm_id);
			homeRequest("gcm", params, null);
		}
	}
	
	public static void updateConfig() {
		// TODO: Reattempt on failure
		homeRequest("config", null, null);
	}
	public static Config getConfig() {
		if (config == null) {
			config = new Config();
			
			String config_json = getFileContents(getContext(), "config");
			
			// A missing or unparseable file leaves a default Config, which is cached and not
			// reread.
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
	
	public static void setConfig(JSONObject confJson) {
		if (confJson != null) {
			try {
			    FileOutputStream fos = getContext().openFileOutput("config", Context.MODE_PRIVATE);
			    fos.write(confJson.toString().getBytes());
			    fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} else {
			// A null config deletes the saved file, and update(null) is still applied to the
			// cached Config.
			File configFile = getContext().getFileStreamPath("config");
			if (configFile.exists())
				configFile.delete();
		}
		getConfig().update(confJson);
	}
	
	public static String getGCMRegistrationId() {
		if (GCMRegId == null)
			GCMRegId = getFileContents(getContext(), "gcmRegId");
		return GCMRegId;
	}
	public static void setGCMRegistrationId(String newRegistrationId) {
		// Writes when the value changes or either side is null. Passing the cached non-null value
		// again does nothing, and passing null deletes the file.
		if (GCMRegId == null || newRegistrationId == null || !newRegistrationId.equals(GCMRegId)) {
			GCMRegId = newRegistrationId;
				
			if (GCMRegId != null) {
				try {
				    FileOutputStream fos = getContext().openFileOutput("gcmRegId", Context.MODE_PRIVATE);
				    fos.write(GCMRegId.getBytes());
				    fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				File regIdFile = getContext().getFileStreamPath("gcmRegId");
				if (regIdFile.exists())
					regIdFile.delete();
			}
		}
	}
	
	public static String getMobileUserId() {
		// If the file is missing this stays null, so the file is checked again on every call until
		// an id is stored.
		if (mobileUserId == null)
			mobileUserId = getFileContents(getContext(), "id");
		
		return mobileUserId;
	}
	
	protected static void setMobileUserId(String newMobileUserId) {
		// Same rule as setGCMRegistrationId: an unchanged non-null id is not rewritten, and null
		// removes the "id" file.
		if (mobileUserId == null || newMobileUserId == null || !newMobileUserId.equals(mobileUserId)) {
			mobileUserId = newMobileUserId;
			
			if (mobileUserId != null) {
				try {
				    FileOutputStream fos = getContext().openFileOutput("id", Context.MODE_PRIVATE);
				    fos.write(mobileUserId.getBytes());
				    fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				File idFile = getContext().getFileStreamPath("id");
				if (idFile.exists())
					idFile.delete();
			}
		}
	}
	
	public static boolean isUserIdentified() {
		// If they have no id, they are unidentified
		if (getMobileUserId() == null)
			return false;
		// Defaults to identified when an id exists but the flag was never written.
		return getPreferenceBoolean("userIdentified", true);
	}
	public static void setUserIdentified(boolean ident) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("userIdentified", ident);
		
		// If this user is no-longer unidentified, make sure they are no longer force-unidentified
		if (ident == true && isUserForceUnidentified())
			editor.putBoolean("userForceUnidentified", false);
		
		commitSharedPreferences(editor, false);
	}
	public static void forceUserUnidentified() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("userForceUnidentified", true);
		commitSharedPreferences(editor, false);
	}
	public static boolean isUserForceUnidentified() {
		return getPreferenceBoolean("userForceUnidentified", false);
	}
	
	public static JSONObject getMobileAccountDetails() {
		if (mobileAccountDetails == null) {
			String accountJson = getFileContents(getContext(), "account");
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
	
	protected static void setMobileAccountDetails(JSONObject newMobileAccountDetails) {
		mobileAccountDetails = newMobileAccountDetails;
		
		if (mobileAccountDetails != null) {
			setFileContents(getContext(), "account", mobileAccountDetails.toString());
		} else {
			File idFile = getContext().getFileStreamPath("account");
			if (idFile.exists())
				idFile.delete();
		}
	}
	
	public static String getMobileAccountId() {
		JSONObject mad = getMobileAccountDetails();
		return mad != null ? mad.optString("id", null) : null;
	}
	
	public static boolean isMobileAccountConfirmed() {
		// When getMobileAccountId() is non-null the details object is also non-null, so the second
		// lookup cannot return null.
		return (getMobileAccountId() != null ? getMobileAccountDetails().optBoolean("email_confirmed", false) : false);
	}
	public static boolean isMobileAccountUnconfirmed() {
		return getMobileAccountId() != null && !isMobileAccountConfirmed();
	}
	
	public static boolean isAccountCreationSkipped() { return isAccountCreationSkipped(null, null, null); }
	public static boolean isAccountCreationSkipped(Runnable prompt_ok, Runnable prompt_cancel, Runnable unprompted_cb) {
		if (hasPreference("accountCreateSkippedAt")) {
			if (prompt_ok != null || prompt_cancel != null) {
				long last_prompt = getPreferenceLong("accountCreateSkippedAt", 0);
				long cur_time = new Date().getTime();
				// 24*60*60*1000 = 86,400,000 ms. The skip time is not updated when the prompt is
				// shown, so once a day has passed every call with a prompt callback shows it
				// again.
				if (cur_time - last_prompt >= 24*60*60*1000) { // Ask them again every 24 hours
					getMyCalendar().showAlert(null, translate(R.string.create_account), translate(R.string.would_finish_create_account) + "\n\n" +
																				   translate(R.string.no_account_description),
												 true, prompt_ok, prompt_cancel,
												 translate(R.string.finish_account), translate(R.string.remind_me_later));
				} else if (unprompted_cb != null) {
					unprompted_cb.run();
				}
			}
			// Returns true whenever a skip time is stored, whether or not a prompt was shown. The
			// prompt needs getMyCalendar() to be non-null.
			return true;
		}
		return false;
	}
	
	public static void resumeAccountCreation() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove("accountCreateSkippedAt");
		commitSharedPreferences(editor, false);
	}
	public static void skipAccountCreation() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putLong("accountCreateSkippedAt", new Date().getTime());
		commitSharedPreferences(editor, false);
		
		Activity myCal = getMyCalendar();
		if (myCal != null)
			SettingsActivity.setAccountSkipButtonsShown(myCal, true);
	}
	
	public static boolean isLocked() {
		// Defaults to locked when the preference was never written.
		return getPreferenceBoolean("isLocked", true);
	}
	public static void setLocked(boolean nowLocked) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
	    editor.putBoolean("isLocked", nowLocked);
	    commitSharedPreferences(editor, false);
	}
	public static void logout() {
		setLocked(true);
		
		// Kick back to lock screen if we're already in MyCalendar
		if (getMyCalendar() != null) {
			// Set before promptLogin so the lock screen is handled as a login check.
			getMyCalendar().inLoginCheck = true;
			getMyCalendar().promptLogin();
		}
	}
	
	public static boolean hasFBSession() {
		// See if they're currently logged into FB
		return getFacebook(getFBLangAppId()).isSessionValid();
	}
	
	public void requireFBLogin(Facebook.DialogListener finalListener) { requireFBLogin(null, finalListener); }
	public void requireFBLogin(String appId, final Facebook.DialogListener finalListener) {
		final Facebook fb = getFacebook(appId);
		
		if (fb.isSessionValid()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This path calls finalListener without a null check, so callers must pass a
					// non-null listener when a session may already be valid.
					finalListener.onComplete(null);
				}
			});
		} else {
			Facebook.DialogListener bigListener = new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					runFacebookAuthorize = false;
					
					// The token is stored before the caller's listener runs. updateFBMe and
					// populateOwnerProperties run only after the listener returns.
					SharedPreferences.Editor editor = getSharedPreferences().edit();
				    editor.putString("fbAppId", fb.getAppId());
				    editor.putString("access_token", fb.getAccessToken());
				    editor.putLong("access_expires", fb.getAccessExpires());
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
			
			// Set before authorize starts, and cleared in each of the four callbacks. The app id
			// is kept with it so the same Facebook instance can be rebuilt.
			runFacebookAuthorize = true;
			runFacebookAuthorizeAppId = fb.getAppId();
			
			final Facebook.DialogListener fullListener = bigListener;
			final MyCalendarActivity thisActivity = this;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fb.authorize(thisActivity, getFBPermissions(), fullListener);
				}
			});
		}
	}
	
	public void showUpdatePrompt() {
		showAlert(null, translate(R.string.new_version_available), translate(R.string.new_version_app), false, new Runnable() {
			@Override
			public void run() {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
	    		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		marketIntent.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
	    		// Falls back to the Play web page when no activity resolves the market: URI.
	    		// NEW_TASK is needed because the intent starts from the base context.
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
								// "Continue" reopens the original prompt, and "Skip" dismisses
								// both prompts without sending a request.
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
		HashMap<String, String> params = new HashMap<String, String>();
		// Only Google account emails are sent for detection.
		params.put("emails", new JSONArray(getOwnerEmails("com.google")).toString());
		homeRequest("detect", params, callback);
	}
	
	// Anytime something occurs in MC just track it in the background
	public void trackLoad() {
		String action = "load";
		// "first" is sent while no user id is stored yet.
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
		// Nothing is sent when no count is positive. The contacts reminder is turned off only when
		// someone was actually invited.
		if (contacts_selected > 0 || contacts_attempted > 0 || contacts_invited > 0 || contacts_blocked > 0) {
			if (contacts_invited > 0) {
				SharedPreferences.Editor editor = getSharedPreferences().edit();
				editor.putBoolean("remindContacts", false);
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
	
	public void trackFBImported(int num_imported) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean("remindFacebook", false);
		commitSharedPreferences(editor);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("num", String.valueOf(num_imported));
		homeRequest("fbimportresult", params, null);
	}
	
	public void filterSMS(JSONArray phoneHashes, AsyncHTTP.HttpListener listener) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hashes", phoneHashes.toString());
		
		// Use the sender's message format if one is set
		String smsMessage = translate(R.string.sms_birthday_request);
		if (SMSSender.messageFormat != null)
			smsMessage = SMSSender.messageFormat;
		
		// The name placeholder is filled with an empty string.
		params.put("message", String.format(smsMessage, "")); // For filtering, don't send personal name
		
		// If the owner's name is unknown, send a generic title
		if (getOwnerName() == null)
			params.put("title", translate(R.string.your_friend));
		
		homeRequest("attempt_sms", params, listener);
	}
}
