/*
 * Opens each browse screen under Robolectric from the intent its caller would send, then checks
 * the grid against the same API calls made directly through `api`. The helpers split in two. The
 * user's side clicks cells, scrolls, pulls to refresh and reads which of list, empty image or
 * error is visible. The host's side repoints the app's single Retrofit client, finds a port with
 * nothing listening, and fetches images by URL. Every screen action is followed by `settle`, so
 * that running OkHttp calls and the main looper have both finished before a test asserts. After
 * each test the client goes back to its configured base URL.
 */
package com.quamevo.litwallz.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.AdConfig;
import com.quamevo.litwallz.model.Collection;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.CategoryActivity;
import com.quamevo.litwallz.ui.activities.PackActivity;
import com.quamevo.litwallz.ui.activities.PacksActivity;
import com.quamevo.litwallz.ui.activities.SearchActivity;
import com.quamevo.litwallz.ui.activities.SplashActivity;
import com.quamevo.litwallz.ui.activities.SubscriptionActivity;
import com.quamevo.litwallz.ui.activities.UserActivity;
import com.quamevo.litwallz.ui.activities.VideoActivity;
import com.quamevo.litwallz.ui.activities.WallActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Call;

/**
 * The list screens a user browses to (a category, the packs and a pack, a search) and the
 * wallpaper screens a tapped cell opens, run from their callers' intents against the server
 * stand-in; then the rules they share: paging and its end, ad rows and wide rows, the empty page,
 * the failed request and its retry, refresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest {
    /**
     * The Robolectric application cast to App, used to build every intent and to read string
     * resources.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Built in `start` from `ApiClient.getClient()`, so each expected list comes from the same
     * endpoint the screen under test calls.
     */
    private ApiService api;

    @Before
    public void start() throws Exception {
        // Runs before `api` is built, so the host is up before any request is made.
        Host.start();
        api = ApiClient.getClient().create(ApiService.class);
    }

    @After
    public void reset() throws Exception {
        // Null drops the repointed Retrofit, so a test that left the client on a closed port or a
        // wrong path cannot affect the next test.
        serverAt(null);
    }

    @Test
    public void categoryShowsThatCategorysWallpapersAndAsksForTheNextPageAtTheEnd() throws Exception {
        // The title comes from the "title" extra and the category from the "id" extra, here 2.
        CategoryActivity screen = open(CategoryActivity.class, category(2, "Amoled"));
        assertEquals("Amoled", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // `tappedIds` clicks every wallpaper cell and records the id each started intent carries,
        // so this compares both order and what a tap opens.
        List<Integer> wallpapers = ids(api.getWallpapersByCategory(0, 2));
        assertEquals(wallpapers, tappedIds(screen));

        // Reaching the end shows the load-more bar at once. After `settle` it hides again and the
        // list still equals page 0, so the next page added nothing for category 2.
        scrollToEnd(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relative_layout_load_more).getVisibility());
        settle();
        assertEquals(View.GONE, screen.findViewById(R.id.relative_layout_load_more).getVisibility());
        assertEquals(wallpapers, tappedIds(screen));
    }

    @Test
    public void packsScreenListsAllPacksAndAPackOpensItsWallpapers() throws Exception {
        PacksActivity packs = open(PacksActivity.class, new Intent(app, PacksActivity.class));
        List<String> titles = new ArrayList<>();
        for (Pack pack : api.getPacks().execute().body()) {
            titles.add(pack.getTitle());
        }
        // The pack titles must appear in the same order the packs endpoint returns them.
        assertEquals(titles, texts(grid(packs), R.id.text_view_item_pack_title));

        // The second pack's click must start PackActivity. That very intent is then opened, so the
        // pack reaches its screen only through its extras.
        cell(grid(packs), 1).performClick();
        Intent opened = shadowOf(packs).getNextStartedActivity();
        assertEquals(PackActivity.class.getName(), opened.getComponent().getClassName());
        PackActivity pack = open(PackActivity.class, opened);
        assertEquals(titles.get(1), ((Toolbar) pack.findViewById(R.id.toolbar)).getTitle());
        // The expected list is fetched with the id the intent carried, so a wrong "id" extra shows
        // up as a mismatch.
        assertEquals(ids(api.getWallpapersByPack(0, opened.getIntExtra("id", -1))), tappedIds(pack));
    }

    @Test
    public void searchShowsTheMatchingUsersRowThenWallpapersAndAUserOpensTheirPage() throws Exception {
        SearchActivity search = open(SearchActivity.class, search("o"));
        List<String> labels = new ArrayList<>();
        for (Collection user : api.searchUsers("o").execute().body()) {
            labels.add(user.getLabel());
        }
        // Position 0 of the search grid is itself a RecyclerView holding the users row. The
        // wallpaper cells follow it.
        RecyclerView users = (RecyclerView) cell(grid(search), 0);
        assertEquals(labels, texts(users, R.id.text_view_follow_itme_label));
        // Only view type 1 is clicked by `tappedIds`, so the users row at position 0 is not
        // counted as a wallpaper.
        assertEquals(ids(api.searchWallpapers(0, "o")), tappedIds(search));

        // The tap goes to the first user's image view inside the row, not to the row cell itself.
        cell(users, 0).findViewById(R.id.image_view_follow_iten).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
        UserActivity user = open(UserActivity.class, opened);
        // The user page must show the name of the first user the search returned.
        assertEquals(api.searchUsers("o").execute().body().get(0).getName(),
                ((TextView) user.findViewById(R.id.text_view_user_activity_name)).getText().toString());
        assertEquals(ids(api.userWallpapers(0, opened.getIntExtra("id", -1))), tappedIds(user));
    }

    @Test
    public void tappedWallpaperOpensItsScreenAsANotificationDoesAndWallActivitySetsTheImage() throws Exception {
        CategoryActivity screen = open(CategoryActivity.class, category(2, "Amoled"));
        List<Intent> taps = new ArrayList<>();
        // Keeps the intents started by the first four cells. The asserts below fix cell 0 as a
        // video, cell 1 as an image and cell 3 as premium.
        for (int position = 0; position < 4; position++) {
            cell(grid(screen), position).performClick();
            taps.add(shadowOf(screen).getNextStartedActivity());
        }
        for (Intent tap : taps.subList(0, 2)) {
            // Each of the first two taps is replayed as a notification: its extras are copied into
            // a SplashActivity intent with notificationtype "wallpaper". The routed intent must
            // reach the same activity with the same extras.
            Intent notification = new Intent(app, SplashActivity.class).putExtras(tap).putExtra("notificationtype", "wallpaper");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, notification).setup().get();
            Intent routed = Host.waitFor(() -> shadowOf(splash).getNextStartedActivity());
            assertEquals(routed.getComponent(), tap.getComponent());
            // The notification route adds "from", which a cell tap does not. Without removing it,
            // the key sets differ and `sameExtras` fails.
            routed.removeExtra("from");
            assertTrue(sameExtras(routed.getExtras(), tap.getExtras()));
        }
        assertEquals(VideoActivity.class.getName(), taps.get(0).getComponent().getClassName());
        assertEquals("video", taps.get(0).getStringExtra("kind"));
        assertEquals(WallActivity.class.getName(), taps.get(1).getComponent().getClassName());

        WallActivity wall = open(WallActivity.class, taps.get(1));
        ImageView image = wall.findViewById(R.id.image_view_wall_activity_image);
        // The centre pixel of the "image" URL, fetched directly, identifies the preview. The wait
        // ends only once the view holds a bitmap with that centre.
        int shown = centre(fetch(taps.get(1).getStringExtra("image")));
        Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && centre(((BitmapDrawable) image.getDrawable()).getBitmap()) == shown);
        // After the success toast, the system wallpaper must match the "original" URL's image,
        // which is a separate extra from the preview's "image".
        wall.findViewById(R.id.button_wall_activity_set).performClick();
        Host.waitFor(() -> app.getString(R.string.wallpaper_set).equals(ShadowToast.getTextOfLatestToast()));
        Bitmap set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(centre(fetch(taps.get(1).getStringExtra("original"))), centre(set));

        // A premium wallpaper is set only with a subscription.
        assertTrue(taps.get(3).getBooleanExtra("premium", false));
        // The same Set button on a premium wallpaper must start SubscriptionActivity instead.
        WallActivity premium = open(WallActivity.class, taps.get(3));
        premium.findViewById(R.id.button_wall_activity_set).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(premium).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagingAppendsPagesUntilAnEmptyOneAndAFailedPageIsAskedForAgain() throws Exception {
        SearchActivity search = open(SearchActivity.class, search("a"));
        // `all` starts as page 0 for "a" and grows with each page the screen should have appended.
        List<Integer> all = ids(api.searchWallpapers(0, "a"));
        assertEquals(all, tappedIds(search));
        scrollToEnd(search);
        settle();
        // Page 1 is appended after page 0.
        all.addAll(ids(api.searchWallpapers(1, "a")));
        assertEquals(all, tappedIds(search));
        // Page 2 is empty: the list stays and paging ends.
        assertEquals(0, ids(api.searchWallpapers(2, "a")).size());
        scrollToEnd(search);
        settle();
        assertEquals(all, tappedIds(search));
        // A further scroll to the end no longer shows the load-more bar, unlike the category
        // screen's first scroll. Paging has stopped.
        scrollToEnd(search);
        assertEquals(View.GONE, search.findViewById(R.id.relative_layout_load_more).getVisibility());

        // Refresh starts again from page 0, and the list can be scrolled before its answer comes;
        // a failed page is asked for again on the next scroll to the end.
        pull(search);
        // The grid is scrolled back to the top before the refresh answer arrives. Afterwards only
        // page 0 remains, its first 10 ids.
        grid(search).scrollBy(0, -100000);
        settle();
        assertEquals(all.subList(0, 10), tappedIds(search));
        // With nothing listening on the port, the page-1 request fails and the list keeps its 10
        // ids. Once the client is restored, the next scroll asks for page 1 again and gets it.
        serverAt("http://localhost:" + closedPort() + "/api/");
        scrollToEnd(search);
        settle();
        serverAt(null);
        assertEquals(all.subList(0, 10), tappedIds(search));
        scrollToEnd(search);
        settle();
        assertEquals(all, tappedIds(search));
    }

    @Test
    public void adRowFollowsEveryAdIntervalWallpapersAndWideRowsSpanTheGrid() throws Exception {
        // Turning admobEnabled on through Gson is what makes ad rows appear in the grid.
        App.setSettings(new Gson().fromJson("{\"admobEnabled\":true}", AdConfig.class));
        SearchActivity dark = open(SearchActivity.class, search("dark"));
        // "dark" returns 8 wallpapers and no users row, so the grid is eight type-1 cells, then a
        // type-4 ad spanning 2 columns.
        assertEquals(8, ids(api.searchWallpapers(0, "dark")).size());
        assertEquals("1 1 1 1 1 1 1 1 4:2", rows(grid(dark)));

        SearchActivity search = open(SearchActivity.class, search("a"));
        // For "a", the users row (type 7) spans the grid. Page 0's 10 wallpapers then lay out as 8
        // cells, the ad, and 2 more.
        assertEquals("7:2 1 1 1 1 1 1 1 1 4:2 1 1", rows(grid(search)));
        scrollToEnd(search);
        settle();
        // Page 1's 4 wallpapers make 6 after the ad, 14 in all, so no second ad appears before a
        // 16th.
        assertEquals("7:2 1 1 1 1 1 1 1 1 4:2 1 1 1 1 1 1", rows(grid(search)));
        pull(search);
        settle();
        // A refresh rebuilds the page-0 layout alone, with the users row and ad in the same
        // places.
        assertEquals("7:2 1 1 1 1 1 1 1 1 4:2 1 1", rows(grid(search)));

        // A subscriber sees no ad rows.
        new AppPreferences(app).setString("SUBSCRIBED", "TRUE");
        assertEquals("1 1 1 1 1 1 1 1", rows(grid(open(SearchActivity.class, search("dark")))));
    }

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void onATabletWideRowsSpanFourColumns() throws Exception {
        App.setSettings(new Gson().fromJson("{\"admobEnabled\":true}", AdConfig.class));
        SearchActivity search = open(SearchActivity.class, search("a"));
        assertEquals(4, ((GridLayoutManager) grid(search).getLayoutManager()).getSpanCount());
        // On the sw600dp configuration, both the users row and the ad span all 4 columns.
        assertEquals("7:4 1 1 1 1 1 1 1 1 4:4 1 1", rows(grid(search)));
        assertTrue(grid(search).getChildCount() > 1);
        CategoryActivity category = open(CategoryActivity.class, category(2, "Amoled"));
        assertEquals(4, ((GridLayoutManager) grid(category).getLayoutManager()).getSpanCount());
        // In the category grid there is no users row, so position 8 (the 9th item) is the ad after
        // eight wallpapers, and it spans 4.
        assertEquals(4, ((GridLayoutManager) grid(category).getLayoutManager()).getSpanSizeLookup().getSpanSize(8));
    }

    @Test
    public void emptyPageShowsTheEmptyImage() throws Exception {
        // Category 99, pack 99 and an unmatched query each return no items, so the empty image
        // shows instead of the list.
        assertEquals("empty", shown(open(CategoryActivity.class, category(99, "None"))));
        assertEquals("empty", shown(open(PackActivity.class, new Intent(app, PackActivity.class).putExtra("id", 99))));
        assertEquals("empty", shown(open(SearchActivity.class, search("nothing like this"))));
        // A search that finds a user but no wallpaper shows the users row.
        assertEquals("list", shown(open(SearchActivity.class, search("cleo"))));
    }

    @Test
    public void failedRequestShowsTheErrorAndRetryAndRefreshLoadAgain() throws Exception {
        // Runs the same failure, retry and refresh sequence on four screens: a category, the packs
        // list, a pack and a search.
        List<Intent> intents = Arrays.asList(category(2, "Amoled"), new Intent(app, PacksActivity.class),
                new Intent(app, PackActivity.class).putExtra("id", 2), search("a"));
        for (Intent intent : intents) {
            // A port with nothing listening makes the first load fail.
            serverAt("http://localhost:" + closedPort() + "/api/");
            Activity screen = open(activityClass(intent), intent);
            // The screen's short class name is the assertion message, naming which screen failed.
            assertEquals(intent.getComponent().getShortClassName(), "error", shown(screen));
            // The host is reachable here, but the path is not the API, so retrying still ends in
            // the error view.
            serverAt(app.getString(R.string.api_base_url).replace("/api/", "/no-such-api/"));
            screen.findViewById(R.id.button_try_again).performClick();
            settle();
            assertEquals("error", shown(screen));
            serverAt(null);
            // With the client restored, retry must bring the list back.
            screen.findViewById(R.id.button_try_again).performClick();
            settle();
            assertEquals("list", shown(screen));
            // A refresh must end with the same item count, so it replaces the loaded items rather
            // than appending to them.
            int loaded = grid(screen).getAdapter().getItemCount();
            pull(screen);
            settle();
            assertEquals(loaded, grid(screen).getAdapter().getItemCount());
        }
    }

    // ---- the user's side ----

    private Intent category(int id, String title) {
        // Builds the intent a category cell sends: the category id and the title shown in the
        // toolbar.
        return new Intent(app, CategoryActivity.class).putExtra("id", id).putExtra("title", title);
    }

    private Intent search(String query) {
        return new Intent(app, SearchActivity.class).putExtra("query", query);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Unchecked cast of the intent's component class name, so the loop can open each intent
        // with its own activity class.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        // `setup` drives the activity through to resumed. `settle` then lets its first request
        // finish before the screen is returned.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until every request to the server has been answered and handled. */
    private static void settle() throws Exception {
        // The call factory is cast to OkHttpClient only to reach its dispatcher's count of running
        // calls.
        Dispatcher requests = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        Host.waitFor(() -> requests.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static RecyclerView grid(Activity screen) {
        // Depth-first search returns the first RecyclerView it finds. On the search screen that is
        // the outer grid, because the users row is nested inside it.
        return find(screen.getWindow().getDecorView(), RecyclerView.class);
    }

    /** Which of the list, the empty image and the error a screen shows. */
    private static String shown(Activity screen) {
        // The parts are concatenated, so overlapping states read as, for example, "listerror", and
        // a screen with none of them visible gives "".
        String shown = grid(screen).getVisibility() == View.VISIBLE ? "list" : "";
        shown += screen.findViewById(R.id.image_view_empty).getVisibility() == View.VISIBLE ? "empty" : "";
        return shown + (screen.findViewById(R.id.linear_layout_page_error).getVisibility() == View.VISIBLE ? "error" : "");
    }

    /** The laid-out view of a grid's cell, scrolled into view. */
    private static View cell(RecyclerView grid, int position) throws Exception {
        // A view holder exists only for a laid-out position, so the grid is scrolled there and
        // polled until the holder appears.
        grid.scrollToPosition(position);
        return Host.waitFor(() -> grid.findViewHolderForAdapterPosition(position)).itemView;
    }

    /** The ids of the wallpapers in a screen's grid, in order, as tapping each cell opens them. */
    private static List<Integer> tappedIds(Activity screen) throws Exception {
        RecyclerView grid = grid(screen);
        List<Integer> ids = new ArrayList<>();
        for (int position = 0; position < grid.getAdapter().getItemCount(); position++) {
            // Type 1 is a wallpaper cell. The users row (7) and the ad (4) are skipped.
            if (grid.getAdapter().getItemViewType(position) == 1) {
                cell(grid, position).performClick();
                // -1 is recorded when the started intent has no "id" extra.
                ids.add(shadowOf(screen).getNextStartedActivity().getIntExtra("id", -1));
            }
        }
        return ids;
    }

    /**
     * Reads one TextView per cell, for the packs grid and the users row alike.
     */
    private static List<String> texts(RecyclerView row, int textId) throws Exception {
        List<String> texts = new ArrayList<>();
        for (int position = 0; position < row.getAdapter().getItemCount(); position++) {
            texts.add(((TextView) cell(row, position).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Each cell's view type, with ":span" where it is wider than one column. */
    private static String rows(RecyclerView grid) {
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        StringBuilder rows = new StringBuilder();
        for (int position = 0; position < grid.getAdapter().getItemCount(); position++) {
            // For example, "1 1 4:2" means two single-column cells and then a type-4 cell two
            // columns wide.
            int span = layout.getSpanSizeLookup().getSpanSize(position);
            rows.append(position == 0 ? "" : " ").append(grid.getAdapter().getItemViewType(position)).append(span > 1 ? ":" + span : "");
        }
        return rows.toString();
    }

    /** A user who reaches the last row: the grid scrolled from its top to its end. */
    private static void scrollToEnd(Activity screen) throws Exception {
        // Cell 0 is brought into view and laid out first. The large scroll then moves down from
        // the top to the last row.
        cell(grid(screen), 0);
        grid(screen).scrollBy(0, 100000);
    }

    /** Where a pull-down ends: the screen's refresh listener (the spinner's animation does not run here). */
    private static void pull(Activity screen) throws Exception {
        // The refresh listener is read from SwipeRefreshLayout's private `mListener` and called
        // directly, skipping the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(find(screen.getWindow().getDecorView(), SwipeRefreshLayout.class))).onRefresh();
    }

    // ---- the host's side ----

    /** Points the app's one API client at another base URL, or back at its setting (null). */
    private static void serverAt(String baseUrl) throws Exception {
        // Replaces ApiClient's static `retrofit` field. A new base URL is built from the current
        // client's builder, so the other settings are kept.
        Field client = ApiClient.class.getDeclaredField("retrofit");
        client.setAccessible(true);
        client.set(null, baseUrl == null ? null : ApiClient.getClient().newBuilder().baseUrl(baseUrl).build());
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the system choose a free loopback port. The socket closes when the try block
        // ends, so nothing is expected to be listening there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static List<Integer> ids(Call<List<Wallpaper>> call) throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Runs the call synchronously on the test thread and keeps only the ids, in response
        // order.
        for (Wallpaper wallpaper : call.execute().body()) {
            ids.add(wallpaper.getId());
        }
        return ids;
    }

    private static Bitmap fetch(String url) throws Exception {
        // Downloads and decodes the image the same way for the preview, the original and
        // comparison.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static int centre(Bitmap bitmap) {
        // One pixel compares images of any size. For example, a 1080×1920 bitmap is sampled at
        // (540, 960).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean sameExtras(Bundle a, Bundle b) {
        Set<String> keys = a.keySet();
        // Different key sets fail at once. After that each value is compared with
        // `Objects.equals`.
        if (!keys.equals(b.keySet())) {
            return false;
        }
        for (String key : keys) {
            if (!Objects.equals(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first, returning the first match or null when the tree holds none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
