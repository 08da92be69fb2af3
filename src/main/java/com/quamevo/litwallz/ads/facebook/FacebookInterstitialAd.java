/*
 * Wraps one Audience Network interstitial on the facebook_interstitial_id unit, loaded in the
 * constructor. The listener acts only on dismissal: it reloads and then runs the optional onClosed
 * hook. Display, error, load, click and impression events are ignored. isLoaded asks the SDK
 * whether an ad is ready, and show passes straight through.
 */
package com.quamevo.litwallz.ads.facebook;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.quamevo.litwallz.R;

/** An Audience Network interstitial, loaded at once and again after each close. */
public class FacebookInterstitialAd {
    private final InterstitialAd ad;
    private Runnable onClosed;

    public FacebookInterstitialAd(Activity activity) {
        ad = new InterstitialAd(activity, activity.getString(R.string.facebook_interstitial_id));
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad shown) {
            }

            @Override
            public void onInterstitialDismissed(Ad dismissed) {
                // Reloading comes first, so a hook that leaves the screen still leaves a request
                // for the next ad under way.
                ad.loadAd();
                if (onClosed != null) {
                    onClosed.run();
                }
            }

            @Override
            public void onError(Ad failed, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad loaded) {
            }

            @Override
            public void onAdClicked(Ad clicked) {
            }

            @Override
            public void onLoggingImpression(Ad logged) {
            }
        });
        ad.loadAd();
    }

    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed;
    }

    public boolean isLoaded() {
        return ad.isAdLoaded();
    }

    public void show() {
        ad.show();
    }
}
