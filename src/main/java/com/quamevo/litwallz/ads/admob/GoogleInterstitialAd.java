/*
 * Wraps one AdMob interstitial on the admob_interstitial_id unit. The constructor asks for an ad,
 * and every close asks for the next one before running the optional onClosed hook. onClosed is
 * read at close time, so only its latest value runs. isLoaded and show pass straight to the SDK
 * object.
 */
package com.quamevo.litwallz.ads.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quamevo.litwallz.R;

/** An AdMob interstitial, loaded at once and again after each close. */
public class GoogleInterstitialAd {
    private final InterstitialAd ad;
    private Runnable onClosed;

    public GoogleInterstitialAd(Activity activity) {
        ad = new InterstitialAd(activity);
        ad.setAdUnitId(activity.getString(R.string.admob_interstitial_id));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading first starts the next ad's request before any of the hook's own work
                // runs.
                ad.loadAd(new AdRequest.Builder().build());
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed;
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    public void show() {
        ad.show();
    }
}
