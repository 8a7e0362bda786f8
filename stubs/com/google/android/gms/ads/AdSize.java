// Stand-in for the ad network's AdSize (the real SDK is an outside service, not served here).
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Carries no width or height here, unlike the SDK's BANNER, which is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
