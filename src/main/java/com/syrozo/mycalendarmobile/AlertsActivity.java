package com.syrozo.mycalendarmobile;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * The "alerts" tab.
 */
public class AlertsActivity extends SherlockListFragment {
}
