/*
 * Stand-in for the feedback SDK's UMFeedbackService, which can't be had here. It shows nothing;
 * it keeps the last call it was asked, so that a test can see that a job reached it.
 */
package com.feedback;

import android.content.Context;

public class UMFeedbackService {
	public static String lastCall;

	/**
	 * Ignores both arguments, while the SDK uses them to notify of new replies.
	 */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
		lastCall = "enableNewReplyNotification";
	}

	public static void openUmengFeedbackSDK(Context context) {
		lastCall = "openUmengFeedbackSDK";
	}
}
