/*
 * Hands plugin code the activity Unity currently runs, and that activity's application context;
 * both throw NullPointerException while currentActivity is unset.
 */
package com.veltenix.bwcommonplugin.utils;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class BWUtility {
	public static Activity GetLauncherActivity() {
		return UnityPlayer.currentActivity;
	}

	public static Context GetApplicationContex() {
		return GetLauncherActivity().getApplicationContext();
	}
}
