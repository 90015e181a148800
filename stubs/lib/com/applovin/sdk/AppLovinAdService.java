/* Stand-in for the AppLovin SDK (an ad service, not rebuilt): the ad service handle. */
package com.applovin.sdk;

/**
 * Has none of the SDK's methods.
 */
public class AppLovinAdService {
}
