/* Stand-in for the Facebook Android SDK (sign-in service, not rebuilt): a dialog that failed. */
package com.facebook.android;

/**
 * Lacks the SDK's message, code and URL.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
