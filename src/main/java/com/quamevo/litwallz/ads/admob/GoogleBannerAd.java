/*
 * Builds a standard-size AdMob banner on the admob_banner_id unit, swaps it into the given
 * container in place of whatever the container held, and then requests an ad. Nothing keeps the
 * object afterwards except the view.
 */
package com.quamevo.litwallz.ads.admob;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.quamevo.litwallz.R;

/** An AdMob banner placed in the page's ad container. */
public class GoogleBannerAd {
    public GoogleBannerAd(Activity activity, FrameLayout container) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(activity.getString(R.string.admob_banner_id));
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
