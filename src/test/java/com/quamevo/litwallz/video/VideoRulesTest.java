/*
 * Robolectric tests for VideoActivity's rules: how counts are shortened, that each counter reaches
 * the server at most once per video on this device, when an interstitial ad must come before apply
 * or download, that subscribers skip ads, and that apply first asks for storage permission. Before
 * each test the user is unpaid, a loaded ad is installed, and both click counters are set to 1
 * through App's static fields. The helpers server, open, clickInGrid and text come from
 * VideoActivityTest; the tests use server to read a wallpaper's current counts before and after
 * the activity acts.
 */
package com.quamevo.litwallz.video;

import static com.quamevo.litwallz.video.VideoActivityTest.clickInGrid;
import static com.quamevo.litwallz.video.VideoActivityTest.open;
import static com.quamevo.litwallz.video.VideoActivityTest.server;
import static com.quamevo.litwallz.video.VideoActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The rules the video page's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
    /**
     * Built on the same application the activity runs in, so SUBSCRIBED written here and the
     * statuses the activity records are visible to both sides.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
    /**
     * The interstitial installed into App for each test; its shown count tells whether a click
     * displayed the ad instead of running the action.
     */
    private VideoActivityTest.LoadedAd ad;

    @Before
    public void unpaidWithALoadedAd() throws Exception {
        Host.start();
        prefs.setString("SUBSCRIBED", "FALSE");
        App.adProvider = AdProvider.ADMOB;
        // The activity reads App.interstitialAd when a button is clicked, not only when it opens,
        // as the swap to an unloaded ad later in a test shows.
        App.interstitialAd = ad = new VideoActivityTest.LoadedAd(Robolectric.setupActivity(Activity.class));
        // A counter of 1 is not due for an ad (see the cases table below), so tests that ignore
        // ads have their actions run at once.
        App.applyClickCount = App.rewardClickCount = 1;
    }

    @Test
    public void countsReadInThousandsWithAtMostOneDecimal() {
        // Pairs line up by index: 1,500 gives 1.5k, but 12,345 gives 12k, not 12.3k, and 999,999
        // gives 999k, not 1M. So in these cases a decimal appears only below 10 of a unit, a zero
        // decimal is dropped, and digits are cut rather than rounded. Long.MIN_VALUE checks the
        // sign and the largest unit, E.
        String[] counts = {"0", "999", "1k", "1.5k", "12k", "999k", "1M", "1.5G", "-1.5k", "-9.2E"};
        long[] values = {0, 999, 1000, 1500, 12_345, 999_999, 1_000_000, 1_500_000_000L, -1500, Long.MIN_VALUE};
        String[] formatted = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            formatted[i] = VideoActivity.formatCount(values[i]);
        }
        assertArrayEquals(counts, formatted);
    }

    @Test
    public void eachCounterIsSentOncePerVideoOnThisDevice() throws Exception {
        Wallpaper before = server("Meadow Loop");
        VideoActivity video = open(clickInGrid(before));
        // Each increment is called twice, and the server totals below must rise by one, not two,
        // so the second call has to be swallowed.
        for (int i = 0; i < 2; i++) {
            video.incrementViewCount();
            video.incrementDownloadCount();
            video.incrementSetCount();
            video.incrementShareCount();
        }
        // Shares is the last counter sent in the first round, so the wait ends on its label; the
        // sleep gives the other requests time to land before the server is read again.
        Host.waitFor(() -> text(video, R.id.text_view_video_activity_shares_count).equals((before.getShares() + 1) + " Shares"));
        Thread.sleep(500);
        Wallpaper after = server("Meadow Loop");
        assertEquals(before.getViews() + 1, after.getViews());
        assertEquals(before.getDownloads() + 1, after.getDownloads());
        assertEquals(before.getSets() + 1, after.getSets());
        assertEquals(before.getShares() + 1, after.getShares());
        assertEquals("true", prefs.getStatus("5_download"));

        // A second video's first download is still counted, so the once-only mark is kept per
        // video, not once for the whole app.
        Wallpaper summit = server("Summit Loop");
        VideoActivity other = open(clickInGrid(summit));
        other.incrementDownloadCount();
        Host.waitFor(() -> text(other, R.id.text_view_video_activity_downloads_count).equals((summit.getDownloads() + 1) + " Downloads"));
    }

    /** Clicks apply without storage permission: the action, when it runs, only asks for it. */
    private boolean applyRan(VideoActivity video) {
        // Requests are compared by identity: a new request after the click means apply ran, while
        // an ad shown instead leaves the old request in place.
        ShadowActivity.PermissionsRequest last = shadowOf(video).getLastRequestedPermission();
        video.findViewById(R.id.linear_layout_video_activity_apply).performClick();
        return shadowOf(video).getLastRequestedPermission() != last;
    }

    @Test
    public void adIsDueAtZeroOrItsIntervalAndAnUnloadedOneLetsTheActionRun() throws Exception {
        VideoActivity video = open("Meadow Loop");
        // Trace: at 0 the ad is due, so it shows, apply does not run, and the counter becomes 1.
        // At 1 and 2 apply runs and the counter rises by one. At 3, the interval, the ad shows
        // again and the counter restarts at 1.
        int[][] cases = {{0, 1, 1}, {1, 0, 2}, {2, 0, 3}, {3, 1, 1}}; // counter, ad shown, counter after
        for (int[] c : cases) {
            App.applyClickCount = c[0];
            ad.shown = 0;
            assertEquals(c[1] == 0, applyRan(video));
            assertEquals(c[1], ad.shown);
            assertEquals(c[2], App.applyClickCount);
        }

        App.rewardClickCount = 0;
        // With rewardClickCount 0 a download ad would be due too; an ad that reports itself
        // unloaded must let both actions go ahead rather than block them.
        App.interstitialAd = new VideoActivityTest.LoadedAd(video) {
            @Override
            public boolean isLoaded() {
                return false;
            }
        };
        // 3 is due, but with no loaded ad apply runs and the counter stays at 3 instead of
        // restarting, so the ad is still due on the next click.
        App.applyClickCount = 3;
        assertTrue(applyRan(video));
        assertEquals(3, App.applyClickCount);
        // The download goes ahead: its button hides, the reward counter stays 0, and the done view
        // appears once the file is saved.
        video.findViewById(R.id.linear_layout_video_activity_download).performClick();
        assertEquals(View.GONE, video.findViewById(R.id.linear_layout_video_activity_download).getVisibility());
        assertEquals(0, App.rewardClickCount);
        Host.waitFor(() -> video.findViewById(R.id.linear_layout_wallpapar_activity_done_download).getVisibility() == View.VISIBLE);
    }

    @Test
    public void subscribersGetPremiumItemsWithoutAds() throws Exception {
        prefs.setString("SUBSCRIBED", "TRUE");
        // Counter 0 would make the ad due for an unpaid user, so a subscriber passing here proves
        // that being subscribed skips the ad.
        App.applyClickCount = 0;
        Wallpaper premium = server("Meadow Loop");
        premium.setPremium(true);
        // The item handed to clickInGrid is marked premium, so this checks that a subscriber can
        // apply and download a premium wallpaper with no ad.
        VideoActivity video = open(clickInGrid(premium));
        assertTrue(applyRan(video));
        assertEquals(0, ad.shown);
        assertEquals(0, App.applyClickCount);
        video.findViewById(R.id.linear_layout_video_activity_download).performClick();
        assertEquals(View.GONE, video.findViewById(R.id.linear_layout_video_activity_download).getVisibility());
        Host.waitFor(() -> video.findViewById(R.id.linear_layout_wallpapar_activity_done_download).getVisibility() == View.VISIBLE);
        assertEquals(0, ad.shown);
    }

    @Test
    public void applyWithoutStoragePermissionAsksForIt() throws Exception {
        // With AdProvider.NULL no ad can come between the click and the permission request.
        App.adProvider = AdProvider.NULL;
        VideoActivity video = open("Meadow Loop");
        assertTrue(applyRan(video));
        ShadowActivity.PermissionsRequest request = shadowOf(video).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Robolectric logs the permission dialog as a started activity; nothing is started after
        // it, so apply opens no other screen while the permission is still pending.
        shadowOf(video).getNextStartedActivity(); // the permission dialog
        assertNull(shadowOf(video).getNextStartedActivity());
        assertEquals("", prefs.getStatus("5_set"));
    }
}
