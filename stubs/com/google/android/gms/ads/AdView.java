// Stand-in for the ad network's banner view (the real SDK is an outside service, not served
// here). It is an empty view: no network, so no ad is ever loaded into it.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	/**
	 * Accepts repeated calls, whereas the SDK's AdView throws IllegalStateException when the unit
	 * id is set twice.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * Never checks that the size and unit id were set; the SDK's loadAd throws
	 * IllegalStateException when either is missing.
	 */
	public void loadAd(AdRequest request) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
