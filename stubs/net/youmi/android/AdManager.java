/*
 * Stand-in for the AdManager of an ad SDK, which is not rebuilt here: init takes the app's id,
 * secret and settings and shows no ads.
 */
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int interval, boolean testMode,
			double version) {
	}
}
