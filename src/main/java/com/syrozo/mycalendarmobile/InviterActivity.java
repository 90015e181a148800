/*
 * Lets the user pick contacts from a loaded list and hands the picked ones to a subclass to send
 * invitations. The nested list fragment loads items of type T through the loader manager and turns
 * each item into a row map with getValue. It keeps two parallel lists: the row maps shown by the
 * adapter and the items themselves. An optional select-all row sits at list position 0 and has no
 * item. The activity adds or reuses that fragment in onCreate; its send button reads the checked
 * items back from the fragment and passes them through confirmSend before send, and leaving before
 * any send was attempted asks for confirmation first.
 */
package com.syrozo.mycalendarmobile;

import static com.syrozo.mycalendarmobile.MyCalendarActivity.translate;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class InviterActivity<T> extends SherlockFragmentActivity {
	/**
	 * Count of items handed to send so far; only trackAttempted raises it, and skipConfirmPrompt
	 * treats zero as the case where it must ask before closing.
	 */
	protected int invitesAttempted = 0;
	/**
	 * Set in onCreate, either found by tag or newly created; sendClicked and close read it.
	 */
	protected InviterFragment<T> fragment;
	
	/**
	 * Subclasses supply the row layout, the map keys bound to its views, and getValue, which turns
	 * one item into the value for one key; creating the loader for id 0 is also left to
	 * subclasses.
	 */
	public abstract static class InviterFragment<T> extends SherlockListFragment implements LoaderManager.LoaderCallbacks<ArrayList<T>> {
		/**
		 * Loaded items in load order, without the select-all row, so the item at index i appears
		 * at list position i+1 when addSelectAll is true.
		 */
		protected ArrayList<T> adapterContactData;
		/**
		 * Row maps given to the SimpleAdapter; the same list object is only cleared and refilled,
		 * never replaced, because the adapter keeps a reference to it.
		 */
		protected ArrayList<HashMap<String,?>> adapterData;
		SimpleAdapter mAdapter;
		
		public abstract int getLayout();
		public abstract String[] getLayoutFrom();
		public abstract int[] getLayoutTo();
		public abstract String getLayoutFromTextField();
		public abstract Object getValue(T element, String field);
		
		@Override public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	
	        // Give some text to display if there is no data.
	        setEmptyText(translate(R.string.no_valid_contacts));
	
	        // A transparent cache color hint keeps the list from drawing a solid color behind rows
	        // while scrolling.
	        getListView().setCacheColorHint(0);
	        
	        setHasOptionsMenu(true);
	        
	        // Multiple-choice mode makes the ListView keep a checked state per position, which
	        // every selection method here reads and writes.
	        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        adapterData = new ArrayList<HashMap<String,?>>();
	        adapterContactData = new ArrayList<T>();
	        // Create an empty adapter we will use to display the loaded data.
	        mAdapter = new SimpleAdapter(getActivity(),
	        		adapterData,
	                getLayout(),
	                getLayoutFrom(),
	                getLayoutTo());
	        // Boolean values switch a view between visible and invisible (still taking space),
	        // TextViews get the text form of the value, and returning false for anything else
	        // leaves the binding to SimpleAdapter's default.
	        mAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				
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
		 * Subclasses return false to drop the select-all row; every position calculation here adds
		 * an offset of 1 when this is true.
		 */
		public boolean addSelectAll() {
			return true;
		}
		
		/**
		 * Checked state applied to all rows after each load.
		 */
		public boolean defaultSelectAll() {
			return true;
		}
		
		@Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        inflater.inflate(R.layout.inviter_menu, menu);
	    }
		
		/**
		 * Unregisters the host activity and finishes it unless it is already finishing; does
		 * nothing once the fragment is detached and getActivity returns null.
		 */
		public void close() {
			Activity fragmentActivity = getActivity();
			if (fragmentActivity != null) {
				MyCalendarActivity.stopDisplayedActivity(fragmentActivity);
				if (!(fragmentActivity.isFinishing()))
					fragmentActivity.finish();
			}
		}
		
		/**
		 * Starts at position 1 when the select-all row exists, so that row's own check never adds
		 * to the count.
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
		
		/**
		 * Returned in list order; checked positions 2 and 4 with the select-all row give the items
		 * at indexes 1 and 3.
		 */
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
		
		@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean processed = true;
	        switch (item.getItemId()) {
	            case R.id.menu_skip:
	            	// A host that is an InviterActivity gets the confirm-before-skip path; any
	            	// other host is closed directly.
	            	if (getActivity() instanceof InviterActivity) {
	                	((InviterActivity)(getActivity())).skipConfirmPrompt();
	            	} else {
	                	close();
	            	}
	                break;
	            default:
	                processed = false;
	        }
			 return processed;
		}
		
		/**
		 * Index in adapterContactData plus the select-all offset.
		 */
		public int getContactPosition(T c) {
			int startOffset = 0;
			if (addSelectAll()) startOffset = 1;
			return (this.adapterContactData.indexOf(c) + startOffset);
		}
		
		/**
		 * Inverse of getContactPosition; position 0 with the select-all row gives local position
		 * -1 and so null, which setSelectAll uses to recognize that row.
		 */
		public T getContactAt(int position) {
			int startOffset = 0;
			if (addSelectAll()) startOffset = 1;
			int local_position = position - startOffset;
			return local_position >= 0 ? this.adapterContactData.get(local_position) : null;
		}
		
		public boolean isContactSelected(T c) {
			int pos = getContactPosition(c);
			return getListView().isItemChecked(pos);
		}
		
		/**
		 * Walks every position including the select-all row; items rejected by isSelectable are
		 * forced unchecked, while the select-all row (null item) and all other rows take the
		 * requested state.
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
		
		/**
		 * In multiple-choice mode the ListView has already toggled the clicked row, so
		 * isItemChecked gives the new state. A click on row 0 spreads that state to all rows; a
		 * click on a non-selectable item is undone.
		 */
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
						// Unchecking any item means not everything is selected; checking an item
						// never re-checks row 0, even when all items end up checked.
						l.setItemChecked(0, false);
					}
				} else {
					l.setItemChecked(position, false);
				}
			}
		}
		
		/**
		 * -1 means every row.
		 */
		public void refreshContactData() {
			refreshContactData(-1);
		}
		
		/**
		 * Recomputes row maps in place from the current items. With -1 it covers positions from
		 * the offset to the end; otherwise one position raised to at least the offset, so index 0
		 * with the select-all row refreshes position 1, which is item 0.
		 */
		public void refreshContactData(int index) {
			int startOffset = 0;
			if (addSelectAll()) startOffset = 1;
			String[] layoutFrom = getLayoutFrom();
			int updateIndex = startOffset;
			int maximumUpdateIndex = adapterData.size();
			if (index != -1) {
				updateIndex = Math.max(index, updateIndex);
				maximumUpdateIndex = updateIndex + 1;
			}
			for (int i = updateIndex; i < maximumUpdateIndex; i++) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> dataToUpdate = (HashMap<String,Object>)adapterData.get(i);
				if (dataToUpdate != null) {
					T origContact = this.adapterContactData.get(i-startOffset);
					if (origContact != null) {
						for (int v = 0; v < layoutFrom.length; v++) {
							String colName = layoutFrom[v];
							Object display = getValue(origContact, colName);
							dataToUpdate.put(colName,display);
						}
						adapterData.set(i, dataToUpdate);
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		}

	    /**
	     * Rebuilds both lists from scratch in step, select-all row first with only its text key
	     * set. The adapter is notified before setSelectAll, so the ListView's row count already
	     * includes the new rows when the default checks are applied.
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
	    	setSelectAll(defaultSelectAll());
	        // The list should now be shown.
	        if (isResumed()) {
	            setListShown(true);
	        } else {
	            setListShownNoAnimation(true);
	        }
	    }
	    
	    /**
	     * Drops every row and item when the loader's data is no longer available.
	     */
	    public void onLoaderReset(Loader<ArrayList<T>> loader) {
	    	adapterData.clear();
			adapterContactData.clear();
			mAdapter.notifyDataSetChanged();
	    }
	}
	
	/**
	 * Called by sendClicked with the checked items before any confirmation; empty by default.
	 */
	public void trackSelected(ArrayList<T> contacts) {
		// override to track who was selected
	}
	
	/**
	 * Runs only inside the runnable given to confirmSend, so items count as attempted only once
	 * the subclass runs that runnable.
	 */
	public void trackAttempted(ArrayList<T> contacts) {
		// override to track who we actually tried to send to.
		// also count the number of invites being attempted
		invitesAttempted += contacts.size();
	}
	
	abstract public void send(ArrayList<T> contacts);
	/**
	 * Expected to run toSend when the user agrees; sendClicked never calls send directly.
	 */
	abstract public void confirmSend(ArrayList<T> contacts, Runnable toSend);
	
	@Override
	public void onResume() {
	    super.onResume();
		// Registers this activity as the displayed one; onPause and the fragment's close undo it.
		MyCalendarActivity.setDisplayedActivity(this);
		MyCalendarActivity.setBackupContext(this.getBaseContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MyCalendarActivity.stopDisplayedActivity(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Called when send is pressed with no item checked.
	 */
	public abstract void onNoneSelected();
	
	/**
	 * With three checked items, trackSelected runs and then confirmSend; only if confirmSend runs
	 * toSend do trackAttempted (adding 3 to invitesAttempted) and send follow.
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
	 * Passes continueRunnable and skipRunnable, with the continue and skip labels, to
	 * MyCalendarActivity's alert on activity a.
	 */
	public static void showSkipBlock(Activity a, Runnable continueRunnable, Runnable skipRunnable) {
		MyCalendarActivity.getMyCalendar().showAlert(a,
				translate(R.string.are_you_sure),
				translate(R.string.why_complete_sms),
				true,
				continueRunnable,
				skipRunnable,
				translate(R.string.continue_text),
				translate(R.string.skip));
	}
	
	/**
	 * Before any attempted invite the user is asked first; the null continue action leaves the
	 * screen open, and only skip closes. After an attempt the screen closes at once.
	 */
	public void skipConfirmPrompt() {
		if (invitesAttempted == 0) {
			showSkipBlock(this, null, new Runnable() {
				public void run() {
					close();
				}
			});
		} else {
			close();
		}
	}
	
	public void onBackPressed() {
		skipConfirmPrompt();
	}
	
	/**
	 * Closing is carried out by the fragment; with no fragment nothing happens.
	 */
	public void close() { 
		if (fragment != null) 
			fragment.close();
	}
	
	abstract public String getFragmentTag();
	abstract public InviterFragment<T> createFragment();
	
	public String getDescription() { return null; }
	/**
	 * Subclasses may swap the layout, but onCreate needs it to contain contacts_list_holder,
	 * sendButton and inviterDescription.
	 */
	public int contentViewLayout() {
		return R.layout.fragment_inviter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(contentViewLayout());
		MyCalendarActivity.setBackupContext(getBaseContext());
		String tag = getFragmentTag();
		// After recreation the fragment manager may still hold the fragment under this tag, so it
		// is reused instead of being added a second time.
		Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
		if (f instanceof InviterActivity.InviterFragment) {
			@SuppressWarnings("unchecked")
			InviterFragment<T> newFragment = (InviterFragment<T>)f;
			fragment = newFragment;
		}
		if (fragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			fragment = createFragment();
			ft.add(R.id.contacts_list_holder,fragment,tag);
			ft.commit();
		}
		Button sendButton = (Button)findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendClicked();
			}
		});
		// Hidden with GONE when getDescription returns null, as it does by default.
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
