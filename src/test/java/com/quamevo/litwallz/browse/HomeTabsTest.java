/*
 * Runs Robolectric tests that drive MainActivity against a stub server and check the home page's
 * grids through their adapters, view types, span sizes and started intents. Every test first calls
 * Host.start, then open builds the activity and keeps it in controller and main, which every
 * helper reads. tab selects a tab and drains the main looper, grid waits for a page's first
 * answer, and scrollToEnd keeps scrolling until no next page is asked for. Tests that restart the
 * stub server with other data restore the default in a finally block, so later tests see the usual
 * data.
 */
package com.quamevo.litwallz.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.autowall.AutoWall;
import com.quamevo.litwallz.model.AdConfig;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.CategoryActivity;
import com.quamevo.litwallz.ui.activities.MainActivity;
import com.quamevo.litwallz.ui.activities.SearchActivity;
import com.quamevo.litwallz.ui.fragment.CategoriesFragment;
import com.quamevo.litwallz.ui.fragment.FavoritesFragment;
import com.quamevo.litwallz.ui.fragment.FollowFragment;
import com.quamevo.litwallz.ui.fragment.MainFragment;
import com.quamevo.litwallz.ui.fragment.WallpaperGridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jp.wasabeef.recyclerview.adapters.AnimationAdapter;

import stubserver.StubServer;

/** The home page's tabs and pages, from MainActivity as the splash screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * Ids of the three page grids; helpers look each one up in the activity's hierarchy.
     */
    private static final int LATEST = R.id.recycle_view_home_fragment;
    private static final int RANDOM = R.id.recycle_view_random_fragment;
    private static final int POPULAR = R.id.recycle_view_popular_fragment;
    /**
     * Distinct wallpapers expected once every Latest or Popular page has been loaded.
     */
    private static final int WALLPAPERS = 28;

    /**
     * Kept so a test can recreate the activity; main must then be read again from it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * The host comes up before the activity opens, so the activity's first requests reach the stub
     * server.
     */
    private void start() throws Exception {
        Host.start();
        open();
    }

    /**
     * setup takes the activity through create, start and resume, so its views exist on return.
     */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fromNotification", false);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
    }

    /**
     * Draining the main looper lets the tab's fragment transactions and posted work finish before
     * callers look up views; a position with no tab throws.
     */
    private void tab(int id, int position) {
        ((TabLayout) main.findViewById(id)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's grid once its answers are in: shown, or the empty image or the error instead. */
    private RecyclerView grid(int id) throws Exception {
        // The lambda yields null until the grid exists and its refresh has stopped; that grid then
        // becomes the result, even when it is hidden.
        return Host.waitFor(() -> {
            RecyclerView grid = main.findViewById(id);
            // The grid must sit directly in a SwipeRefreshLayout, or the cast fails.
            return grid != null && !((SwipeRefreshLayout) grid.getParent()).isRefreshing() ? grid : null;
        });
    }

    /**
     * The grid's grandparent holds the refresh layout's siblings, such as the load-more bar, the
     * empty image and the error layout.
     */
    private static View near(RecyclerView grid, int id) {
        return ((View) grid.getParent().getParent()).findViewById(id);
    }

    /**
     * Reads view types from the adapter rather than from laid-out children, so rows off screen
     * count too.
     */
    private static List<Integer> types(RecyclerView grid) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) types.add(grid.getAdapter().getItemViewType(i));
        return types;
    }

    /** Scrolls down to the bottom until no new page comes; true when the last scroll sent no request. */
    private static boolean scrollToEnd(RecyclerView grid) throws Exception {
        View loading = near(grid, R.id.relative_layout_load_more);
        // At most ten rounds; false means a page was still being asked for after the tenth.
        for (int i = 0; i < 10; i++) {
            // A small scroll up first makes the scroll down move the grid even when it already
            // sits at the bottom, so the end of the list is reached again.
            grid.scrollBy(0, -100);
            grid.scrollBy(0, 100000);
            // A load-more bar that is not showing right after the scroll means no request went
            // out, so the last page is in.
            if (loading.getVisibility() != View.VISIBLE) return true;
            // Waits for the request to finish, whether with a page or with a failure.
            Host.waitFor(() -> loading.getVisibility() == View.GONE);
        }
        return false;
    }

    private static int wallpapers(RecyclerView grid) {
        // View type 1 is the one counted as a wallpaper here; other types are headings, rows or
        // ads.
        return (int) types(grid).stream().filter(type -> type == 1).count();
    }

    /**
     * The holder at that position must be laid out, or this throws; the result is the size of the
     * nested row's adapter.
     */
    private static int rowCount(RecyclerView grid, int position, int rowId) {
        return ((RecyclerView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(rowId)).getAdapter().getItemCount();
    }

    @Test
    public void latestTabShowsTheHomeContentAndNextPagesOnScrolling() throws Exception {
        start();
        RecyclerView latest = grid(LATEST);
        // Latest starts with a type 5 row, then a type 2 row, each holding a nested row of items.
        assertEquals(List.of(5, 2), types(latest).subList(0, 2));
        assertEquals(6, rowCount(latest, 0, R.id.recycle_view_item_row));
        assertEquals(3, rowCount(latest, 1, R.id.recycle_view_item_row));
        assertEquals(StubServer.PAGE_SIZE, wallpapers(latest));
        // One scroll past the end asks for a second page, which doubles the wallpaper count.
        latest.scrollBy(0, 100000);
        Host.waitFor(() -> wallpapers(latest) == 2 * StubServer.PAGE_SIZE);
    }

    /** The wallpapers the grid shows, in order. */
    @SuppressWarnings("unchecked")
    private static List<Wallpaper> shown(RecyclerView grid) throws Exception {
        // Reads the wrapped WallpaperAdapter's private list through reflection, because the grid's
        // adapter is the animation wrapper.
        Field field = WallpaperAdapter.class.getDeclaredField("wallpapers");
        field.setAccessible(true);
        // Copied so that removeIf leaves the adapter's own list untouched.
        List<Wallpaper> shown = new ArrayList<>((List<Wallpaper>) field.get(((AnimationAdapter) grid.getAdapter()).getWrappedAdapter()));
        // Keeps only display mode 1, dropping entries that do not show as wallpapers.
        shown.removeIf(wallpaper -> wallpaper.getDisplayMode() != 1);
        return shown;
    }

    private static Set<Integer> ids(List<Wallpaper> wallpapers) {
        // A set drops repeated ids, so a list with repeats gives a smaller set than the list's
        // size.
        return wallpapers.stream().map(Wallpaper::getId).collect(Collectors.toSet());
    }

    @Test
    public void randomTabShowsTheTagsRowAndAddsEachWallpaperOnce() throws Exception {
        start();
        // Bottom tab 1 is Random.
        tab(R.id.tabBottomMenu, 1);
        RecyclerView random = grid(RANDOM);
        assertEquals(6, (int) types(random).get(0));
        assertEquals(8, rowCount(random, 0, R.id.recycle_view_item_row));
        assertEquals(StubServer.PAGE_SIZE, wallpapers(random));
        assertTrue(scrollToEnd(random));
        List<Wallpaper> shown = shown(random);
        // As many distinct ids as entries means no wallpaper was added twice across pages.
        assertEquals(shown.size(), ids(shown).size());
        // More than one page proves that later pages were added, not just the first.
        assertTrue(shown.size() > StubServer.PAGE_SIZE);
    }

    @Test
    public void popularTabIsOrderedByViewsAndATagOpensItsSearch() throws Exception {
        start();
        tab(R.id.tabBottomMenu, 2);
        RecyclerView popular = grid(POPULAR);
        assertEquals(6, (int) types(popular).get(0));
        assertTrue(scrollToEnd(popular));
        List<Wallpaper> shown = shown(popular);
        assertEquals(WALLPAPERS, ids(shown).size());
        // Each wallpaper has at least as many views as the next, so the pages come highest first.
        for (int i = 1; i < shown.size(); i++) assertTrue(shown.get(i - 1).getViews() >= shown.get(i).getViews());
        popular.scrollToPosition(0);
        // Waits until the top row is bound again after the jump back.
        Host.waitFor(() -> popular.findViewHolderForAdapterPosition(0));
        RecyclerView tags = popular.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycle_view_item_row);
        // Takes the second tag in the row; its text must come back as the search query.
        TextView tag = tags.getChildAt(1).findViewById(R.id.text_view_item_tag);
        tag.performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(tag.getText().toString(), search.getStringExtra("query"));
    }

    @Test
    public void categoriesPageShowsColoursPacksAndCardsAndACardOpensItsCategory() throws Exception {
        start();
        // Top tab 1 is the categories page.
        tab(R.id.tab_layout_main_activity, 1);
        RecyclerView categories = Host.waitFor(() -> {
            RecyclerView grid = main.findViewById(R.id.recycle_view_categories_fragment);
            // Waits for all eight items rather than for the refresh state.
            return grid != null && grid.getAdapter().getItemCount() == 8 ? grid : null;
        });
        // Position 0 is the tags row, position 1 the packs row, and from position 2 the category
        // cards.
        assertEquals(2, categories.getAdapter().getItemViewType(0));
        assertEquals(6, rowCount(categories, 0, R.id.recycle_view_tags_items));
        assertEquals(3, categories.getAdapter().getItemViewType(1));
        assertEquals(4, rowCount(categories, 1, R.id.recycler_view_item_packs));
        assertEquals(1, categories.getAdapter().getItemViewType(2));
        View card = categories.findViewHolderForAdapterPosition(2).itemView;
        String title = ((TextView) card.findViewById(R.id.text_view_item_category_title)).getText().toString();
        card.findViewById(R.id.card_view_item_category).performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(title, category.getStringExtra("title"));
        // The card at position 2 carries category id 1; -1 would mean the extra is missing.
        assertEquals(1, category.getIntExtra("id", -1));
    }

    /** A home content request that fails leaves the categories page its colours and cards. */
    @Test
    public void theCategoriesPageGoesOnWithoutThePacksTheHomeContentFailedToBring() throws Exception {
        // Copies the default stub data with the first pack's layout changed, into a file the
        // restarted server can be pointed at.
        JsonObject data = new JsonParser().parse(Files.readString(Paths.get("stubs/server/data.json"))).getAsJsonObject();
        data.getAsJsonArray("packs").get(0).getAsJsonObject().addProperty("layout", "wide");
        File broken = new File("target/broken-home-data.json");
        Files.writeString(broken.toPath(), data.toString());
        Host.start();
        // The server is restarted with the altered file after the host is up, so the activity's
        // requests go to it.
        restartServer(broken.getPath());
        try {
            open();
            tab(R.id.tab_layout_main_activity, 1);
            SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refreshl_categories_fragment);
            Host.waitFor(() -> !refresh.isRefreshing());
            RecyclerView categories = main.findViewById(R.id.recycle_view_categories_fragment);
            // One item fewer than the normal eight: the packs row is gone, and position 1 already
            // holds a category card.
            assertEquals(7, categories.getAdapter().getItemCount());
            assertEquals(1, categories.getAdapter().getItemViewType(1));
        } finally {
            restartServer(null);
        }
    }

    @Test
    public void mainActivityMovesBetweenPagesSearchesAndOpensAutoWallpaper() throws Exception {
        start();
        // Indexed by tab position; the visiting order ends back on the home tab.
        Class<?>[] pages = {MainFragment.class, CategoriesFragment.class, FavoritesFragment.class, FollowFragment.class};
        for (int position : new int[] {1, 2, 3, 0}) {
            tab(R.id.tab_layout_main_activity, position);
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                // Only the fragment whose class matches the selected position may be visible.
                assertEquals(page.getClass() == pages[position], page.isVisible());
            }
        }
        // The home grid still holds its first page after the round trip.
        assertEquals(StubServer.PAGE_SIZE, wallpapers(grid(LATEST)));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("sunset", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("sunset", search.getStringExtra("query"));

        shadowOf(main).clickMenuItem(R.id.action_autowall);
        assertEquals(AutoWall.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tab shows alone, the first time too; recreated, the home keeps one fragment a tab. */
    @Test
    public void eachTabShowsAloneAlsoAfterTheHomeIsRecreated() throws Exception {
        start();
        grid(LATEST);
        tab(R.id.tabBottomMenu, 1);
        // After switching to Random, Latest's grid stays in the hierarchy but is not shown.
        assertFalse(grid(LATEST).isShown());
        grid(RANDOM);
        controller.recreate();
        // The old instance is destroyed by the recreation, so views must be looked up on the new
        // one.
        main = controller.get();
        grid(LATEST);
        // The fragment tagged "0" is the home; its children are the pages restored with it.
        List<Fragment> tabs = main.getSupportFragmentManager().findFragmentByTag("0").getChildFragmentManager().getFragments();
        assertEquals(2, tabs.stream().map(Object::getClass).distinct().count());
        // Two pages of two distinct classes: Latest and Random, each restored only once.
        assertEquals(2, tabs.size());
    }

    /** A page's view built again over the lists it kept keeps its wide rows. */
    @Test
    public void aRebuiltPageKeepsItsWideRows() throws Exception {
        start();
        tab(R.id.tabBottomMenu, 2);
        grid(POPULAR);
        // The home's children are Latest and then Popular; a WallpaperGridFragment added to the
        // activity is third, matching the order of ids below.
        List<Fragment> pages = new ArrayList<>(main.getSupportFragmentManager().findFragmentByTag("0").getChildFragmentManager().getFragments());
        pages.add(new WallpaperGridFragment());
        main.getSupportFragmentManager().beginTransaction().add(R.id.frame_layout_main_activity, pages.get(2)).commitNow();
        int[] ids = {LATEST, POPULAR, RANDOM};
        for (int i = 0; i < ids.length; i++) {
            grid(ids[i]);
            // Detach then attach destroys and builds the page's view again while the fragment
            // keeps its lists.
            pages.get(i).getFragmentManager().beginTransaction().detach(pages.get(i)).commitNow();
            pages.get(i).getFragmentManager().beginTransaction().attach(pages.get(i)).commitNow();
            // Latest is checked with ad rows expected, the other two without.
            assertAdRowsAndSpans(grid(ids[i]), ids[i] == LATEST);
        }
    }

    @Test
    public void wallpaperGridFragmentPagesRandomWallpapersOnceEach() throws Exception {
        start();
        // The standalone grid fragment uses the Random grid id, so grid(RANDOM) finds it.
        main.getSupportFragmentManager().beginTransaction().add(R.id.frame_layout_main_activity, new WallpaperGridFragment()).commitNow();
        RecyclerView grid = grid(RANDOM);
        assertEquals(6, (int) types(grid).get(0));
        assertEquals(26, wallpapers(grid));
        assertTrue(scrollToEnd(grid));
        List<Wallpaper> shown = shown(grid);
        assertEquals(shown.size(), ids(shown).size());
    }

    @Test
    public void pagesFollowUntilAnEmptyOneEndsThem() throws Exception {
        start();
        RecyclerView latest = grid(LATEST);
        assertTrue(scrollToEnd(latest));
        List<Wallpaper> shown = shown(latest);
        assertEquals(WALLPAPERS, ids(shown).size());
        for (int i = 1; i < shown.size(); i++) assertTrue(shown.get(i - 1).getCreated().compareTo(shown.get(i).getCreated()) >= 0);
    }

    /** Each ad row follows adInterval wallpapers; the rows other than wallpapers take the grid's width. */
    private static void assertAdRowsAndSpans(RecyclerView grid, boolean ads) {
        List<Integer> types = types(grid);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // Counts wallpapers since the last ad row or since the start.
        int since = 0;
        for (int i = 0; i < types.size(); i++) {
            // Wallpapers take one span, every other row the full span count.
            assertEquals(types.get(i) == 1 ? 1 : layout.getSpanCount(), layout.getSpanSizeLookup().getSpanSize(i));
            if (types.get(i) == 4) {
                // Each ad row, type 4, must come after exactly eight wallpapers; for example, 20
                // wallpapers give ad rows after the 8th and 16th and leave 4.
                assertEquals(8, since);
                since = 0;
            }
            since += types.get(i) == 1 ? 1 : 0;
        }
        // With ads the trailing count is the total modulo 8, so 20 leaves 4; without ads no row
        // ever resets the count, so it must equal the total.
        assertEquals(ads ? wallpapers(grid) % 8 : wallpapers(grid), since);
    }

    @Test
    public void adRowsFollowEveryAdIntervalWallpapersUnlessSubscribed() throws Exception {
        Host.start();
        // Kept so the finally block can put the settings back for later tests.
        AdConfig before = App.getSettings();
        // Gson accepts the unquoted name and leaves every other setting at its default.
        App.setSettings(new Gson().fromJson("{admobEnabled: true}", AdConfig.class));
        try {
            open();
            RecyclerView latest = grid(LATEST);
            scrollToEnd(latest);
            assertAdRowsAndSpans(latest, true);
            tab(R.id.tabBottomMenu, 2);
            RecyclerView popular = grid(POPULAR);
            scrollToEnd(popular);
            assertAdRowsAndSpans(popular, true);
        } finally {
            App.setSettings(before);
        }
        // With the subscribed flag set, a fresh activity must show no ad rows on Latest.
        new AppPreferences(RuntimeEnvironment.getApplication()).setString("SUBSCRIBED", "TRUE");
        start();
        RecyclerView latest = grid(LATEST);
        scrollToEnd(latest);
        assertAdRowsAndSpans(latest, false);
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onATabletTheWideRowsTakeFourColumns() throws Exception {
        start();
        // Visiting both tabs builds all three grids so that each one can be found.
        tab(R.id.tabBottomMenu, 1);
        tab(R.id.tabBottomMenu, 2);
        for (RecyclerView grid : new RecyclerView[] {grid(LATEST), grid(RANDOM), grid(POPULAR)}) {
            assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            scrollToEnd(grid);
            assertAdRowsAndSpans(grid, grid.getId() == LATEST);
        }
    }

    private static void restartServer(String data) throws Exception {
        // Null clears the property so the next start uses the default data; the property is set or
        // cleared before stopping and starting, so it is in place when the server starts again.
        if (data == null) {
            System.clearProperty("stubserver.data");
        } else {
            System.setProperty("stubserver.data", data);
        }
        StubServer.stop();
        StubServer.start(StubServer.DEFAULT_PORT);
    }

    @Test
    public void anEmptyPageShowsTheEmptyImage() throws Exception {
        File empty = new File("target/empty-data.json");
        // Every list in the data is empty.
        Files.writeString(empty.toPath(), "{users: [], wallpapers: [], categories: [], packs: [], tags: [], promos: [], slides: [], follows: []}");
        start();
        // The activity opens on the default data first; the restart then serves the empty data.
        restartServer(empty.getPath());
        try {
            // A refresh makes Latest ask the emptied server again.
            refresh(grid(LATEST));
            tab(R.id.tabBottomMenu, 1);
            // Both grids hide themselves and show the empty image, not the error.
            for (RecyclerView grid : new RecyclerView[] {grid(LATEST), grid(RANDOM)}) {
                assertEquals(View.GONE, grid.getVisibility());
                assertEquals(View.VISIBLE, near(grid, R.id.image_view_empty).getVisibility());
                assertEquals(View.GONE, near(grid, R.id.linear_layout_page_error).getVisibility());
            }
        } finally {
            restartServer(null);
        }
    }

    @Test
    public void aFailedRequestShowsTryAgainWhichLoadsThePage() throws Exception {
        Host.start();
        // Stopping the server after the host is up makes the activity's first requests fail.
        StubServer.stop();
        try {
            open();
            tab(R.id.tabBottomMenu, 1);
            for (RecyclerView grid : new RecyclerView[] {grid(LATEST), grid(RANDOM)}) {
                assertEquals(View.GONE, grid.getVisibility());
                assertEquals(View.VISIBLE, near(grid, R.id.linear_layout_page_error).getVisibility());
            }
        } finally {
            // Brings the server back before the retries.
            Host.start();
        }
        for (int id : new int[] {LATEST, RANDOM}) {
            // The grid is found by id even while it is hidden behind the error.
            near(main.findViewById(id), R.id.button_try_again).performClick();
            RecyclerView grid = grid(id);
            assertEquals(View.VISIBLE, grid.getVisibility());
            assertEquals(View.GONE, near(grid, R.id.linear_layout_page_error).getVisibility());
            assertEquals(StubServer.PAGE_SIZE, wallpapers(grid));
        }
    }

    /** A next page that failed to come is asked for again on the next scroll. */
    @Test
    public void aNextPageThatFailedComesOnTheNextScroll() throws Exception {
        start();
        for (int position : new int[] {0, 1}) {
            tab(R.id.tabBottomMenu, position);
            RecyclerView grid = grid(position == 0 ? LATEST : RANDOM);
            // The server goes down after the first page, so the next page's request fails.
            StubServer.stop();
            try {
                grid.scrollBy(0, 100000);
                // The load-more bar hides again once the failed request ends.
                Host.waitFor(() -> near(grid, R.id.relative_layout_load_more).getVisibility() == View.GONE);
            } finally {
                Host.start();
            }
            // The same scroll up and then down as in scrollToEnd, so the end of the list is
            // reached again and a new request goes out.
            grid.scrollBy(0, -100);
            grid.scrollBy(0, 100000);
            Host.waitFor(() -> wallpapers(grid) > StubServer.PAGE_SIZE);
        }
    }

    /**
     * On its first visit the Random or Popular page lies over Latest. While it waits for its first
     * wallpapers, its grid hidden, a tap on its top (the Random heading, the empty Popular page)
     * reaches nothing beneath. The main looper runs one task at a time until then.
     */
    @Test
    public void theRandomAndPopularPagesTakeTheTapsOnTheirHeadingAndEmptyParts() throws Exception {
        Host.start();
        for (int position : new int[] {1, 2}) {
            // A fresh activity for each page, so each visit is its first.
            open();
            grid(LATEST);
            ((TabLayout) main.findViewById(R.id.tabBottomMenu)).getTabAt(position).select();
            int id = position == 1 ? RANDOM : POPULAR;
            View grid = null;
            // Runs one main-looper task at a time, sleeping briefly between tasks, until the
            // page's grid exists and is hidden, for at most 2000 rounds.
            for (int i = 0; i < 2000 && (grid == null || grid.getVisibility() != View.GONE); i++) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                Thread.sleep(5);
                grid = main.findViewById(id);
            }
            assertEquals(View.GONE, grid.getVisibility());
            int[] top = new int[2];
            ((View) grid.getParent().getParent()).getLocationInWindow(top);
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // Down and up go through the decor view, the way a real tap travels through the
                // window.
                main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, top[0] + 5, top[1] + 5, 0));
            }
            // Runs any click the tap may have posted.
            shadowOf(Looper.getMainLooper()).idle();
            // No started activity means the tap did not reach Latest's items beneath.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    private static void refresh(RecyclerView grid) throws Exception {
        // Calls the SwipeRefreshLayout's private listener through reflection, the way a swipe
        // would; the grid's parent must be that layout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(grid.getParent())).onRefresh();
    }

    @Test
    public void refreshStartsAgainFromTheFirstPage() throws Exception {
        start();
        tab(R.id.tabBottomMenu, 1);
        for (int id : new int[] {LATEST, RANDOM}) {
            RecyclerView grid = grid(id);
            List<Integer> first = types(grid);
            // All pages are loaded first, so the refresh has to drop them.
            scrollToEnd(grid);
            refresh(grid);
            grid(id);
            // The same view types as the first load and a single page of distinct wallpapers show
            // that the refresh started again from page one.
            assertEquals(first, types(grid));
            assertEquals(StubServer.PAGE_SIZE, ids(shown(grid)).size());
        }
    }
}
