/* Stand-in for the AppLovin SDK (an ad service, not rebuilt): one instance per application. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
	private static AppLovinSdk instance;
	private final AppLovinAdService adService = new AppLovinAdService();

	public static synchronized AppLovinSdk getInstance(Context context) {
		// Context ignored; the SDK initializes from it.
		if (instance == null)
			instance = new AppLovinSdk();
		return instance;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
