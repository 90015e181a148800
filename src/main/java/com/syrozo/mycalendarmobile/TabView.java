/*
 * Tab indicator text view that keeps the bare label, so a badge can be replaced without piling
 * onto earlier text.
 */
package com.syrozo.mycalendarmobile;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The tab indicator: the icon above the label, and an optional badge after the label.
 */
public class TabView extends TextView {
	/**
	 * Setting badge "3" and then "4" gives "label (4)" rather than "label (3) (4)", because each
	 * call starts from this field.
	 */
	private String label;
	
	public TabView(Context context, String label, int icon) {
		super(context);
		this.label = label;
		setGravity(Gravity.CENTER);
		setTextColor(context.getResources().getColorStateList(R.color.tab_label));
		setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		setText(label);
	}
	
	/**
	 * A null badge clears it.
	 */
	public void setBadge(String badge) {
		setText(badge == null ? label : label + " (" + badge + ")");
	}
}
