/*
 * An ImageView that accepts images of several kinds, including remote URLs. URL images are cached
 * as files in a FileCache shared by all instances. setImageUrl shows the cached bitmap, or a blank
 * profile image, right away. It then downloads on a background task when the file is missing,
 * can't be decoded, or is a day old. A finished download is applied only if the view's _url still
 * matches the url it started with.
 */
package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class ImageLoaderView extends ImageView {
	/**
	 * Static and shared by all views. It is created from the first view's context that needs it.
	 */
	protected static FileCache fileCache = null;
	protected String _url = null;

	public ImageLoaderView(Context context) {
		super(context);
	}
	
	public ImageLoaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageLoaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Returns null on any failure, so callers treat null as "no image". Redirects are followed.
	 */
	public static InputStream getUrlStream(String url) {
		InputStream rv = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setRequestProperty("User-agent", "Mozilla/4.0");
			conn.connect();
			rv = conn.getInputStream();
		} catch (Exception e) {}
		return rv;
	}
	public FileCache getFileCache() {
		if (fileCache == null) {
			fileCache = new FileCache(getContext());
		}
		return fileCache;
	}
	/**
	 * null shows the placeholder, a String is loaded as a URL, and any other type is ignored.
	 */
	public void setImage(Object o) {
		if (o == null) {
			setImageResource(R.drawable.profile_blank);
		} else if (o instanceof Bitmap) {
			setImageBitmap((Bitmap)o);
		} else if (o instanceof Integer) {
			setImageResource((Integer)o);
		} else if (o instanceof Drawable) {
			setImageDrawable((Drawable)o);
		} else if (o instanceof Uri) {
			setImageURI((Uri)o);
		} else if (o instanceof String) {
			setImageUrl((String)o);
		}
	}
	public void setImageUrl(String url) {
		// Recorded first so a download still running for an earlier url can tell it is no longer
		// wanted.
		_url = url;
		Bitmap bm = null;
		boolean needsUpdating = false;

		if (url != null) {
			File cache = getFileCache().getUrlFile(url);
			if (cache.exists() == false) {
				needsUpdating = true;
			}
			if (cache.exists()) {
				try {
					FileInputStream cached = new FileInputStream(cache);
					bm = BitmapFactory.decodeStream(cached);
					cached.close();
				} catch (IOException e) { e.printStackTrace(); }
				// Stale once it was modified 86,400,000 ms or more ago. Such a file is still shown
				// but refreshed.
				if (cache.lastModified() <= (new Date().getTime() - (1000 * 60 * 60 * 24))) {
					needsUpdating = true;
				}
			}
		}
		if (bm != null) {
			setImageBitmap(bm);
		} else {
			setImageResource(R.drawable.profile_blank);
		}
		if (url != null && (bm == null || needsUpdating == true)) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					try {
						// Captures the url at task start, since _url can change while downloading.
						final String startingUrl = _url;
						File cache = getFileCache().getUrlFile(startingUrl);
						InputStream input = getUrlStream(startingUrl);
						if (input != null) {
							// The old file is deleted only after a stream was obtained, so a
							// failed request keeps the existing cache.
							cache.delete();
							OutputStream output = new FileOutputStream(cache);
							FileCache.copyStream(input, output);
							output.close();
							input.close();
							FileInputStream downloaded = new FileInputStream(cache);
							final Bitmap bm = BitmapFactory.decodeStream(downloaded);
							downloaded.close();
							if (_url != null && startingUrl.equals(_url)) {
								// setImageBitmap must run on the UI thread, which is reachable
								// through an Activity context; the url is checked again there.
								if (getContext() instanceof Activity) {
									((Activity)getContext()).runOnUiThread(new Runnable() {
										public void run() {
											if (startingUrl.equals(_url))
												setImageBitmap(bm);
										}
									});
								} else {
									setImageBitmap(bm);
								}
							}
						}
					} catch (Exception ex) { ex.printStackTrace(); }
					return null;
				}
			}.execute();
		}
	}
}
