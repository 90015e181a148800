/*
 * A variant of the email inviter in which each row has its own add button and a "request sent,
 * undo" caption in place of the send button. The list starts with nothing selected and has no
 * select-all row. Instead, a header shows how many contacts were found, and tapping it toggles
 * between adding everyone and undoing that. The menu's next item starts the inherited send path,
 * and rows are refreshed after each selection change so their captions and buttons match.
 */
package com.syrozo.mycalendarmobile;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class EmailInviterFFActivity extends EmailInviterActivity {
	
	public static class EmailInviterFFFragment extends EmailInviterFragment {
		@Override
		public boolean addSelectAll() {
			return false;
		}
		
		@Override
		public boolean defaultSelectAll() {
			return false;
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.layout.email_ff_inviter_menu, menu);
			menu.findItem(R.id.menu_next).setTitle(MyCalendarActivity.getConfig().emailInviterFFButtonText());
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean success = true;
			switch (item.getItemId()) {		
			case R.id.menu_next:
				// When the host is an InviterActivity, next goes through its sendClicked, which
				// leads to the inherited send flow.
				if (getActivity() instanceof InviterActivity<?>) {
					((InviterActivity<?>) getActivity()).sendClicked();
				} else {
					close();
				}
				break;
			default:
				success = false;
			}
			return success;
		}		
		
		@Override
		public int getLayout() {
			return R.layout.email_list_ff_item;
		}
		
		@Override
		public String[] getLayoutFrom() {
			return new String[]{"name", "caption", "allowSelect", "addbutton"};
			}
		
		@Override
		public int[] getLayoutTo() {
			return new int[]{android.R.id.text1, R.id.caption, android.R.id.checkbox, android.R.id.button1};
			}
		
		@Override
		public Object getValue(CalendarContact content, String field) {
			// A selected contact shows the request-sent and undo text; an unselected one shows its
			// primary email.
			if (field.equals("caption")) {
				if (isContactSelected(content)) {
					return MyCalendarActivity.translate(R.string.request_sent) + " " + MyCalendarActivity.translate(R.string.undo);
				} else {
					return content.getPrimaryEmail();
				}
			} else if (field.equals("addbutton")) {
				// The add button appears only for a selectable contact that is not yet selected,
				// so a tap swaps the button for the undo caption and back.
				return content.allowsSelection() && !isContactSelected(content);
			} else {
				return super.getValue(content, field);
			}
		}
		
		@Override
		public void setSelectAll(boolean s) {
			super.setSelectAll(s);
			// Every row is refreshed because the caption and add button both depend on the
			// selection.
			refreshContactData();
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			
			// Only the tapped row is refreshed.
			refreshContactData(position);
		}
		
		@Override
		public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
			// data is the loader's list before the superclass filters it, so the count includes
			// contacts without an email or fb_uid.
			super.onLoadFinished(loader, data);
			((EmailInviterFFActivity) getActivity()).updateContactsFound(data.size());
		}
		
	}
	
	@Override
	public int contentViewLayout() {
		return R.layout.fragment_email_ff_inviter;
	}
	
	@Override 
	public String getDescription() {
		return MyCalendarActivity.getConfig().emailInviterFFDescription();
	}
	
	public void onNoneSelected() {
		// Nothing selected goes to skipConfirmPrompt instead of the parent's alert.
		skipConfirmPrompt();
	}
	
	public void updateContactsFound(int found) {
		TextView title = (TextView) findViewById(R.id.contacts_found);
		title.setText(String.valueOf(found) + " " + MyCalendarActivity.translate(R.string.contacts_found));
		// The header stays hidden until the first load finishes.
		findViewById(R.id.inviterTop).setVisibility(View.VISIBLE);
	}
	
	public void topClicked() {
		Button addAll = (Button) findViewById(R.id.add_all);
		if (this.fragment != null) {
			// The visibility of add_all serves as the state. If it is visible, nothing has been
			// bulk-added yet, so everyone is selected and the found count is swapped for the undo
			// text. Otherwise the selection is cleared and the header is restored.
			if (addAll.getVisibility() == View.VISIBLE) {
				this.fragment.setSelectAll(true);
				addAll.setVisibility(View.GONE);
				findViewById(R.id.contacts_found).setVisibility(View.GONE);
				findViewById(R.id.contacts_undo).setVisibility(View.VISIBLE);
			} else {
				this.fragment.setSelectAll(false);
				addAll.setVisibility(View.VISIBLE);
				findViewById(R.id.contacts_found).setVisibility(View.VISIBLE);
				findViewById(R.id.contacts_undo).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Button send = (Button) findViewById(R.id.sendButton);
		// Hidden because sending is started from the menu's next item.
		send.setVisibility(View.GONE);
		
		TextView undo = (TextView) findViewById(R.id.contacts_undo);
		undo.setText("" + MyCalendarActivity.translate(R.string.requests_sent) + "! " + " " + MyCalendarActivity.translate(R.string.undo));
		
		View inviterTop = findViewById(R.id.inviterTop);
		inviterTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topClicked();
			}
		});
	}

	@Override
	public InviterFragment<CalendarContact> createFragment() {
		return new EmailInviterFFFragment();
	}
}
