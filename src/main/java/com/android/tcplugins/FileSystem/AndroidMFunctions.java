package com.android.tcplugins.FileSystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Permission helpers for Android 6 (M) and above.
 */
public class AndroidMFunctions
{
	private static String writeStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static String readStoragePermission = "android.permission.READ_EXTERNAL_STORAGE";
	private static String notificationPermission = "android.permission.POST_NOTIFICATIONS";

	/**
	 * Check whether the notification permission is granted
	 */
	public static boolean hasNotificationPermission(Context context)
	{
		int permission = context.checkSelfPermission(notificationPermission);
		return permission == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Verify that the device has the correct storage permissions
	 */
	public static boolean hasStoragePermissions(Context context)
	{
		int permissionWrite = context.checkSelfPermission(writeStoragePermission);
		int permissionRead = context.checkSelfPermission(readStoragePermission);
		return permissionWrite == PackageManager.PERMISSION_GRANTED && permissionRead == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Request the notification permission
	 */
	public static void requestNotificationPermission(Activity activity)
	{
		String[] permissions = {
			notificationPermission
		};
		// request code 1
		activity.requestPermissions(permissions, 1);
	}

	/***
	 * Requests storage permissions from the user.
	 * 
	 * @param activity The activity that will display the permissions request
	 */
	public static void requestStoragePermissions(Activity activity)
	{
		String[] permissions = {
			readStoragePermission,
			writeStoragePermission
		};
		// request code 1
		activity.requestPermissions(permissions, 1);
	}
}
