/*
 * Runs each request in turn on one client in doInBackground, keeps the body only when the status
 * is 2xx, then closes the client. onPostExecute hands each request's result to its listener in
 * order. A null _response stands for every kind of failure: a non-2xx status or an IOException.
 */
package com.syrozo.mycalendarmobile;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Runs HTTP requests off the UI thread. A 2xx body goes to the request's listener's onSuccess,
 * anything else to onError; both run on the UI thread.
 */
public class AsyncHTTP extends AsyncTask<AsyncHTTP.HttpRequestAndListener, Void, AsyncHTTP.HttpRequestAndListener[]> {
	
	/**
	 * A listener that has nothing to do on failure may leave onError out.
	 */
	public static abstract class HttpListener {
		public abstract void onSuccess(String response);
		public void onError() {
		}
	}
	
	public static class HttpRequestAndListener {
		private HttpUriRequest _request;
		private HttpListener _listener;
		/**
		 * Stays null unless a 2xx response arrives; onPostExecute reads null as an error.
		 */
		private String _response = null;
		
		public HttpRequestAndListener(HttpUriRequest request, HttpListener listener) {
			_request = request;
			_listener = listener;
		}
	}
	
	@Override
	protected HttpRequestAndListener[] doInBackground(HttpRequestAndListener... requests) {
		CloseableHttpClient client = HttpClients.createDefault();
		for (int i = 0; i < requests.length; i++) {
			try {
				HttpResponse response = client.execute(requests[i]._request);
				int status = response.getStatusLine().getStatusCode();
				// The body is read for every status but kept only for 2xx. A 2xx without an entity
				// becomes "", so it still counts as success.
				String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
				// For example, a 204 without a body calls onSuccess(""), while a 404 calls
				// onError.
				if (status >= 200 && status < 300)
					requests[i]._response = body;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			client.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return requests;
	}
	
	@Override
	protected void onPostExecute(HttpRequestAndListener[] requests) {
		for (int i = 0; i < requests.length; i++) {
			HttpListener listener = requests[i]._listener;
			// A request without a listener is sent, and its result is dropped.
			if (listener == null)
				continue;
			if (requests[i]._response != null)
				listener.onSuccess(requests[i]._response);
			else
				listener.onError();
		}
	}
}
