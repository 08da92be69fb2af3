// Stand-in for AdMob's RewardItem (only used as a callback parameter type).
package com.google.android.gms.ads.rewarded;

/**
 * Unlike AdMob's, this offers no getType or getAmount.
 */
public interface RewardItem {
}
