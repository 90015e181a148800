package com.syrozo.mycalendarmobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: mvn -q test -Dtest=Start. Starts the home server replacement, registers the contacts
 * provider, binds the unpaid store, launches the app and prints what it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Harness {
	@Test
	public void start() throws Exception {
		System.out.println("Home server replacement at " + server.url());
		launch();
		System.out.println("Stored id: " + MyCalendarActivity.getMobileUserId());
		System.out.println("Title: " + activity.getSupportActionBar().getTitle() + " / " + ((TextView) activity.findViewById(android.R.id.title)).getText());
		for (int i = 0; i < activity.getSupportActionBar().getTabCount(); i++)
			System.out.println("Tab: " + activity.getSupportActionBar().getTabAt(i).getText());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("Dialog: " + shadowOf(d).getTitle());
			if (d instanceof android.app.AlertDialog) {
				android.app.AlertDialog a = (android.app.AlertDialog) d;
				System.out.println("  " + ((TextView) a.findViewById(android.R.id.message)).getText());
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
