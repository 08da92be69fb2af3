/*
 * Wraps one AdMob rewarded ad on the admob_rewarded_id unit, which is requested once in the
 * constructor. show hands the SDK a callback that turns both closing and failing to show into one
 * onDone call on the AdCallback, if one is set.
 */
package com.quamevo.litwallz.ads.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.listeners.AdCallback;

/** An AdMob rewarded ad; the callback hears when it is over. */
public class GoogleRewardedAd {
    private final Activity activity;
    private final RewardedAd ad;
    private AdCallback callback;

    public GoogleRewardedAd(Activity activity) {
        this.activity = activity;
        ad = new RewardedAd(activity, activity.getString(R.string.admob_rewarded_id));
        // The load callback overrides nothing, so load success and failure go unheard; isLoaded is
        // the only way to learn the state.
        ad.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
        });
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    public void show() {
        // Closing and failing to show both end in done, and earning the reward adds nothing. The
        // callback therefore cannot tell a watched ad from one that failed.
        ad.show(activity, new RewardedAdCallback() {
            @Override
            public void onRewardedAdClosed() {
                done();
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                done();
            }
        });
    }

    private void done() {
        // Without a callback set, the end of the ad is simply dropped.
        if (callback != null) {
            callback.onDone();
        }
    }
}
