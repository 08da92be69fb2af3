/*
 * Creates an Audience Network banner, 50 high, on the facebook_banner_id unit and starts loading
 * it at once. The caller adds the view to its own layout through detachAdView.
 */
package com.quamevo.litwallz.ads.facebook;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.quamevo.litwallz.R;

/** An Audience Network banner that the page places in its own ad container. */
public class FacebookBannerAd {
    private final AdView adView;

    public FacebookBannerAd(Activity activity) {
        adView = new AdView(activity, activity.getString(R.string.facebook_banner_id), AdSize.BANNER_HEIGHT_50);
        adView.loadAd();
    }

    /** The banner's view, taken out of any parent it had. */
    public View detachAdView() {
        // A view that still has a parent cannot be added to another ViewGroup; that would throw an
        // IllegalStateException, so the old parent releases it first.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        return adView;
    }
}
