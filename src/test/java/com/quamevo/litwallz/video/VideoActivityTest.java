/*
 * Robolectric tests of the video page, against the server that Host.start brings up. The page is
 * opened through a real WallpaperAdapter cell, so its intent carries the extras the adapter builds
 * from the server's Wallpaper. Each test starts unpaid with no ad provider, no interstitial and
 * both click counters at 1, the value the reward counter returns to after an ad. Page counts are
 * compared with the server's value plus one and polled, since they change after asynchronous
 * calls. Downloads are named by title and id under LitWallz; the apply copy is named by title
 * only.
 */
package com.quamevo.litwallz.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.ads.admob.GoogleInterstitialAd;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.ApiResponse;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.services.VideoLiveWallpaper;
import com.quamevo.litwallz.ui.activities.FavoritesActivity;
import com.quamevo.litwallz.ui.activities.LoginActivity;
import com.quamevo.litwallz.ui.activities.PopUpWindow;
import com.quamevo.litwallz.ui.activities.SubscriptionActivity;
import com.quamevo.litwallz.ui.activities.VideoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;

/** The video wallpaper page, opened from a grid cell as a user would, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private AppPreferences prefs;

    @Before
    public void unpaidWithoutAds() throws Exception {
        Host.start();
        prefs = new AppPreferences(app);
        prefs.setString("SUBSCRIBED", "FALSE"); // what billing answers here
        // With no provider, no ad step sits between a click and its action.
        App.adProvider = AdProvider.NULL;
        App.interstitialAd = null;
        // Chained assignment: both counters become 1.
        App.applyClickCount = App.rewardClickCount = 1;
    }

    /** The server's copy of a wallpaper, found by its title. */
    static Wallpaper server(String title) throws Exception {
        // Searches page 0 by title and takes the first hit, so the title must come first in the
        // results; no hit throws.
        return api().searchWallpapers(0, title).execute().body().get(0);
    }

    static ApiService api() {
        // A new service proxy on each call, over the app's own client.
        return ApiClient.getClient().create(ApiService.class);
    }

    /** Clicks the wallpaper's cell in a grid of the app and returns the intent it starts. */
    static Intent clickInGrid(Wallpaper wallpaper) {
        // The favorites page serves only as the activity the adapter binds in and starts from.
        Activity host = Robolectric.setupActivity(FavoritesActivity.class);
        WallpaperAdapter adapter = new WallpaperAdapter(new ArrayList<>(Collections.singletonList(wallpaper)), new ArrayList<>(), host, false);
        // The holder is created for the item's own view type with a plain parent and bound at
        // position 0, so the click runs the adapter's own listener.
        RecyclerView.ViewHolder cell = adapter.onCreateViewHolder(new FrameLayout(host), adapter.getItemViewType(0));
        adapter.onBindViewHolder(cell, 0);
        cell.itemView.performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    /** A file in the app's download folder. */
    static File saved(String name) {
        // The file a download writes; for example, saved("Meadow Loop_5.mp4") is LitWallz/Meadow
        // Loop_5.mp4 under external storage.
        return new File(Environment.getExternalStorageDirectory(), "LitWallz/" + name);
    }

    static VideoActivity open(Intent intent) {
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    static VideoActivity open(String title) throws Exception {
        return open(clickInGrid(server(title)));
    }

    /** The class of the activity that the given one started last. */
    static String next(Activity activity) {
        // Takes the intent off the queue, so two calls in a row read two different starts; throws
        // when nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowAndTheViewIsCounted() throws Exception {
        Wallpaper meadow = server("Meadow Loop");
        VideoActivity video = open(clickInGrid(meadow));
        assertEquals("Meadow Loop", text(video, R.id.text_view_video_activity_title));
        assertEquals("video/mp4", text(video, R.id.text_view_video_activity_type));
        assertEquals("1080x1920", text(video, R.id.text_view_video_activity_resolution));
        assertEquals("4.3 MB", text(video, R.id.text_view_video_activity_size));
        assertEquals("2021-01-08 13:05:00", text(video, R.id.text_view_video_activity_created));
        assertEquals("ben", text(video, R.id.text_view_video_activity_name_user));
        assertEquals(meadow.getDownloads() + " Downloads", text(video, R.id.text_view_video_activity_downloads_count));
        // The view counter rises by one on opening, but only after the page's server call returns,
        // so that text is awaited while the rest is checked at once.
        String counted = (meadow.getViews() + 1) + " Views";
        Host.waitFor(() -> text(video, R.id.text_view_video_activity_views_count).equals(counted));
    }

    @Test
    public void downloadSavesTheFileAndCountsIt() throws Exception {
        Wallpaper meadow = server("Meadow Loop");
        // A download cut off midway is neither shown as done nor counted, and leaves no part file.
        HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // streamed, with no length
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost"); // the server then drops the connection
        });
        cut.start();
        try {
            // The server listens on a free port, since it was created with port 0. Only "original"
            // is replaced, so the page shows the real item (id 5) with its media on the failing
            // server.
            VideoActivity failed = open(clickInGrid(meadow).putExtra("original", "http://localhost:" + cut.getAddress().getPort() + "/w5.mp4"));
            failed.findViewById(R.id.linear_layout_video_activity_download).performClick();
            // The failure shows up as the error_server toast.
            Host.waitFor(() -> app.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, failed.findViewById(R.id.linear_layout_video_activity_download).getVisibility());
            assertEquals(View.GONE, failed.findViewById(R.id.linear_layout_wallpapar_activity_done_download).getVisibility());
            // "5_download" stays unset, so the failed download was not counted.
            assertEquals("", prefs.getStatus("5_download"));
            assertFalse(saved("Meadow Loop_5.mp4").exists());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            cut.stop(0);
        }

        // The second attempt runs against the working server: it is counted once, the done mark
        // shows, and the file is 4096 bytes.
        VideoActivity video = open(clickInGrid(meadow));
        video.findViewById(R.id.linear_layout_video_activity_download).performClick();
        String counted = (meadow.getDownloads() + 1) + " Downloads";
        Host.waitFor(() -> text(video, R.id.text_view_video_activity_downloads_count).equals(counted));
        assertEquals(View.VISIBLE, video.findViewById(R.id.linear_layout_wallpapar_activity_done_download).getVisibility());
        assertEquals(4096, saved("Meadow Loop_5.mp4").length());
    }

    /** The only test that shares: FileProvider keeps the first test's storage root for all. */
    @Test
    public void shareOffersTheDownloadedFileThroughTheFileProvider() throws Exception {
        Wallpaper meadow = server("Meadow Loop");
        VideoActivity video = open(clickInGrid(meadow));
        video.findViewById(R.id.image_view_video_activity_btn_share).performClick();
        // The chooser is started asynchronously, so it is awaited rather than read at once.
        Intent chooser = Host.waitFor(() -> shadowOf(video).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI of the downloaded file, with the space encoded as %20.
        assertEquals("content://com.quamevo.litwallz.provider/external/LitWallz/Meadow%20Loop_5.mp4", uri.toString());
        assertEquals(1, App.applyClickCount); // share's ad step is 0
        String counted = (meadow.getShares() + 1) + " Shares";
        Host.waitFor(() -> text(video, R.id.text_view_video_activity_shares_count).equals(counted));
    }

    @Test
    public void applyHandsTheFileToTheVideoLiveWallpaper() throws Exception {
        // Granted so that the click runs the apply rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Wallpaper meadow = server("Meadow Loop");
        VideoActivity video = open(clickInGrid(meadow));
        video.findViewById(R.id.linear_layout_video_activity_apply).performClick();
        Intent picker = Host.waitFor(() -> shadowOf(video).getNextStartedActivity());
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName wallpaper = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(VideoLiveWallpaper.class.getName(), wallpaper.getClassName());
        // The page records the copy's folder and name in two preferences. Joined, they must point
        // at LitWallz/Meadow Loop.mp4, without the id suffix the download uses.
        File file = new File(prefs.getStatus("LOCAL_VIDEO_PATH") + prefs.getStatus("LOCAL_VIDEO_NAME"));
        assertEquals(saved("Meadow Loop.mp4"), file);
        assertEquals(4096, file.length());
        String counted = (meadow.getSets() + 1) + " Applied";
        Host.waitFor(() -> text(video, R.id.text_view_video_activity_sets_count).equals(counted));
    }

    @Test
    public void favoriteIsListedWithItsFieldsAndRemovedAgain() throws Exception {
        Intent fromGrid = clickInGrid(server("Meadow Loop"));
        VideoActivity video = open(fromGrid);
        video.findViewById(R.id.linear_layout_video_activity_favorite).performClick();

        // A newly built favorites page reads the saved list.
        FavoritesActivity favorites = Robolectric.setupActivity(FavoritesActivity.class);
        RecyclerView grid = favorites.findViewById(R.id.recycle_view_favorites_fragment);
        RecyclerView.ViewHolder cell = Host.waitFor(() -> grid.findViewHolderForAdapterPosition(0));
        assertEquals(1, grid.getAdapter().getItemCount());
        cell.itemView.performClick();
        Intent fromFavorites = shadowOf(favorites).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), fromFavorites.getComponent().getClassName());
        // Only the grid intent's keys are compared, so the favorites intent may carry more extras
        // but must match on every one of these.
        for (String key : fromGrid.getExtras().keySet()) {
            assertEquals(key, fromGrid.getExtras().get(key), fromFavorites.getExtras().get(key));
        }

        // Tapping favorite again, on a page opened from the favorites, removes the item; a newly
        // built favorites page then shows the empty image.
        open(fromFavorites).findViewById(R.id.linear_layout_video_activity_favorite).performClick();
        favorites = Robolectric.setupActivity(FavoritesActivity.class);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.image_view_empty).getVisibility());
    }

    @Test
    public void followButtonTogglesTheUploaderAndNeedsALogin() throws Exception {
        VideoActivity loggedOut = open("Meadow Loop");
        loggedOut.findViewById(R.id.button_video_activity_follow_user).performClick();
        // Logged out, following starts the login page.
        assertEquals(LoginActivity.class.getName(), next(loggedOut));

        prefs.setString("LOGGED", "TRUE"); // as LoginActivity stores anna
        prefs.setString("ID_USER", "1");
        prefs.setString("TOKEN_USER", "t0k3n-anna");
        VideoActivity video = open("Meadow Loop");
        TextView follow = video.findViewById(R.id.button_video_activity_follow_user);
        assertEquals(View.VISIBLE, follow.getVisibility());
        boolean follows = false;
        // The server is asked directly for the current follow state, so the test works from
        // whichever state an earlier run left.
        for (ApiResponse.Value value : api().getUser(2, 1).execute().body().getValues()) {
            follows |= value.getName().equals("follow") && value.getValue().equals("true");
        }
        String state = follows ? "UnFollow" : "Follow";
        String other = follows ? "Follow" : "UnFollow";
        // Waiting for enabled as well as the label keeps each click off a button that is still
        // busy.
        Host.waitFor(() -> follow.isEnabled() && follow.getText().toString().equals(state));
        follow.performClick();
        Host.waitFor(() -> follow.isEnabled() && follow.getText().toString().equals(other));
        // The second click restores the starting state on the server.
        follow.performClick();
        Host.waitFor(() -> follow.isEnabled() && follow.getText().toString().equals(state));
    }

    @Test
    public void premiumItemWithoutSubscriptionAsksToSubscribe() throws Exception {
        App.adProvider = AdProvider.ADMOB; // with no rewarded ad to offer
        Wallpaper premium = server("Meadow Loop");
        // Premium is set on the local copy before the click, so the intent carries it.
        premium.setPremium(true);
        VideoActivity video = open(clickInGrid(premium));
        video.findViewById(R.id.linear_layout_video_activity_download).performClick();
        // next consumes each started intent, so each check sees only the start caused by the
        // latest action.
        assertEquals(SubscriptionActivity.class.getName(), next(video));
        video.findViewById(R.id.image_view_video_activity_btn_share).performClick();
        assertEquals(SubscriptionActivity.class.getName(), next(video));
        video.findViewById(R.id.linear_layout_video_activity_apply).performClick();
        // Apply shows a dialog first; its subscribe button is what opens the subscription page.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(SubscriptionActivity.class.getName(), next(video));
    }

    /** An interstitial that is always loaded: the ad "shown" that the SDK stand-ins never give. */
    static class LoadedAd extends GoogleInterstitialAd {
        /**
         * Kept so the test can close the ad itself by running it.
         */
        Runnable onClosed;
        /**
         * Number of show calls.
         */
        int shown;

        LoadedAd(Activity activity) {
            super(activity);
        }

        @Override
        public void setOnClosed(Runnable onClosed) {
            // Stored instead of being handed to the parent, so the ad closes only when the test
            // runs it.
            this.onClosed = onClosed;
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void show() {
            // Counts the call and never closes, so the deferred action keeps waiting.
            shown++;
        }
    }

    @Test
    public void dueAdDefersTheDownloadUntilItCloses() throws Exception {
        App.adProvider = AdProvider.ADMOB;
        LoadedAd ad = new LoadedAd(Robolectric.setupActivity(Activity.class));
        App.interstitialAd = ad;
        // At the maximum, the next click is due an ad.
        App.rewardClickCount = App.rewardClickMax;
        VideoActivity video = open("Meadow Loop");
        video.findViewById(R.id.linear_layout_video_activity_download).performClick();
        assertEquals(1, ad.shown);
        // Showing the ad resets the counter to 1.
        assertEquals(1, App.rewardClickCount);
        // The download has not started: its button still shows while the ad is open.
        assertEquals(View.VISIBLE, video.findViewById(R.id.linear_layout_video_activity_download).getVisibility());
        // Closing the ad runs the deferred download, which completes and writes the file.
        ad.onClosed.run();
        Host.waitFor(() -> video.findViewById(R.id.linear_layout_wallpapar_activity_done_download).getVisibility() == View.VISIBLE);
        assertTrue(saved("Meadow Loop_5.mp4").exists());
    }

    @Test
    public void videoPlaysMutedOnceReadyAndPopsUp() throws Exception {
        Intent intent = clickInGrid(server("Meadow Loop"));
        // Stops after resume, leaving out setup's remaining steps, so the first check sees the
        // player view still hidden.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).create().start().resume().get();
        PlayerView view = video.findViewById(R.id.video_view);
        assertEquals(View.INVISIBLE, view.getVisibility());
        SimpleExoPlayer player = (SimpleExoPlayer) view.getPlayer();
        // The view becomes visible once the player is ready; playback then runs with the volume at
        // 0.
        Host.waitFor(() -> view.getVisibility() == View.VISIBLE);
        assertTrue(player.isPlaying());
        assertEquals(0f, player.getVolume(), 0f);
        // button2 starts the PopUpWindow page.
        video.findViewById(R.id.button2).performClick();
        assertEquals(PopUpWindow.class.getName(), next(video));
    }
}
