// Stand-in for the ad network's interstitial (the real SDK is an outside service, not served
// here). No network: nothing is ever loaded, so isLoaded() answers false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Accepts a call before setAdUnitId, whereas the SDK's InterstitialAd throws
	 * IllegalStateException when the ad unit id is unset.
	 */
	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
