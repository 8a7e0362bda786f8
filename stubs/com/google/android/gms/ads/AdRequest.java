// Stand-in for the ad network's AdRequest (the real SDK is an outside service, not served here).
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
