// Stand-in for the ad SDK's banner view, which is not rebuilt here: an empty view that loads and
// shows no ads, with only the members QuakeGuardMainActivity calls.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/**
	 * Loads nothing, unlike the SDK's banner.
	 */
	public void loadAd(AdRequest request) {
	}

	/** Destroys the banner. */
	public void destroy() {
	}
}
