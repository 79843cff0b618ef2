/*
 * Stand-in for the feedback SDK's NotificationType, which can't be had here.
 */
package com.feedback;

public enum NotificationType {
	AlertDialog
}
