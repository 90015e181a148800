package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.app.Dialog;

/**
 * The first-launch checklist.
 */
public class CheckListFlowDialog extends Dialog {
	public CheckListFlowDialog(Activity owner, Runnable onFinished) {
		super(owner);
	}
}
