/* Stand-in for the AppLovin SDK (an ad service, not rebuilt): a received ad. */
package com.applovin.sdk;

public class AppLovinAd {
	private final AppLovinAdSize size;

	public AppLovinAd(AppLovinAdSize size) {
		this.size = size;
	}

	public AppLovinAdSize getSize() {
		return size;
	}
}
