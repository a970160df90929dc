/*
 * Starts the menu screen and finishes itself at once; the class also holds the static helper that
 * opens the app's store listing for a given activity.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * The launcher: opens the menu.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, GameSelectorActivity.class));
		// Because this activity finishes right after starting the menu, Back from the menu leaves
		// the app and does not return to an empty launcher screen.
		finish();
	}

	/**
	 * Opens this app's page in the store app, or on the store's web site without one.
	 */
	static void fullInstallation(Activity activity) {
		String id = activity.getPackageName();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
		}
	}
}
