/*
 * Stand-in for the MobclickAgent analytics SDK, which is not rebuilt here: it takes the calls
 * that the app makes and reports nothing anywhere.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	/**
	 * Registers no crash handler here, unlike the SDK's onError.
	 */
	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
