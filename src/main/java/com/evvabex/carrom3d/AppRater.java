/*
 * Keeps a launch count and an asked flag in the private "apprater" preferences. app_launched adds
 * one launch and, once the count reaches the threshold, marks the prompt as asked and shows a
 * yes/no dialog whose yes calls MainActivity.fullInstallation.
 */
package com.evvabex.carrom3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Counts the menu's launches and, at the LAUNCHES_UNTIL_PROMPT-th, asks once to rate the app.
 */
class AppRater {
	final static int LAUNCHES_UNTIL_PROMPT = 5;

	static void app_launched(final Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences("apprater", Activity.MODE_PRIVATE);
		// Once asked is set, launches are no longer counted and nothing is shown.
		if (prefs.getBoolean("asked", false)) return;
		int launches = prefs.getInt("launches", 0) + 1;
		// asked is saved together with the count before the dialog appears, so the prompt shows
		// once even if it is dismissed; for example, launch 5 stores launches 5 and asked true.
		prefs.edit().putInt("launches", launches).putBoolean("asked", launches >= LAUNCHES_UNTIL_PROMPT).apply();
		if (launches < LAUNCHES_UNTIL_PROMPT) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("If you enjoy the game, please take a moment to rate it. Rate it now?");
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.fullInstallation(activity);
			}
		});
		// No listener on no: the dialog just closes, and asked is already saved.
		builder.setNegativeButton(R.string.no, null);
		AlertDialog dialog = builder.create();
		dialog.show();
		GameSelectorActivity.PlaceholderFragment.applyDialogButtonTheme(dialog);
	}
}
