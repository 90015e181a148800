/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner (a sign-in service, not rebuilt).
 * request() answers on a new thread from the graph file named by the system property
 * "facebook.graph" (default stubs/host/facebook-graph.json): a JSON object keyed by graph path.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	public static interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		public void onMalformedURLException(MalformedURLException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	/**
	 * Parameters are ignored here; the SDK sends them with the Graph request.
	 */
	public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String file = System.getProperty("facebook.graph", "stubs/host/facebook-graph.json");
				JSONObject graph;
				try {
					graph = new JSONObject(read(file));
				} catch (IOException e) {
					listener.onIOException(e, null);
					return;
				} catch (JSONException e) {
					listener.onIOException(new IOException(e.getMessage()), null);
					return;
				}
				if (graph.has(graphPath)) {
					listener.onComplete(graph.opt(graphPath).toString(), null);
				} else {
					listener.onFacebookError(new FacebookError("Unknown path " + graphPath), null);
				}
			}
		}.start();
	}

	private static String read(String file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
