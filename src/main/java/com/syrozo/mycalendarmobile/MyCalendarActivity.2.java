package com.syrozo.mycalendarmobile;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCalendarActivity extends SherlockFragmentActivity {
	protected static JSONObject fb_me = null;
	TabsAdapter mTabsAdapter;
	protected long lastDialogsCheck = 0L;
	
	public static void updateFBMe() {
		// Does nothing when there is no Facebook session.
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
					
					// fb_me and the stored "facebookMeData" change only when the response parses.
					// Otherwise the previous values stay.
					if (jObject != null) {
						fb_me = jObject;
						
						SharedPreferences.Editor e = getSharedPreferences().edit();
						e.putString("facebookMeData", fb_me.toString());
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
	
	public void promptFBImport() {
		// The import tab is shown first. Every branch then continues with checkAccount or
		// checkEmailFlow, depending on emailInviterFirst.
		showImporter();
		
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
				// Declining still marks the Facebook step completed, so the flow moves on without
				// importing.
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
	}
	
	public void importContacts(boolean firstLaunch) {
		Bundle extras = new Bundle();
		
		if (firstLaunch) {
			// The flag is added only when true. Otherwise the extras stay empty.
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
	 * The five-argument overload does the work; the shorter ones default to no callback, full
	 * import, no auto-send and retries = 1. With retries = 1, one failed friends request logs out
	 * and runs the whole login and import again with retries = 0; a second failure shows the error
	 * alert.
	 */
	public void importFacebook(final Activity context, final Runnable whenFinished, final boolean quickInviter, final boolean autoSend, final int retries) {				
		lastDialogsCheck = new Date().getTime();
		
		trackFBImportAttempt();
		
		FacebookInviterActivity.includeEmailOnce = false;
		
		// Login errors, dialog errors and cancelling all get this single alert and are never
		// retried. Only failures of the friends request use the retry count.
		final Runnable onLoginError = new Runnable() {
			@Override
			public void run() {
				showAlert(context, translate(R.string.error_importing), translate(R.string.error_while_importing), false, whenFinished);
			}
		};
		
		// The same app id is used for login and for the friends request, so the request runs under
		// the session just opened.
		final String fbAppId = getFBLangAppId();
		
		requireFBLogin(fbAppId, new Facebook.DialogListener() {
			@Override		
			public void onComplete(Bundle values) {				
				// The dialog cannot be cancelled, so it stays up until the request succeeds or
				// onError dismisses it.
				final ProgressDialog dialog = ProgressDialog.show(context, "", ((!quickInviter ? translate(R.string.importing) : translate(R.string.loading)) + "..."));
				dialog.setCancelable(false);
				
				final Runnable onError = new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
						if (retries > 0) {
							// Logging out before retrying forces a fresh login, so the retry does
							// not reuse the session whose request just failed.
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
						// "installed" drives the quick-mode filter. The other fields are used to
						// build contacts.
						params.putString("fields", "name,first_name,last_name,birthday,installed,devices");									
						getFacebookRunner(fbAppId).request("me/friends", params, new AsyncFacebookRunner.RequestListener() {
							@Override
							public void onComplete(String response, Object state) {
								try {
									JSONObject jObject = new JSONObject(response);
									JSONArray data = jObject.optJSONArray("data");
									
									// A missing or empty "data" array counts as a failure and goes
									// down the retry path, the same as a network or parse error.
									if (data != null && data.length() > 0) {
										trackFBImported(data.length());
										
										// Contacts go into the calendar only in full mode. Quick
										// mode only feeds the inviter.
										if (!quickInviter) {
											ArrayList<CalendarContact> contacts = new ArrayList<CalendarContact>();
											
											for (int i = 0; i < data.length(); i++) {
												// getJSONObject throws on a non-object entry, which
												// aborts the whole import into onError. Entries for
												// which createFromFBData returns null are only
												// skipped.
												CalendarContact contact = CalendarContact.createFromFBData(data.getJSONObject(i));
												
												if (contact != null) {
													contacts.add(contact);
												}
											}
											
											CalendarLoader.addContacts(context, contacts);
											
											// Saving happens only when at least one friend
											// produced a contact.
											if (contacts.size() > 0) {
												CalendarLoader.save(context);
											}
										}
										
										dialog.dismiss();
									
										final ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
										
										for (int i = 0; i < data.length(); i++) {
											JSONObject j = data.optJSONObject(i);
											
											// Quick mode drops friends whose "installed" is true.
											// Full mode passes every object entry on to the
											// inviter.
											if (j != null && (!quickInviter || !j.optBoolean("installed", false))) {
												dataList.add(j);
											}
										}
										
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
												// step completed and sets account status 5.
												setFacebookStepCompleted(true);
												getMyCalendar().updateCreateAccountStatus(5);
											}
										};
										
										final Runnable showInviter = new Runnable() {
											@Override
											public void run() {
												if (getConfig().fbRequests()) {								
													Intent inviterIntent = new Intent(getBaseContext(), FacebookInviterActivity.class);										
													inviterIntent.putExtra("intentFBData", (new JSONArray(dataList).toString()));
													inviterIntent.putExtra("intenQuickMode", quickInviter);
													
													// The finish callback is registered before the
													// inviter is started, so it is already in place when
													// that activity completes.
													FacebookInviterActivity.onFinished(atEnd);
													
													startActivityForResult(inviterIntent, 0);
												} else {
													atEnd.run();
												}
											}
										};
										
										if (!quickInviter) {
											if (autoSend) {
												JSONArray fbData = new JSONArray(dataList);
												
												// The loader runs synchronously on the request
												// callback's thread. Only sending is moved to the UI
												// thread.
												final ArrayList<CalendarContact> autoContacts = new FacebookInviterLoader(context, fbData).loadInBackground();
												
												context.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														// atEnd is given as both callbacks, so the flow ends
														// the same way whether or not sending succeeds.
														FacebookInviterActivity.sender(context, autoContacts, atEnd, atEnd);
													}
												});
											} else {
												context.runOnUiThread(showInviter);
											}
										} else {
											context.runOnUiThread(showInviter);
										}
										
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
	
	public void importEmails(final Activity context, final Runnable whenFinished) {
		lastDialogsCheck = new Date().getTime();
		
		final Runnable atEnd = new Runnable() {
			@Override
			public void run() {
				// The success alert appears only if the inviter attempted at least one invite.
				// Otherwise whenFinished runs without an alert.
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
						// The skip button only asks for confirmation. Only the second choice,
						// labelled skip, closes the consent screen and runs whenFinished. Continue
						// leaves the screen open.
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
						// The consent flag is committed before the inviter opens, so later imports
						// do not ask again.
						SharedPreferences.Editor e = getSharedPreferences().edit();
						e.putBoolean("authorizedContacts", true);
						commitSharedPreferences(e, false);
						
						context.runOnUiThread(showInviter);
						d.dismiss();
					}
				});
				
				d.show();
			}
		};
		
		// The consent screen appears until "authorizedContacts" has been stored. After that the
		// inviter opens directly.
		if (getPreferenceBoolean("authorizedContacts", false) == false) {
			context.runOnUiThread(promptPermissions);
		} else {
			context.runOnUiThread(showInviter);
		}	
	}
		
	public void checkPromptProUpgrade() {
		// Prompts only free users without a subscription: on first use, or again once more than
		// the repeat interval has passed since the stored prompt time. The difference is in
		// milliseconds, so an interval of 86,400,000 means more than one day. An interval of 0 or
		// less limits it to the first prompt.
		if (isFree() && !hasProSubscription() && (!hasPreference("lastProUpgradePrompt") || ((getConfig().getProSubscriptionsRepeatInterval() > 0) && (new Date().getTime() - getPreferenceLong("lastProUpgradePrompt", 0) > getConfig().getProSubscriptionsRepeatInterval())))) {
			// The prompt waits until the billing support check finishes and is skipped when
			// billing is unsupported.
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
	
	public void promptProUpgrade() {
		final String subscriptionId = getConfig().getProSubscription();
		
		// With no configured subscription nothing is shown or stored, so the next check prompts
		// again.
		if (subscriptionId != null) {			
			SharedPreferences.Editor e = getSharedPreferences().edit();
			// The prompt time is stored before the alert is shown, so the interval applies even if
			// the user just closes it.
			e.putLong("lastProUpgradePrompt", new Date().getTime());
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
	
	public void editBirthday(CalendarContact contact) {
		Intent myIntent = new Intent(getBaseContext(), EditBirthdayActivity.class);
		
		// With no contact, no id extra is sent.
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
	
	public void showCalendar() {
		// Tab switches are posted to the UI thread so they can be called from network callbacks.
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
	
	public void showAlert(Activity context, String title, String message) {
		showAlert(context, title, message, false);
	}
	
	public void showAlert(Activity context, String title, String message, boolean isChoice) {
		showAlert(context, title, message, isChoice, null);
	}
	
	/**
	 * Each shorter overload fills its missing arguments with null or false. The chain ends in the
	 * ten-argument form.
	 */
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
}
