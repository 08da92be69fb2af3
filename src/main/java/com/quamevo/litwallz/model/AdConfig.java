/*
 * Read-only holder of the remote ad settings: two network switches and three Facebook counters.
 * isAdsEnabled combines the two switches. Without setters, every field keeps its Java default
 * (false, 0, null) unless it is written directly.
 */
package com.quamevo.litwallz.model;

/**
 * The remote ad config: which ad network is on, and how many screen changes, apply clicks and
 * reward clicks pass between two Facebook interstitials.
 */
public class AdConfig {
    private boolean admobEnabled;
    private boolean facebookEnabled;
    private int facebookScreenChangeMax;
    private int facebookApplyClickMax;
    /**
     * Boxed so that an absent value stays null instead of silently becoming 0 in the field.
     */
    private Integer facebookRewardClickMax;

    public boolean isAdmobEnabled() {
        return admobEnabled;
    }

    public boolean isFacebookEnabled() {
        return facebookEnabled;
    }

    /** True when either ad network is on. */
    public boolean isAdsEnabled() {
        return admobEnabled || facebookEnabled;
    }

    public int getFacebookScreenChangeMax() {
        return facebookScreenChangeMax;
    }

    public int getFacebookApplyClickMax() {
        return facebookApplyClickMax;
    }

    /** Never null: an absent value reads as 0. */
    public Integer getFacebookRewardClickMax() {
        return facebookRewardClickMax == null ? 0 : facebookRewardClickMax;
    }
}
