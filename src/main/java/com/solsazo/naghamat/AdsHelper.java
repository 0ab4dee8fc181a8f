package com.solsazo.naghamat;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * No ad network is configured in this app: the content-ad layout stays hidden.
 */
final class AdsHelper {
    private static boolean contentAdRequested;

    private AdsHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        contentAdRequested = ActivityUtils.getAdConfig(activity) != null;
        if (layout != null && !contentAdRequested)
            layout.setVisibility(View.GONE);
    }

    static void resetAdState() {
        contentAdRequested = false;
    }
}
