package com.elrerex.jordinsparkssongs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner service, which this app does not include: no ad is fetched or
 * shown. The banner's place on the screen stays hidden, so the track list takes its room.
 */
public final class AdBannerManager {

	public static void loadBanner(Context context, LinearLayout bannerLayout) {
		bannerLayout.setVisibility(View.GONE);
	}

	public static void refresh() {
	}
}
