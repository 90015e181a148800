/*
 * Callbacks a tab fragment implements to hear when its tab shows or hides.
 */
package com.syrozo.mycalendarmobile;

/**
 * A tab's fragment that wants to know when its tab comes into view and leaves it.
 */
public interface TabFragment {
	public void onTabShown();
	public void onTabHidden();
}
