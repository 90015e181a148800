package com.syrozo.mycalendarmobile;

import java.net.ServerSocket;

import org.apache.http.client.methods.HttpPost;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AsyncHTTPTest extends Harness {
	@Test
	public void refusedConnectionEndsInOnError() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		final boolean[] failed = { false };
		new AsyncHTTP().execute(new AsyncHTTP.HttpRequestAndListener(new HttpPost("http://127.0.0.1:" + port + "/"), new AsyncHTTP.HttpListener() {
			public void onSuccess(String response) {
			}
			public void onError() {
				failed[0] = true;
			}
		}));
		assertTrue(waitFor(() -> failed[0]));
	}
}
