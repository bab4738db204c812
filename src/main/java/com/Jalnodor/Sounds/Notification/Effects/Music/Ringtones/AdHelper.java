package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build carries no ad SDK, so no ad is ever shown and the ad
 * layout stays empty. It keeps the activity's calls to the ad service working.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would add a content ad to the layout; the stand-in leaves the layout empty.
     *
     * @param activity the activity showing the ad
     * @param adLayout the layout to hold the ad, may be null
     */
    public static void addContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reset the ad rotation; the stand-in has none.
     */
    public static void resetAds() {
    }
}
