/*
 * Builds an AdView in code as the fragment's whole view and, on every resume, asks
 * Billing.isPurchased whether to hide it or to show it and load a fresh ad request.
 */
package com.evvabex.carrom3d;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The banner at the foot of the menu, settings and game screens; hidden once the ads are bought.
 */
public class AdFragment extends Fragment {
	AdView adView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No layout is inflated, and adView stays null until onCreateView runs, so showAds and
		// hideAds must not be called before it.
		adView = new AdView(getActivity());
		return adView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on each resume rather than once, so a purchase made while this screen was away
		// hides the banner when it comes back.
		if (Billing.isPurchased(getContext())) {
			hideAds();
		} else {
			showAds();
		}
	}

	void showAds() {
		adView.setVisibility(View.VISIBLE);
		adView.loadAd(new AdRequest.Builder().build());
	}

	void hideAds() {
		adView.setVisibility(View.GONE);
	}
}
