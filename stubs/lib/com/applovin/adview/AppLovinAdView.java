/* Stand-in for the AppLovin SDK (an ad service, not rebuilt): a banner view that "loads" a blank ad. */
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends View {
	private AppLovinAdLoadListener listener;

	public AppLovinAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(255, 235, 59));
	}

	public void setAdLoadListener(AppLovinAdLoadListener listener) {
		this.listener = listener;
	}

	public void loadNextAd() {
		// Succeeds at once on the caller's thread; the SDK fetches ads remotely.
		if (listener != null)
			listener.adReceived(new AppLovinAd(AppLovinAdSize.BANNER));
	}
}
