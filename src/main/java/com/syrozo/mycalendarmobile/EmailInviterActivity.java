/*
 * Lets the user pick contacts that have an email address or an fb_uid, posts the chosen addresses
 * to the server's invite_emails request, and then closes. The fragment filters and sorts the
 * loader's contacts and keeps the send button's count in step with the selection. send builds a
 * JSON map of email to name, marks each address as invited in EmailInviterLoader's stored data,
 * and saves that data before making the request. When the server replies, the activity may open an
 * email app with a subject, body and BCC list taken from the response; in every outcome it closes
 * on the UI thread. close records the attempt count in a static field and queues the calendar
 * view, plus any one-shot callback given to onFinished, to run when the main calendar resumes.
 */
package com.syrozo.mycalendarmobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailInviterActivity extends InviterActivity<CalendarContact> {
	
	/**
	 * Static, so it is shared by every instance; close clears it as it queues it, so each callback
	 * set here is queued once.
	 */
	protected static Runnable onFinish = null;
	public static void onFinished(Runnable runOnFinish) {
		onFinish = runOnFinish;
	}
	/**
	 * Static, so the count is still readable after this activity has finished.
	 */
	public static int lastInvitesAttempted = 0;
	
	public void close() {
		lastInvitesAttempted = invitesAttempted;
		
	    super.close();
	    
	    // Queued with runOnResume rather than called now, so showCalendar runs when the main
	    // calendar next resumes.
	    MyCalendarActivity.getMyCalendar().runOnResume(new Runnable() {
			public void run() {
				MyCalendarActivity.getMyCalendar().showCalendar();
			}
		});
		
		if (onFinish != null) {
			// Clearing the field first stops a later close of any instance from queuing the same
			// callback again.
			Runnable toRun = onFinish;
			onFinish = null;
			MyCalendarActivity.getMyCalendar().runOnResume(toRun);
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public static class EmailInviterFragment extends InviterFragment<CalendarContact> {

		@Override
		public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
			return new EmailInviterLoader(getActivity());
		}
		
		@Override
		public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
    		ArrayList<CalendarContact> filteredData = new ArrayList<CalendarContact>();
    		for (int i = 0; i < data.size(); i++) {
    			CalendarContact contact = data.get(i);
    			// A contact with neither an fb_uid nor a primary email is dropped.
    			if (contact.fb_uid != null || contact.getPrimaryEmail() != null) {
        			filteredData.add(contact);
        		}
    		}

			// Null names count as empty, so they sort first; case is ignored, so "alice" comes
			// before "Bob".
			Collections.sort(filteredData, new Comparator<CalendarContact>() {
				public int compare(CalendarContact o1, CalendarContact o2) {
					String name1 = o1.getName();
					if (name1 == null) {
						name1 = "";
					}
					String name2 = o2.getName();
					if (name2 == null) {
						name2 = "";
					}
					return name1.compareToIgnoreCase(name2);
				}
			});

			super.onLoadFinished(loader, filteredData);
		}
		
		@Override
		public int getLayout() {
			return R.layout.email_list_item;
		}
		
		@Override
		public String[] getLayoutFrom() {
			// Keys pair by position with the ids in getLayoutTo: name to text1, email to caption,
			// selectionStatusText to text2, and allowSelect to checkbox.
			return new String[]{"name", "email", "selectionStatusText", "allowSelect"};
		}
		
		@Override
		public int[] getLayoutTo() {
			return new int[]{android.R.id.text1, R.id.caption, android.R.id.text2, android.R.id.checkbox};
			}

		@Override
		public String getLayoutFromTextField() {
			return "name";
		}

		@Override
		public Object getValue(CalendarContact content, String field) {
			return content.getValue(field);
		}
		
		@Override
		public boolean isSelectable(CalendarContact content) {
			return content.allowsSelection();
		}
		
		@Override
		public boolean defaultSelectAll() {
			return MyCalendarActivity.getConfig().emailInviterSelected();
		}
		
		@Override
		public boolean addSelectAll() {
			return MyCalendarActivity.getConfig().emailInviterSelectAll();
		}
		
		@Override
		public void setSelectAll(boolean s) {
			// Once the superclass has changed the selection, the button label is rebuilt from
			// getSelectCount.
			super.setSelectAll(s);
			((EmailInviterActivity) getActivity()).updateSendCount(getSelectCount());
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			((EmailInviterActivity) getActivity()).updateSendCount(getSelectCount());
		}
	}
	
	public void updateSendCount(int count) {
		Button sendButton = (Button) findViewById(R.id.sendButton);
		// The configured text is a format string that takes the count; for example, "Send %d" with
		// 3 selected becomes "Send 3".
		sendButton.setText(String.format(MyCalendarActivity.getConfig().emailInviterButtonText(), count));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getMyCalendar can be null here, so the progress step is recorded only when it exists.
		if (MyCalendarActivity.getMyCalendar() != null) {
			MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEPAGESHOWN);
		}
	}

	@Override
	public InviterFragment<CalendarContact> createFragment() {
		return new EmailInviterFragment();
	}

	@Override
	public String getFragmentTag() {
		return "emailInviterFragment";
	}

	@Override
	public void trackAttempted(ArrayList<CalendarContact> content) {
	}

	@Override
	public void send(ArrayList<CalendarContact> selectedContent) {
		JSONObject emailData = new JSONObject();
		// Only contacts with a primary email are sent. Each address is marked as invited right
		// away, before the server answers. A repeated address overwrites its earlier entry, so it
		// counts once.
		for (int i = 0; i < selectedContent.size(); i++) {
			CalendarContact contact = selectedContent.get(i);
			String email = contact.getPrimaryEmail();
			if (email != null) {
				try {
					emailData.put(email, contact.getName());
					EmailInviterLoader.sentRequest(email);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// If no selected contact had an email, nothing is saved, no request is made, and the
		// activity stays open.
		if (emailData.length() > 0) {
			// The updated invite times are written to file before the request, so they persist
			// even if the request fails.
			EmailInviterLoader.saveImportData();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email_contacts", emailData.toString());
			MyCalendarActivity.homeRequest("invite_emails", params,
					new AsyncHTTP.HttpListener() {
						@Override
						public void onSuccess(String response) {
							JSONObject json = null;
							try {
								json = new JSONObject(response);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (json != null) {
    							JSONObject prompt_email = json.optJSONObject("prompt_email");
    							if (prompt_email != null) {
    								String subject = prompt_email.optString("subject", null);
    								String body = prompt_email.optString("body", null);
    								JSONArray target_emails = prompt_email.optJSONArray("emails");
    								// The email prompt opens only when subject, body and a
    								// non-empty emails array are all present; otherwise it is
    								// skipped and the activity simply closes.
    								if (subject != null && body != null && target_emails != null && target_emails.length() > 0) {
            							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            							emailIntent.setType("text/html");
                                        String[] emailAr = new String[target_emails.length()];
                                        for (int i = 0; i < target_emails.length(); i++) {
                                            emailAr[i] = target_emails.optString(i);
                                        }
            							emailIntent.putExtra(android.content.Intent.EXTRA_BCC, emailAr);
            							emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            							// The body arrives as HTML and is converted into styled
            							// text for the email app.
            							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
            							try {
            							    startActivity(emailIntent);
            							} catch (ActivityNotFoundException e) {
            								Toast.makeText(EmailInviterActivity.this, MyCalendarActivity.translate(R.string.no_email_clients), Toast.LENGTH_SHORT).show();
             							}
    								}
    							}
    							
							}
							
							// Closes whether or not the reply could be parsed.
							runOnUiThread(new Runnable() {
								public void run() {
									close();
								}
							});
						}
						
						@Override
						public void onError() {
							runOnUiThread(new Runnable() {
								public void run() {
									close();
								}
							});
						}
					});
			// Counted when the request is sent, not when it succeeds, using the number of distinct
			// addresses in emailData.
			invitesAttempted += emailData.length();
		}
	}
	
	@Override
	public void confirmSend(final ArrayList<CalendarContact> selectedContent, final Runnable onConfirm) {
		// No confirmation is asked; the send goes ahead at once.
		onConfirm.run();
	}
	
	@Override
	public void onNoneSelected() {
		MyCalendarActivity.getMyCalendar().showAlert(this, 
				MyCalendarActivity.translate(R.string.havent_selected_anyone),
				MyCalendarActivity.translate(R.string.select_some_contacts),
				false, null);
	}
	
	@Override
	public String getDescription() {
		return MyCalendarActivity.getConfig().emailInviterDescription();
	}
}
