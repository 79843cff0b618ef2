/*
 * Stand-in for the analytics SDK's MobclickAgent, which can't be had here. It sends nothing;
 * it keeps the last call it was asked, so that a test can see that a job reached it.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static String lastCall;

	public static void onError(Context context) {
		lastCall = "onError";
	}

	/**
	 * Unlike the SDK, this checks for no newer app version.
	 */
	public static void update(Context context) {
		lastCall = "update";
	}

	public static void onResume(Context context) {
		lastCall = "onResume";
	}

	public static void onPause(Context context) {
		lastCall = "onPause";
	}
}
