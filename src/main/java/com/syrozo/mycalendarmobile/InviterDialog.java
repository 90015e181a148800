/*
 * Shows the same pick-and-invite list as a full-screen dialog over an activity instead of as its
 * own screen. The nested list fragment loads items of type T and keeps parallel lists of row maps
 * and items behind an optional select-all row at position 0. Every selectable row starts checked
 * after each load. The dialog adds that fragment to the support fragment manager of its owner, a
 * SherlockFragmentActivity, and then moves the fragment's view into its own layout. The send and
 * close buttons drive sendClicked and skipConfirmPrompt, and close removes the fragment before
 * dismissing.
 */
package com.syrozo.mycalendarmobile;

import static com.syrozo.mycalendarmobile.MyCalendarActivity.translate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class InviterDialog<T> extends Dialog {
	protected int invitesAttempted = 0;
	protected InviterFragment<T> fragment;
	
	public abstract static class InviterFragment<T> extends SherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<T>> {
		protected ArrayList<T> adapterContactData;
		/**
		 * Adapter rows; with the select-all row on, this list holds one more entry than
		 * adapterContactData, and row i maps to item i-1.
		 */
		protected ArrayList<HashMap<String,?>> adapterData;
		SimpleAdapter mAdapter;
		/**
		 * Set by the dialog that creates this fragment so subclass code can reach it; it stays
		 * null until then.
		 */
		protected InviterDialog<T> ownerDialog = null;
		
		public void setOwnerDialog(InviterDialog<T> owner) {
			ownerDialog = owner;
		}
		
		public InviterDialog<T> getOwnerDialog() {
			return ownerDialog;
		}
		
		public abstract int getLayout();
		public abstract String[] getLayoutFrom();
		public abstract int[] getLayoutTo();
		public abstract String getLayoutFromTextField();
		public abstract Object getValue(T element, String field);
		
		@Override public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	
	        // Give some text to display if there is no data.
	        setEmptyText(translate(R.string.no_valid_contacts));
	
	        getListView().setCacheColorHint(0);
	        
	        setHasOptionsMenu(true);
	        
	        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        adapterData = new ArrayList<HashMap<String,?>>();
	        adapterContactData = new ArrayList<T>();
	        // Create an empty adapter we will use to display the loaded data.
	        mAdapter = new SimpleAdapter(getActivity(),
	        		adapterData,
	                getLayout(),
	                getLayoutFrom(),
	                getLayoutTo());
	        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				
				// Boolean values set visibility (INVISIBLE keeps the space), TextViews get text,
				// and returning false hands other views back to SimpleAdapter's default binding.
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean adapterHandled = true;
					if (data instanceof Boolean) {
						boolean visible = (Boolean)data;
						if (visible)
							view.setVisibility(View.VISIBLE);
						else
							view.setVisibility(View.INVISIBLE);
					} else if (view instanceof TextView) {
						((TextView)view).setText(textRepresentation);
					} else {
						adapterHandled = false;
					}
					return adapterHandled;
				}
			});
	        setListAdapter(mAdapter);
	
	        // Start out with a progress indicator.
	        setListShown(false);
	
	        // Prepare the loader.  Either re-connect with an existing one,
	        // or start a new one.
	        getLoaderManager().initLoader(0, null, this);
	    }
		
		/**
		 * When true, every position is shifted by one for the select-all row; subclasses return
		 * false to drop that row.
		 */
		public boolean addSelectAll() {
			return true;
		}
		
		/**
		 * Skips position 0 when the select-all row exists, so only item rows count.
		 */
		public int getSelectCount() {
			ListView list = getListView();
			int selected_count = 0;
			int startOffset = 0;
			if (addSelectAll()) startOffset = 1;
			for (int i = startOffset; i < list.getCount(); i++) {
				if (list.isItemChecked(i)) {
					selected_count++;
				}
			}
			return selected_count;
		}
		
		public ArrayList<T> getSelectedContacts() {
			ArrayList<T> selected_contacts = new ArrayList<T>();
			ListView list = getListView();
			int startOffset = 0;
			if (addSelectAll()) startOffset = 1;
			for (int i = startOffset; i < list.getCount(); i++) {
				if (list.isItemChecked(i)) {
					selected_contacts.add(getContactAt(i));
				}
			}
			return selected_contacts;
		}

		/**
		 * Position 2 with the select-all row gives item 1; position 0 gives null, which marks that
		 * row.
		 */
		public T getContactAt(int position) {
			int startOffset = 0;
			if (addSelectAll()) startOffset = 1;
			int local_position = position - startOffset;
			return local_position >= 0 ? this.adapterContactData.get(local_position) : null;
		}
		
		/**
		 * The select-all row has no item and so always takes selectClients; items rejected by
		 * isSelectable are always unchecked.
		 */
		public void setSelectAll(boolean selectClients) {
        	for (int i = 0; i < getListView().getCount(); i++) {
				T c = getContactAt(i);
				if (c != null && !isSelectable(c)) {
					getListView().setItemChecked(i, false);
				} else {
					getListView().setItemChecked(i, selectClients);
				}
			}
		}
		
		public boolean isSelectable(T contact) {
			return true;
		}
		
		@Override
	    public void onListItemClick(ListView l, View v, int position, long id) {
			if (addSelectAll() && position == 0) {
				setSelectAll(l.isItemChecked(position));
			} else {
				T contact = getContactAt(position);
				if (isSelectable(contact)) {
					// if the select all option is enabled and the current 
					// item is getting unchecked, make sure the select all
					// item is not currently checked
					if (addSelectAll() && !(l.isItemChecked(position))) {
						l.setItemChecked(0, false);
					}
				} else {
					l.setItemChecked(position, false);
				}
			}
		}

	    /**
	     * Clears and refills both lists together so their offset stays one. The adapter is
	     * notified before setSelectAll so the ListView's row count includes the new rows, and
	     * every selectable row starts checked.
	     */
	    public void onLoadFinished(Loader<ArrayList<T>> loader, ArrayList<T> data) {
			adapterData.clear();
			adapterContactData.clear();
			String[] layoutFrom = getLayoutFrom();
	    	if (addSelectAll()) {
	    		HashMap<String,Object> newItem = new HashMap<String,Object>();
	    		newItem.put(getLayoutFromTextField(),translate(R.string.select_all));
	    		adapterData.add(newItem);
	    	}
	    	for (int i = 0; i < data.size(); i++) {
	    		T origContact = data.get(i);
	    		HashMap<String,Object> newItem = new HashMap<String,Object>();
	    		for (int v = 0; v < layoutFrom.length; v++) {
	    			String colName = layoutFrom[v];
	    			Object display = getValue(origContact, colName);
	    			newItem.put(colName,display);
	    		}
	    		adapterData.add(newItem);
	    		adapterContactData.add(origContact);
	    	}
	    	mAdapter.notifyDataSetChanged();
	    	setSelectAll(true);
	        // The list should now be shown.
	        if (isResumed()) {
	            setListShown(true);
	        } else {
	            setListShownNoAnimation(true);
	        }
	    }
	    
	    /**
	     * Empties both lists when the loader drops its data.
	     */
	    public void onLoaderReset(Loader<ArrayList<T>> loader) {
	    	adapterData.clear();
			adapterContactData.clear();
			mAdapter.notifyDataSetChanged();
	    }
	}
	
	public void trackSelected(ArrayList<T> contacts) {
		// override to track who was selected
	}
	
	/**
	 * Runs only through the runnable handed to confirmSend, so invitesAttempted stays 0 until the
	 * subclass actually runs it.
	 */
	public void trackAttempted(ArrayList<T> contacts) {
		// override to track who we actually tried to send to.
		// also count the number of invites being attempted
		invitesAttempted += contacts.size();
	}
	
	abstract public void send(ArrayList<T> contacts);
	/**
	 * Should run toSend once the user confirms.
	 */
	abstract public void confirmSend(ArrayList<T> contacts, Runnable toSend);
	
	abstract public void onNoneSelected();
	
	/**
	 * With three checked items, trackSelected runs and then confirmSend; trackAttempted adds 3 and
	 * send runs only if confirmSend runs the runnable. With none checked, onNoneSelected is
	 * called.
	 */
	public void sendClicked() {
		final ArrayList<T> contacts = this.fragment.getSelectedContacts();
		int select_count = contacts.size();
		if (select_count > 0) {
			trackSelected(contacts);
			Runnable toSend = new Runnable() {
				public void run() {
					trackAttempted(contacts);
					send(contacts);
				}
			};
			confirmSend(contacts, toSend);
		} else {
			onNoneSelected();
		}
	}
	
	/**
	 * The alert is shown on the owner activity. Its null first action keeps the dialog open and
	 * the second closes it; once any invite was attempted the dialog closes without asking.
	 */
	public void skipConfirmPrompt() {
		if (invitesAttempted == 0) {
			MyCalendarActivity.getMyCalendar().showAlert(getOwnerActivity(),
					translate(R.string.are_you_sure),
					translate(R.string.why_complete_sms),
					true,
					null, new Runnable() {
						public void run() {
							close();
						}
					},
					translate(R.string.continue_text),
					translate(R.string.skip));
		} else {
			close();
		}
	}
	
	@Override
	public void onBackPressed() {
		skipConfirmPrompt();
	}
	
	/** The list leaves the fragment manager too, so the next dialog makes and holds its own. */
	public void close() {
		getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		dismiss();
	}
	
	public abstract String getFragmentTag();
	public abstract InviterFragment<T> createFragment();
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
	}
	
	public String getDescription() { return null; }

	/**
	 * Not cancelable, so neither back nor an outside touch cancels it, and leaving goes through
	 * onBackPressed and close. The no-title feature has to be requested before setContentView.
	 */
	public InviterDialog(Activity owner) {
		super(owner, R.style.MyCalendar_FullScreenDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setOwnerActivity(owner);
		setContentView(R.layout.fragment_inviter_dialog);
	}
	
	/**
	 * Null when the owner is not a SherlockFragmentActivity; getSupportFragmentManager then also
	 * returns null.
	 */
	public SherlockFragmentActivity getSupportActivity() {
		Activity supportActivity = getOwnerActivity();
		return supportActivity instanceof SherlockFragmentActivity ? (SherlockFragmentActivity)supportActivity : null;
	}
	
	public FragmentManager getSupportFragmentManager() {
		SherlockFragmentActivity a = getSupportActivity();
		return a != null ? a.getSupportFragmentManager() : null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tag = getFragmentTag();
		// A fragment the activity's fragment manager already holds under this tag is reused rather
		// than added a second time.
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		if (f instanceof InviterDialog.InviterFragment) {
			@SuppressWarnings("unchecked")
			InviterFragment<T> newFragment = (InviterFragment<T>)f;
			fragment = newFragment;
		}
		if (fragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			fragment = createFragment();
			// Only a newly created fragment gets this dialog as its owner.
			fragment.setOwnerDialog(this);
			// support-v4 looks a container up in the activity only: the list goes in without
			// one, and its view moves into this dialog's holder once the commit has run.
			ft.add(fragment,tag);
			ft.commit();
			// Handler() binds to the looper of the thread running onCreate, so the runnable is
			// queued behind work already posted there.
			new Handler().post(new Runnable() {
				public void run() {
					((ViewGroup)findViewById(R.id.contacts_list_holder)).addView(fragment.getView());
				}
			});
		}
		Button sendButton = (Button)findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendClicked();
			}
		});
		// The close button acts like the back key, so it also asks before closing when nothing was
		// sent.
		Button dialogClose = (Button)findViewById(android.R.id.closeButton);
		dialogClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Hidden with GONE unless getDescription, which returns null by default, returns text.
		TextView desc = (TextView)findViewById(R.id.inviterDescription);
		String txtDescription = getDescription();
		if (txtDescription != null) {
			desc.setText(txtDescription);
			desc.setVisibility(View.VISIBLE);
		} else {
			desc.setVisibility(View.GONE);
		}
	}
}
