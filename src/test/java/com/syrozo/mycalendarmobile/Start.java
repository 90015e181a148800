/*
 * Runs the app once to be looked at by hand rather than to assert anything. It prints the stored
 * id, the action bar and window titles, the tabs, and any shown dialog with its texts and buttons,
 * then renders the screen with that dialog into target/start.png. GraphicsMode NATIVE makes the
 * Canvas calls paint real pixels into the bitmap.
 */
package com.syrozo.mycalendarmobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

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
		Dialog d = shownDialog();
		if (d != null) {
			System.out.println("Dialog: " + d.getClass().getSimpleName() + " " + shadowOf(d).getTitle());
			print(d.getWindow().getDecorView());
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(activity.getWindow().getDecorView(), canvas);
		if (d != null)
			draw(d.getWindow().getDecorView(), canvas);
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Measuring and laying out at exactly 480 by 800 gives the tree the bitmap's size before
	 * drawing. The dialog is drawn second on the same canvas, so it covers the screen.
	 */
	static void draw(View root, Canvas canvas) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(canvas);
	}

	/** Prints the texts and buttons a dialog shows. */
	static void print(View v) {
		// An invisible view is skipped together with its children. Button is tested before
		// TextView because Button is a TextView, so buttons print in brackets, and empty texts are
		// left out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof Button)
			System.out.println("  [" + ((Button) v).getText() + "]");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}
}
