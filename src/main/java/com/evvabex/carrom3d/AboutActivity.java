/*
 * A FragmentActivity that sets no content view and whose updateBuyWidgets() returns without doing
 * anything.
 */
package com.evvabex.carrom3d;

import androidx.fragment.app.FragmentActivity;

/**
 * Billing refreshes this screen's buy widgets after a purchase; no screen of the app opens it, and
 * it has no widgets of its own.
 */
public class AboutActivity extends FragmentActivity {
	void updateBuyWidgets() {
	}
}
