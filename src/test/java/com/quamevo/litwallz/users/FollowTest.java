/*
 * Robolectric tests of login and of the follow feed, shown both as tab 3 of MainActivity and as
 * FollowActivity. loggedInAs writes the three session preferences that a successful login stores,
 * so most tests skip the login page. feed polls until the follow grid holds an exact item count:
 * one followed-users row (view type 3) first, then wallpapers arriving a page at a time. The next
 * page is requested when scrollToEnd reaches the bottom, so 1 + StubServer.PAGE_SIZE is the first
 * page and 1 + 14 is user 1's whole feed. assertRowsSpanTheGrid checks that only wallpaper cells
 * take a single column.
 */
package com.quamevo.litwallz.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.AdConfig;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.FollowActivity;
import com.quamevo.litwallz.ui.activities.LoginActivity;
import com.quamevo.litwallz.ui.activities.MainActivity;
import com.quamevo.litwallz.ui.activities.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Login, and the follow page: logged out, the followed users row and its span rules, paging. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    /**
     * Writes the same three keys that the login test reads back after a real login;
     * UserAndFavoritesTest uses this too.
     */
    static void loggedInAs(String id, String token) {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setString("ID_USER", id);
        preferences.setString("TOKEN_USER", token);
        preferences.setString("LOGGED", "TRUE");
    }

    /** Waits for the follow grid of the activity to hold count items. */
    static RecyclerView feed(Activity activity, int count) throws Exception {
        return Host.waitFor(() -> {
            RecyclerView grid = activity.findViewById(R.id.recycle_view_follow_fragment);
            // The grid is null until the follow fragment has its view, for example before tab 3 is
            // selected. The count must match exactly, so a page still loading keeps the wait
            // going.
            return grid != null && grid.getAdapter().getItemCount() == count ? grid : null;
        });
    }

    static void scrollToEnd(RecyclerView grid) throws Exception {
        // A grid with no laid-out children cannot scroll, and the next page would never be
        // requested.
        Host.waitFor(() -> grid.getChildCount() > 0);
        // 100000 pixels is more than any page, so the scroll always lands at the bottom.
        grid.scrollBy(0, 100000);
    }

    private static LoginActivity logIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.edit_text_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.edit_text_login_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    @Test
    public void loginFromTheFollowPageStoresTheUserAndReloadsThePageWithTheFeed() throws Exception {
        Host.start();
        // The controller is kept so the home page can be paused and resumed as if the login page
        // had covered it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((TabLayout) main.findViewById(R.id.tab_layout_main_activity)).getTabAt(3).select();
        // Tab 3 is Follow; logged out, its login button starts LoginActivity.
        main.findViewById(R.id.button_login_nav_follow_fragment).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), "anna", "anna-pass");
        // The login page finishes only after the server accepts the user, so this wait also covers
        // the session being stored.
        Host.waitFor(login::isFinishing);
        AppPreferences preferences = new AppPreferences(main);
        assertEquals("TRUE", preferences.getStatus("LOGGED"));
        assertEquals("1", preferences.getStatus("ID_USER"));
        assertEquals("t0k3n-anna", preferences.getStatus("TOKEN_USER"));

        // Coming back to the home page is what reloads the Follow tab with the stored session.
        controller.pause().resume();
        // The followed-users row plus the first page of wallpapers; the logged-out prompt must
        // then be hidden.
        RecyclerView grid = feed(main, 1 + StubServer.PAGE_SIZE);
        assertEquals(View.GONE, main.findViewById(R.id.linear_layout_follow_fragment_me).getVisibility());
        assertEquals(3, grid.getAdapter().getItemViewType(0));
        // anna follows ben and cleo, 14 wallpapers: the second page holds 4.
        scrollToEnd(grid);
        feed(main, 1 + 14);
    }

    @Test
    public void aUserTheServerDoesNotKnowIsRefusedWithAMessage() throws Exception {
        Host.start();
        LoginActivity login = logIn(Robolectric.setupActivity(LoginActivity.class), "nobody", "anna-pass");
        Host.waitFor(ShadowToast::getTextOfLatestToast);
        assertEquals(login.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // The button is enabled again, so the user can retry on the same page.
        assertTrue(login.findViewById(R.id.button_login).isEnabled());
        // No session is stored; an unset preference reads back as "".
        assertEquals("", new AppPreferences(login).getStatus("LOGGED"));
    }

    /** A login begun from a video's Follow: back on the home, the Follow tab shows the feed. */
    @Test
    public void loggedOutTheFollowPagesPromptForLoginWhichFollowingAlsoOpensAndTheFollowTabThenReloads() throws Exception {
        Host.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab_layout_main_activity);
        tabs.getTabAt(3).select();
        // The tab fragment and the standalone follow page must both show the prompt and hide the
        // feed.
        for (Activity page : new Activity[] {main, Robolectric.setupActivity(FollowActivity.class)}) {
            assertEquals(View.VISIBLE, page.findViewById(R.id.linear_layout_follow_fragment_me).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.relative_layout_follow_fragment).getVisibility());
        }
        // The home page leaves the Follow tab and is paused while the video and login pages run
        // over it.
        tabs.getTabAt(0).select();
        controller.pause();

        Intent video = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        video.putExtra("id", 5);
        video.putExtra("title", "Meadow Loop");
        video.putExtra("kind", "video");
        video.putExtra("userid", 2);
        video.putExtra("color", "000000");
        video.putExtra("original", "http://localhost:8765/media/wallpapers/w5.mp4");
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        player.findViewById(R.id.button_video_activity_follow_user).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class, intent).setup().get(), "anna", "anna-pass");
        Host.waitFor(login::isFinishing);

        // After the login, the home page resumes and Follow is selected again; the feed must then
        // show with no other refresh.
        controller.resume();
        tabs.getTabAt(3).select();
        RecyclerView grid = feed(main, 1 + StubServer.PAGE_SIZE);
        assertEquals(View.GONE, main.findViewById(R.id.linear_layout_follow_fragment_me).getVisibility());
        assertEquals(3, grid.getAdapter().getItemViewType(0));
    }

    @Test
    public void followActivityShowsTheFollowedUsersRowThenTheirWallpapersPaged() throws Exception {
        Host.start();
        loggedInAs("1", "t0k3n-anna");
        FollowActivity activity = Robolectric.setupActivity(FollowActivity.class);
        RecyclerView grid = feed(activity, 1 + StubServer.PAGE_SIZE);
        // Item 0 is itself a RecyclerView of followed users. The wait lasts until both of user 1's
        // follows are laid out in it.
        RecyclerView row = Host.waitFor(() -> {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(0);
            return holder != null && ((RecyclerView) holder.itemView).getChildCount() == 2 ? (RecyclerView) holder.itemView : null;
        });
        assertEquals("Ben Okafor", ((TextView) row.getChildAt(0).findViewById(R.id.text_view_follow_itme_label)).getText().toString());
        assertEquals("Cleo Marsh", ((TextView) row.getChildAt(1).findViewById(R.id.text_view_follow_itme_label)).getText().toString());

        // The first scroll loads the second page of 4. The second scroll finds no more, so the
        // load-more bar hides and the count stays at 15.
        scrollToEnd(grid);
        feed(activity, 1 + 14);
        scrollToEnd(grid);
        Host.waitFor(() -> activity.findViewById(R.id.relative_layout_load_more).getVisibility() == View.GONE);
        assertEquals(1 + 14, grid.getAdapter().getItemCount());

        // A pull-down empties the list; it can be scrolled before the first page comes again.
        UserAndFavoritesTest.pull(activity.findViewById(R.id.swipe_refreshl_follow_fragment));
        // Scrolls back up while the list is empty and the first page is pending; the feed must
        // still come back with exactly the first page.
        grid.scrollBy(0, -100000);
        feed(activity, 1 + StubServer.PAGE_SIZE);
    }

    /**
     * Scrolling while a refresh waits for its answer binds no row of the emptied feed; the view
     * built again keeps its wide rows; an empty feed shows the empty image; a tablet has four columns.
     */
    @Test
    public void theFollowTabRefreshesUnderAScrollIsRebuiltWithItsWideRowsAndShowsAnEmptyFeed() throws Exception {
        Host.start();
        loggedInAs("1", "t0k3n-anna");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tab_layout_main_activity)).getTabAt(3).select();
        RecyclerView grid = feed(main, 1 + StubServer.PAGE_SIZE);
        // The refresh empties the feed and waits for the server. The scroll that follows must bind
        // no row of the emptied list, and the feed refills with the first page only.
        UserAndFavoritesTest.pull(main.findViewById(R.id.swipe_refreshl_follow_fragment));
        grid.scrollBy(0, 100000);
        feed(main, 1 + StubServer.PAGE_SIZE);
        // The Follow tab's fragment is registered under the tag "3".
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("3");
        // Detaching and then attaching destroys and rebuilds the fragment's view. commitNow
        // applies each step at once, so the wait below sees the rebuilt grid.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertRowsSpanTheGrid(feed(main, 1 + StubServer.PAGE_SIZE), 2);

        // cleo follows nobody: the empty image shows.
        loggedInAs("3", "t0k3n-cleo");
        // A new home page is built after the session changed, so it loads user 3's empty feed.
        MainActivity nobody = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) nobody.findViewById(R.id.tab_layout_main_activity)).getTabAt(3).select();
        Host.waitFor(() -> nobody.findViewById(R.id.relative_layout_follow_fragment).findViewById(R.id.image_view_empty).isShown());

        // Four columns on a tablet, where the rows take four spans.
        loggedInAs("1", "t0k3n-anna");
        // "+sw600dp" adds a smallest width of 600dp to the current configuration. Only pages built
        // afterwards get the tablet layout, and the change lasts to the end of this test.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        MainActivity tablet = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) tablet.findViewById(R.id.tab_layout_main_activity)).getTabAt(3).select();
        assertRowsSpanTheGrid(feed(tablet, 1 + StubServer.PAGE_SIZE), 4);
    }

    private static void assertRowsSpanTheGrid(RecyclerView grid, int columns) {
        // View type 1 is a wallpaper cell and takes one span. Every other type, such as the users
        // row (3) or an ad row (4), takes the full width. For example, with 2 columns, position 0
        // (type 3) must span 2.
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertEquals(columns, layout.getSpanCount());
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            boolean wallpaper = grid.getAdapter().getItemViewType(i) == 1;
            assertEquals("position " + i, wallpaper ? 1 : columns, layout.getSpanSizeLookup().getSpanSize(i));
        }
    }

    @Test
    public void theFollowedUsersRowShiftsTheAdRowsItsSpanRulesWiden() throws Exception {
        Host.start();
        // With both ad networks enabled, the feed gains one ad row, hence the extra item in the
        // count.
        App.setSettings(new Gson().fromJson("{\"admobEnabled\":true,\"facebookEnabled\":true}", AdConfig.class));
        loggedInAs("1", "t0k3n-anna");
        RecyclerView grid = feed(Robolectric.setupActivity(FollowActivity.class), 1 + StubServer.PAGE_SIZE + 1);
        assertEquals(3, grid.getAdapter().getItemViewType(0));
        // The ad row sits at 9 rather than 8 because the users row at 0 pushes every later item
        // down by one.
        assertEquals(4, grid.getAdapter().getItemViewType(9));
        assertRowsSpanTheGrid(grid, 2);

        // cleo follows nobody: no row, so the ad rows keep their unshifted places, and the empty image shows.
        loggedInAs("3", "t0k3n-cleo");
        FollowActivity nobody = Robolectric.setupActivity(FollowActivity.class);
        RecyclerView empty = nobody.findViewById(R.id.recycle_view_follow_fragment);
        SwipeRefreshLayout refresh = nobody.findViewById(R.id.swipe_refreshl_follow_fragment);
        // Both conditions are awaited, so an empty result is told apart from a refresh still
        // running.
        Host.waitFor(() -> !refresh.isRefreshing() && empty.getVisibility() == View.GONE);
        assertEquals(0, empty.getAdapter().getItemCount());
        // The span lookup answers by position alone, even with no items. Position 8, the ad slot
        // when no users row shifts it, spans both columns, while position 0 takes one.
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) empty.getLayoutManager()).getSpanSizeLookup();
        assertEquals(1, spans.getSpanSize(0));
        assertEquals(2, spans.getSpanSize(8));
        assertEquals(View.VISIBLE, nobody.findViewById(R.id.image_view_empty).getVisibility());
        // An empty feed shows the empty image, not the error page.
        assertEquals(View.GONE, nobody.findViewById(R.id.linear_layout_page_error).getVisibility());

        // Four columns on a tablet, where the rows take four spans.
        loggedInAs("1", "t0k3n-anna");
        RuntimeEnvironment.setQualifiers("+sw600dp");
        // On the tablet there are four columns, and the users row and the ad row both span all
        // four.
        assertRowsSpanTheGrid(feed(Robolectric.setupActivity(FollowActivity.class), 1 + StubServer.PAGE_SIZE + 1), 4);
    }
}
