/*
 * Application subclass that keeps process-wide ad and purchase state in static fields: click and
 * screen-change counters, their maxima, the ad objects, the chosen provider, the token and the
 * AdConfig. onCreate stores the instance, initializes Hawk storage, Audience Network and app event
 * logging, applies the stored night mode and loads the default purchase items. setSettings
 * overwrites the three maxima from a config, so maxima read before it runs are the static
 * defaults. getInstance and isOnline rely on onCreate having set the instance.
 */
package com.quamevo.litwallz;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatDelegate;

import com.quamevo.litwallz.ads.admob.GoogleInterstitialAd;
import com.quamevo.litwallz.ads.admob.GoogleRewardedAd;
import com.quamevo.litwallz.ads.facebook.FacebookInterstitialAd;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.model.AdConfig;
import com.quamevo.litwallz.model.PurchaseItem;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.facebook.ads.AudienceNetworkAds;

import com.orhanobut.hawk.Hawk;
import com.facebook.appevents.AppEventsLogger;
import androidx.multidex.MultiDex;
import timber.log.Timber;

import java.util.ArrayList;

public class App extends Application {
    public static int applyClickCount;
    public static int applyClickMax;
    public static String token;
    public static long lastUpdate;
    public static int rewardClickCount;
    public static int rewardClickMax;
    public static int screenChangeCount;
    public static int screenChangeMax;
    public static boolean initialized;
    public static ArrayList<PurchaseItem> products;
    public static String version;
    public static GoogleInterstitialAd interstitialAd;
    public static GoogleRewardedAd rewardedAd;
    public static FacebookInterstitialAd facebookInterstitialAd;
    public static AdProvider adProvider;
    private static App instance;
    public static AdConfig settings;

    static {
        App.version = "";
        App.adProvider = AdProvider.NULL;
        App.lastUpdate = 0L;
        App.screenChangeMax = 10;
        App.applyClickMax = 3;
        App.rewardClickMax = 3;
        App.screenChangeCount = 0;
        App.applyClickCount = 0;
        App.rewardClickCount = 0;
        App.token = "";
        App.initialized = false;
    }

    public static AdConfig getSettings() {
        // It is null until setSettings is given a config.
        return App.settings;
    }

    public static App getInstance() {
        return App.instance;
    }

    /**
     * Before onCreate has run, instance is null and this call throws NullPointerException.
     */
    public static boolean isOnline() {
        return App.instance.isConnected();
    }

    /**
     * A null config keeps the current maxima. The screen-change, apply-click and reward-click
     * maxima are copied. The reward getter must not return null, or intValue throws.
     */
    public static void setSettings(final AdConfig settings) {
        App.settings = settings;
        if (settings != null) {
            App.screenChangeMax = settings.getFacebookScreenChangeMax();
            App.applyClickMax = settings.getFacebookApplyClickMax();
            App.rewardClickMax = settings.getFacebookRewardClickMax().intValue();
        }
    }

    /**
     * False while no config has been set, whatever the flags would say.
     */
    public boolean isAdsEnabled() {
        return getSettings() != null && getSettings().isAdsEnabled();
    }

    public boolean isFacebookAdsEnabled() {
        return getSettings() != null && getSettings().isFacebookEnabled();
    }

    public boolean isConnected() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void attachBaseContext(final Context context) {
        super.attachBaseContext(context);
        // Installed here so classes in secondary dex files can be loaded before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();
        // Set first so code started by the initializers below can reach the instance through
        // getInstance.
        App.instance = this;
        // Hawk must be built before any code reads or writes its storage.
        Hawk.init(this).build();
        AudienceNetworkAds.initialize(this);
        AppEventsLogger.activateApp(this);
        Timber.d("Creating our Application");
        final String nightMode = new AppPreferences(this).getNightMode();
        // Any other stored value leaves the platform default, and a null value would make the switch
        // throw.
        switch (nightMode) {
            case "on": {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            }
            case "off": {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            }
        }
        // Replaced with the default list on every process start.
        App.products = PurchaseItem.defaultItems();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
