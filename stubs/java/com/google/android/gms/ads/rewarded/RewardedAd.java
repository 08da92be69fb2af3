// Stand-in for AdMob's RewardedAd: never fills; loadAd reports the failure on the main looper,
// and show reports that nothing could be shown.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private static final int NO_FILL = 3;
    private static final int NOT_READY = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        handler.post(() -> callback.onRewardedAdFailedToLoad(NO_FILL));
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        handler.post(() -> callback.onRewardedAdFailedToShow(NOT_READY));
    }
}
