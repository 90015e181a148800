/*
 * Shows a full-screen checklist that can't be cancelled. Its Facebook item starts an import and
 * its continue button closes the flow. The config picks the import path: either the app's own
 * import, or a login followed by a friends request that opens FacebookInviterDialog. Both paths
 * end in ticked on success or failed on error. Continue records the Facebook step as completed,
 * dismisses the dialog and runs the optional onFinished callback.
 */
package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first-launch checklist: import from Facebook (ticked once done), then continue.
 */
public class CheckListFlowDialog extends Dialog {
	/**
	 * The activity that hosts the alerts, the inviter dialog and the UI-thread work for the import
	 * callbacks.
	 */
	protected final Activity owner;
	protected final CheckBox facebookItem;
	
	public CheckListFlowDialog(Activity owner, final Runnable onFinished) {
		super(owner, R.style.MyCalendar_FullScreenDialog);
		this.owner = owner;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setOwnerActivity(owner);
		setContentView(R.layout.dialog_checklist);
		facebookItem = (CheckBox) findViewById(R.id.import_from_facebook);
		facebookItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The tick shows what was done, not what was clicked.
				facebookItem.setChecked(false);
				importFacebook();
			}
		});
		findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The step is recorded here, on leaving, so it counts as done even when the item
				// was never ticked.
				MyCalendarActivity.setFacebookStepCompleted(true);
				dismiss();
				if (onFinished != null)
					onFinished.run();
			}
		});
	}
	
	/**
	 * Checks the item on the UI thread, because import callbacks such as the Facebook request
	 * listener can arrive on a background thread.
	 */
	protected void ticked() {
		owner.runOnUiThread(new Runnable() {
			public void run() {
				facebookItem.setChecked(true);
			}
		});
	}
	
	protected void importFacebook() {
		final MyCalendarActivity calendar = MyCalendarActivity.getMyCalendar();
		// Without the inviter, the app's own import runs, and the item is ticked only if that
		// import marked the step completed.
		if (!MyCalendarActivity.getConfig().checklistUsesInviter()) {
			calendar.importFacebook(owner, new Runnable() {
				public void run() {
					// This also runs after the error alerts, which leave the step undone.
					if (MyCalendarActivity.isFacebookStepCompleted())
						ticked();
				}
			});
			return;
		}
		final String fbAppId = MyCalendarActivity.getFBLangAppId();
		// Inviter path: after login with the language app id, the friends list is fetched with the
		// listed fields and handed to FacebookInviterDialog.
		calendar.requireFBLogin(fbAppId, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				Bundle params = new Bundle();
				params.putString("fields", "name,first_name,last_name,birthday,installed,devices");
				MyCalendarActivity.getFacebookRunner(fbAppId).request("me/friends", params, new AsyncFacebookRunner.RequestListener() {
					public void onComplete(String response, Object state) {
						try {
							// A response without a "data" array throws JSONException, which leads
							// to the error alert instead of the inviter.
							final JSONArray friends = new JSONObject(response).getJSONArray("data");
							owner.runOnUiThread(new Runnable() {
								public void run() {
									new FacebookInviterDialog(owner, friends).show();
									ticked();
								}
							});
						} catch (JSONException e) {
							failed();
						}
					}
					public void onIOException(IOException e, Object state) {
						failed();
					}
					public void onFileNotFoundException(FileNotFoundException e, Object state) {
						failed();
					}
					public void onMalformedURLException(MalformedURLException e, Object state) {
						failed();
					}
					public void onFacebookError(FacebookError e, Object state) {
						failed();
					}
				});
			}
			public void onFacebookError(FacebookError e) {
				failed();
			}
			public void onError(DialogError e) {
				failed();
			}
			// Cancelling the login leaves the item unticked and shows no alert, so the user can
			// tap it again.
			public void onCancel() {
			}
		});
	}
	
	protected void failed() {
		MyCalendarActivity.getMyCalendar().showAlert(owner, MyCalendarActivity.translate(R.string.error_importing), MyCalendarActivity.translate(R.string.error_while_importing));
	}
}
