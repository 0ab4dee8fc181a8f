package com.solsazo.naghamat;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

final class ActivityUtils {
    private ActivityUtils() {
    }

    /**
     * The ad configuration from the manifest's "ad_config" meta-data, or null when the app has
     * none.
     */
    static String getAdConfig(Activity activity) {
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            return (info.metaData != null) ? info.metaData.getString("ad_config") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
