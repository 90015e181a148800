package com.syrozo.mycalendarmobile;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarActivity extends SherlockFragmentActivity {

	protected static HashMap<String, String> phoneNameMapping = null;
	protected static HashMap<String, String> phoneNumberMapping = null;
	protected static String ownerPhoneNumber = null;
	protected HashSet<Dialog> showingDialogs = new HashSet<Dialog>();


	public void showAlert(Activity context, final String title, final String message, final boolean isChoice, final Runnable callback, final Runnable oncancel, final String okayText, final String cancelText, final boolean cancelable, final boolean useCloseButton) {
		if (context == null) {
			context = getDisplayedActivity();
		}
		
		// A null button text falls back to the translated default.
		final String s = okayText == null ? translate(R.string.okay) : okayText;
		final String s1 = cancelText == null ? translate(R.string.cancel) : cancelText;
		final Activity finalContext = context;

		// Dialogs must be built on the UI thread, and callers may be on any thread.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
               	builder.setCancelable(cancelable);
               	builder.setTitle(title);					
               	builder.setMessage(message);
				builder.setInverseBackgroundForced(true);
               	builder.setPositiveButton(s, new DialogInterface.OnClickListener() {
	           		public void onClick(DialogInterface dialog, int which) {
	           			// The dialog is dismissed before the callback runs, so the callback can
	           			// open another dialog.
	           			dialog.dismiss();
	           			if (callback != null) {
	           				callback.run();
	           			}
	           		}
	           	});
               	
               	View closeButton = null;
               	RelativeLayout.LayoutParams params = null;
               	if (useCloseButton) {
	               	//create custom close dialog
	               	closeButton = finalContext.getLayoutInflater().inflate(R.layout.dialog_close, null);
	   				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	   				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	   				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
               	}
               	
               	if (isChoice) {
               		builder.setNegativeButton(s1, new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(final DialogInterface arg0, final int arg1) {
            				// Cancel runs oncancel. The close button also runs oncancel, so both
            				// ways out share one handler.
            				if (oncancel != null) {
            					oncancel.run();
            				}
            			}
            		});
               	}
				
               	final AlertDialog alert = builder.create();
				// The dialog is shown and tracked only while this activity is not finishing.
				// Otherwise no dialog appears and no callback runs.
				if (!isFinishing()) {
					alert.show();
					
               		// The close button is added after show(), once the dialog has built its own
               		// layout, so it sits over that layout.
               		if (closeButton != null && params != null) {
    	   				alert.addContentView(closeButton, params);
    	   				closeButton.findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
    	 					@Override
    						public void onClick(final View arg0) {
    	 						alert.dismiss();
    	 						if (oncancel != null) {
    	        					oncancel.run();
    	        				}
    						}
    	 				});
               		}
               		
					// Open dialogs are tracked here and dropped on dismiss, so the set holds only
					// dialogs still on screen.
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
						// The date is saved before onSuccess runs, so the listener can read it
						// back.
						MyCalendarActivity.setOwnerBirthDate(year, monthOfYear, dayOfMonth);
						if (onSuccess != null) {
							onSuccess.onDateSet(view, year, monthOfYear, dayOfMonth);
						}
					}
				};
				// The picker starts at the saved birthday, or at today when none is saved.
				DatePickerDialog pickerDialog = new DatePickerDialog(context, onSet, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				pickerDialog.setTitle(MyCalendarActivity.translate(R.string.confirm_birthday));
				// Back cannot close the picker, so only Set (onSuccess) or Cancel (onFailure) ends
				// it.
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
        
        String email = getEmail();
        
		// Put the TO, SUBJECT, and TEXT extras in
		// the intent
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { email });
		
        String mobileId = getMobileUserId();
		String subject = MyCalendarActivity.translate(R.string.app_name);
		if (MyCalendarActivity.isFree()) {
			subject += " " + MyCalendarActivity.translate(R.string.free);
		}
		subject += " " + MyCalendarActivity.translate(R.string.support);
		String appVersion = MyCalendarActivity.getAppVersion();
		if (appVersion != null) {
			subject += " v" + appVersion;
		}
		// Example: with the translated strings "MyCal", "Free" and "Support", version "2.0" and id
		// "42", the subject is "MyCal Free Support v2.0 [#42]".
		if (mobileId != null) {
			subject += " [#" + mobileId + "]";
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, MyCalendarActivity.translate(R.string.support_message_body));
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
            // No app handles ACTION_SEND, so the user gets a toast instead of a crash.
            Toast.makeText(this, MyCalendarActivity.translate(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
		}
	}
	
	private static HashMap<Facebook, AsyncFacebookRunner> mAsyncRunners;
	private static HashMap<String, Facebook> mFacebooks;
	public static AsyncFacebookRunner getFacebookRunner() {
		return getFacebookRunner(getFBSavedAppId());
	}
	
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
			// Each app id gets one Facebook instance and one runner, created together, so
			// getFacebookRunner finds a runner for any instance made here.
			mFacebooks.put(fbAppId, fb);
			
			if (mAsyncRunners == null) {
				mAsyncRunners = new HashMap<Facebook, AsyncFacebookRunner>();
				
			}
			mAsyncRunners.put(fb, new AsyncFacebookRunner(fb));
		}
		
		// A saved token is applied only when it was saved for this same app id. Otherwise a token
		// from another language's app could be attached to the wrong Facebook instance.
		if (!fb.isSessionValid()) {
			// restore the saved session only if it belongs to this app id
			String savedAppId = getPreferenceString("fbAppId", null);
			String access_token = getPreferenceString("access_token", null);
	        long expires = getPreferenceLong("access_expires", 0);
	        if (savedAppId != null && savedAppId.equals(fbAppId)) {
				if (access_token != null) {
					fb.setAccessToken(access_token);
				}
				if (expires != 0) {
					fb.setAccessExpires(expires);
				}
			}
		}
		
		return fb;
	}
	
	public static void logoutFacebook() {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.remove("fbAppId");
		editor.remove("access_token");
        editor.remove("access_expires");
        MyCalendarActivity.commitSharedPreferences(editor);
        
        // Saved credentials are removed first. Logout does network I/O, so it runs off the UI
        // thread.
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
        
        // The instance cache is cleared, so the next getFacebook call builds a new instance and
        // restores from the now-cleared preferences.
        mFacebooks.clear();
	}
	
	/**
	 * @return the boolean whether currently in screenshot mode.
	 */
	public static boolean screenShotMode() {
		return false;
	}

	public static boolean hasProSubscription() {
		// Pro when any active subscription's product id is in the configured pro list. Entries
		// with a null state or null id are skipped.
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
	
	public static boolean isFree() {
		boolean isFree = false;
		// In screenshot mode the app never counts as free. Otherwise it is free unless the package
		// name ends with ".mycalendarplus", and a null package name also counts as free.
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
	
	public static String getAppVersion() {
		//get versionName from app
		try {
			// Returns null when the version name is missing or the package cannot be found.
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			String versionName = pInfo.versionName;
			if (versionName != null) {
				return versionName;
			}	
		} catch (PackageManager.NameNotFoundException e) {	
		}
		
		return null;
	}
	
	public static String getHomeUrl() {
		return "https://home.example/m";
	}
	
	public static String getFBSavedAppId() {
		String savedAppId = getPreferenceString("fbAppId", null);
		if (savedAppId != null) {
			Set<String> validAppIds = new HashSet<String>();
			validAppIds.add(getConfig().getFBAppId());
			validAppIds.addAll(getConfig().getFBLanguageAppIds().values());
			// A saved id is returned only if it is the default id or one of the per-language ids.
			if (validAppIds.contains(savedAppId)) {
				return savedAppId;
			} else {
				//never use a saved Facebook app id that isn't in the configured list
				return null;
			}
		}
		return null;
	}
	
	public static String getFBLangAppId() {
		//find what the primary language is
        String primary_lang = Locale.getDefault().getLanguage().split("/[\\s]*[-_][\\s]*/")[0].toLowerCase();
        
        String langAppId = getConfig().getFBLanguageAppIds().get(primary_lang);
        // Languages without their own app id use the "en" one. getFBAppId then falls back to the
        // default id if that is also missing.
        if (langAppId == null) { //fallback to English for non-supported langs
        	langAppId = getConfig().getFBLanguageAppIds().get("en");
        }
        
        return langAppId;
	}
	
	public static String getFBAppId() {
		getPreferenceLong("joined", new Date().getTime() / 1000L);
		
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
	
	public static void loadPhoneMappings() {
		// The maps are static and filled only while either one is null. After that, contacts added
		// later are not seen until both maps are reset.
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
				// HAS_PHONE_NUMBER is stored as a string, so it is parsed before comparing.
				int numberCount = Integer.parseInt(cur.getString(cur.getColumnIndex( 
						ContactsContract.Contacts.HAS_PHONE_NUMBER))); 
			    if (numberCount > 0) { // already ensured by the select
			        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			        if (name != null && name.length() > 0) {
			            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
		                         new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, 
		                         ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
		                         new String[]{id}, null); 
		            
			            while (pCur.moveToNext()) {
			            	String phoneNo = pCur.getString(pCur.getColumnIndex( 
	                              ContactsContract.CommonDataKinds.Phone.NUMBER));
			            	String pHash = SMSSender.getPhoneHash(phoneNo);
			            	// The first contact seen with a given number hash keeps it, so
			            	// duplicates across contacts never overwrite the name or number.
			            	if (!phoneNameMapping.containsKey(pHash)) {
			            		phoneNameMapping.put(pHash, name);
			            	}
			            	if (!phoneNumberMapping.containsKey(pHash)) {
			            		phoneNumberMapping.put(pHash, phoneNo);
			            	}
			            }
			            // The per-contact cursor is closed inside the loop, so only one is open at
			            // a time.
			            pCur.close();
			        }
			    }
			}
			cur.close();
		}
	}
	public static String getNameFromPhoneHash(String phoneHash) {
		loadPhoneMappings();
		return phoneNameMapping.get(phoneHash);
	}
	public static String getPhoneFromPhoneHash(String phoneHash) {
		loadPhoneMappings();
		return phoneNumberMapping.get(phoneHash);
	}
	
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
					// Facebook data fills only fields that are still empty, and never overwrites
					// values the user already set. Gender is taken only if it is "male" or
					// "female".
					if (MyCalendarActivity.getOwnerGender() == null) {
						gender = json.optString("gender", null);
						if (gender != null) {
							if (gender.equals("male") || gender.equals("female")) {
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
							if (birth_string.split("/").length >= 2) {
								String[] parts = birth_string.split("/");
								// Parts are parsed as floats and truncated, so "07" becomes 7. The
								// first part is the month and the second is the day.
								birth_month = (int)java.lang.Float.parseFloat(parts[0]);
								birth_day = (int)java.lang.Float.parseFloat(parts[1]);
								if (parts.length >= 3) {
									birth_year = (int)java.lang.Float.parseFloat(parts[2]);
								}
								// With no third part the year stays -1, so the current year is
								// used. getOwnerBirthDate returns null unless the year is above 0.
								if (birth_year <= 0) {
									GregorianCalendar calendar = new GregorianCalendar();
									birth_year = calendar.get(Calendar.YEAR);
								}
								// Here the month is read as one-based, so it is turned back into a
								// zero-based month because setOwnerBirthDate adds 1. For "07/04",
								// 7 becomes 6 and is stored as 7 again.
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
		return getPreferenceString("facebookApiEmail", null);
	}
	
	public static void setOwnerFacebookEmail(String fbEmail) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		// A null email commits no change, so an existing stored email stays.
		if (fbEmail != null) {
			editor.putString("facebookApiEmail", fbEmail);
		}
		MyCalendarActivity.commitSharedPreferences(editor, true);
	}
	
	protected static void setOwnerSpouseName(String first_name, String last_name) {
		// If both names are null, nothing changes. If only one is null, its key is removed and the
		// other is stored.
		if (first_name != null || last_name != null) {
			final SharedPreferences.Editor editor = getSharedPreferences().edit();
			if (first_name != null) {
				editor.putString("anniversary_first_name", first_name);
			} else {
				editor.remove("anniversary_first_name");
			}
			if (last_name != null) {
				editor.putString("anniversary_last_name", last_name);
			} else {
				editor.remove("anniversary_last_name");
			}
			MyCalendarActivity.commitSharedPreferences(editor, false);
		}
	}
	public static String getOwnerSpouseLastName() {
		return getPreferenceString("anniversary_last_name", null);
	}
	public static String getOwnerSpouseFirstName() {
		return getPreferenceString("anniversary_first_name", null);
	}
	
	protected static void setOwnerAnniversary(int year, int monthOfYear, int dayOfMonth) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
			// Same one-based month storage as the birthday, so a picker month of 0 (January) is
			// saved as 1 and still passes the "> 0" check in getOwnerAnniversary.
			editor.putInt("anniversary_month", monthOfYear + 1 + Calendar.JANUARY);
			editor.putInt("anniversary_day", dayOfMonth);
			editor.putInt("anniversary_year", year);
		
		MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	public static Date getOwnerAnniversary() {
		int birth_month = getPreferenceInt("anniversary_month", -1);
		int birth_day = getPreferenceInt("anniversary_day", -1);
		int birth_year = getPreferenceInt("anniversary_year", -1);
		
		Date time = null;
		if (birth_month > 0 && birth_day > 0 && birth_year > 0) {
			GregorianCalendar calendar = new GregorianCalendar();
			
			// As with the birthday, the returned Date keeps the current time of day.
			calendar.set(birth_year, birth_month - 1 + Calendar.JANUARY, birth_day);
			time = calendar.getTime();
		}

		return time;
	}
	
	public static String getOwnerGender() {
		return getPreferenceString("gender", null);
	}
	
	public static void setOwnerGender(String gender) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
		// A null gender removes the key, so getOwnerGender returns null again.
		if (gender == null) {
			editor.remove("gender");
		} else {
			editor.putString("gender", gender);
		}
		MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	protected static void setOwnerBirthDate(int year, int monthOfYear, int dayOfMonth) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
			// The stored month is one-based: Calendar.JANUARY is 0, so a picker month of 6 (July)
			// is saved as 7. getOwnerBirthDate subtracts the 1 again, and its "> 0" check depends
			// on this offset.
			editor.putInt("birth_month", monthOfYear + 1 + Calendar.JANUARY);
			editor.putInt("birth_day", dayOfMonth);
			editor.putInt("birth_year", year);
		
		MyCalendarActivity.commitSharedPreferences(editor);
	}
	
	public static Date getOwnerBirthDate() {
		int birth_month = getPreferenceInt("birth_month", -1);
		int birth_day = getPreferenceInt("birth_day", -1);
		int birth_year = getPreferenceInt("birth_year", -1);
		
		Date time = null;
		// Missing keys read as -1, so any unset field makes this return null, not a partial date.
		if (birth_month > 0 && birth_day > 0 && birth_year > 0) {
			GregorianCalendar calendar = new GregorianCalendar();
			
			// The calendar starts at the current instant, and set() changes only the date fields.
			// The returned Date keeps the current time of day, not midnight.
			calendar.set(birth_year, birth_month - 1 + Calendar.JANUARY, birth_day);
			time = calendar.getTime();
		}

		return time;
	}
	
	public static boolean isOwnerBirthYearPrivate() {
		return getPreferenceBoolean("birth_year_private", false);
	}
	
	public static void setOwnerBirthYearPrivate(boolean priv) {
		final SharedPreferences.Editor editor = getSharedPreferences().edit();
		
			editor.putBoolean("birth_year_private", priv);
		
		MyCalendarActivity.commitSharedPreferences(editor, false);
	}
	
	public static String getOwnerPhoneNumber() {
		// The number is cached once it is known. getLine1Number can return null, and then it is
		// asked again on the next call.
		if (ownerPhoneNumber == null) {
			TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);  
			ownerPhoneNumber = tm.getLine1Number();
		}
		return ownerPhoneNumber;
	}
	
	public static String getAccountEmail() {
		String email = null;
		// The login email is read only once a mobile account id exists. Otherwise the result is
		// null.
		if (MyCalendarActivity.getMobileAccountId() != null) {
			email = MyCalendarActivity.getMobileAccountDetails().optString("login_email", null);
		}
		return email;
	}
	
	public static ArrayList<String> getSelectableEmails() {
		// Only Facebook and Google accounts are offered. Names are deduplicated in first-seen
		// order.
		ArrayList<Account> accounts = getOwnerEmailAccounts(new String[] { "com.facebook.auth.login", "com.google" });
		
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
			// Returns the first matching email, or null when there is none.
			return emails.size() > 0 ? emails.get(0) : null;
		}
	}
	
	
}
