/*
 * Prepares what app-level tests need before the app runs. start resets App's static ad fields,
 * limits and counters, starts the local StubServer, registers Picasso's content provider and makes
 * the billing intent bind to a PlayStore object. waitFor then pumps the main looper while it polls
 * a condition, which is how tests wait for server replies. A test that reaches the network or
 * billing calls start first.
 */
package com.quamevo.litwallz;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.PlayStore;
import com.quamevo.litwallz.ads.AdProvider;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The host's part, which the system does before the app runs: the server stand-in on this
 * machine, the Play Store stand-in and the manifest's content providers. Also waits for the app's
 * answers from the server.
 */
public final class Host {
    /** The Play Store stand-in that the last start installed. */
    public static PlayStore playStore;

    /**
     * Not instantiable; all members are static.
     */
    private Host() {
    }

    /**
     * Also gives App's static fields the values a new process starts with: Robolectric keeps them
     * from one test to the next.
     */
    public static void start() throws Exception {
        App.settings = null;
        App.adProvider = AdProvider.NULL;
        App.interstitialAd = null;
        App.rewardedAd = null;
        App.facebookInterstitialAd = null;
        App.version = "";
        // Limits go back to 10, 3 and 3 and all counters to zero, so ad pacing in one test never
        // depends on clicks made in an earlier one.
        App.screenChangeMax = 10;
        App.applyClickMax = 3;
        App.rewardClickMax = 3;
        App.screenChangeCount = App.applyClickCount = App.rewardClickCount = 0;
        StubServer.start(StubServer.DEFAULT_PORT);
        // Robolectric does not create content providers by itself, and Picasso gets its context
        // from this provider, so it is registered by hand.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.quamevo.litwallz.com.squareup.picasso");
        installPlayStore();
    }

    /** Binds a new Play Store stand-in to the billing library's intent, as the store's package would. */
    private static void installPlayStore() {
        playStore = new PlayStore();
        // This intent must match the billing bind intent in both action and package. The resolve
        // info answers package queries, and the service mapping answers bindService with
        // playStore.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "Billing";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), playStore);
    }

    /** Runs the main looper until the condition gives a value, for up to ten seconds. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        // 200 rounds of 50 ms give the ten seconds. Each round first idles the main looper, so
        // callbacks already posted run before the condition is checked.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // A result counts as ready when it is non-null and not Boolean.FALSE, so boolean
            // conditions and conditions that return a value can share this method.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
