/*
 * Robolectric tests of a user's page and of the favorites list. grid waits for a recycler to hold
 * an exact count with its cells laid out. opened then clicks every cell in turn and collects the
 * "id" extra of each started intent, turning a grid's order into a list of ids. Favorites are kept
 * in the Hawk "favorite" list; the tests write it directly and expect it shown in reverse, last
 * saved first. pull fires a SwipeRefreshLayout's listener by reflection and is shared with
 * FollowTest.
 */
package com.quamevo.litwallz.users;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.orhanobut.hawk.Hawk;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.ui.activities.FavoritesActivity;
import com.quamevo.litwallz.ui.activities.FollowActivity;
import com.quamevo.litwallz.ui.activities.MainActivity;
import com.quamevo.litwallz.ui.activities.UserActivity;
import com.quamevo.litwallz.ui.activities.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A user's page from a users row, and the favorites. */
@RunWith(RobolectricTestRunner.class)
public class UserAndFavoritesTest {
    private static RecyclerView grid(Activity activity, int id, int count) throws Exception {
        return Host.waitFor(() -> {
            RecyclerView grid = activity.findViewById(id);
            // Laid-out children are required too, so the cells can be clicked as soon as this
            // returns.
            return grid.getAdapter().getItemCount() == count && grid.getChildCount() > 0 ? grid : null;
        });
    }

    /** The ids the cells open, in grid order. */
    private static List<Integer> opened(Activity activity, RecyclerView grid) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Only cells near the visible area are bound, so each position is scrolled into view
            // and its holder awaited before the click.
            grid.scrollToPosition(i);
            int position = i;
            Host.waitFor(() -> grid.findViewHolderForAdapterPosition(position)).itemView.performClick();
            // Each click must start exactly one page. The intent is taken off the queue, so the
            // next click reads its own; a missing id reads as -1.
            ids.add(shadowOf(activity).getNextStartedActivity().getIntExtra("id", -1));
        }
        return ids;
    }

    private static View emptyImage(Activity activity) {
        // Looked up inside the favorites layout because the follow page reuses the
        // image_view_empty id.
        return activity.findViewById(R.id.relative_layout_favorites_fragment).findViewById(R.id.image_view_empty);
    }

    private static UserActivity userPage(int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class);
        intent.putExtra("id", id);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    @Test
    public void aFollowedUserOpensTheirPageWithTheirWallpapers() throws Exception {
        Host.start();
        FollowTest.loggedInAs("1", "t0k3n-anna");
        FollowActivity follow = Robolectric.setupActivity(FollowActivity.class);
        // 11 is the users row plus a first page of 10 wallpapers (FollowTest's 14 in all, with 4
        // on the second page); item 0 holds the followed users.
        RecyclerView row = (RecyclerView) Host.waitFor(() -> FollowTest.feed(follow, 11).findViewHolderForAdapterPosition(0)).itemView;
        Host.waitFor(() -> row.getChildCount() == 2);
        // Clicks the second followed user; the started intent then opens that user's page.
        row.getChildAt(1).findViewById(R.id.image_view_follow_iten).performClick();
        Intent intent = shadowOf(follow).getNextStartedActivity();
        assertEquals("http://localhost:8765/media/users/cleo.png", intent.getStringExtra("image"));

        UserActivity user = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        assertEquals("cleo", ((TextView) user.findViewById(R.id.text_view_user_activity_name)).getText().toString());
        RecyclerView wallpapers = grid(user, R.id.recycler_view_user_fragment, 7);
        assertEquals(Arrays.asList(22, 26, 18, 14, 10, 6, 2), opened(user, wallpapers));
        // Scrolling past the end asks for no more: all 7 fit on the first page, so the count
        // stays.
        wallpapers.scrollBy(0, 100000);
        Host.waitFor(() -> user.findViewById(R.id.relative_layout_load_more).getVisibility() == View.GONE);
        assertEquals(7, wallpapers.getAdapter().getItemCount());
    }

    @Test
    public void theLoggedInUsersOwnPageListsTheirUnreviewedWallpapersToo() throws Exception {
        Host.start();
        // ben has 7 reviewed wallpapers and 1 in review.
        grid(userPage(2), R.id.recycler_view_user_fragment, 7);
        // Another user's session does not show user 2's wallpaper that is still in review; only
        // user 2's own session lists all 8.
        FollowTest.loggedInAs("1", "t0k3n-anna");
        grid(userPage(2), R.id.recycler_view_user_fragment, 7);
        FollowTest.loggedInAs("2", "t0k3n-ben");
        grid(userPage(2), R.id.recycler_view_user_fragment, 8);
    }

    @Test
    public void aFavoriteSavedOnAWallpaperShowsOnTheFavoritesPage() throws Exception {
        Host.start();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.tab_layout_main_activity);
        tabs.getTabAt(2).select();
        // Nothing is saved yet, so the Favorites tab shows its empty image.
        assertEquals(View.VISIBLE, emptyImage(main).getVisibility());

        Intent intent = new Intent(main, VideoActivity.class);
        intent.putExtra("id", 10);
        intent.putExtra("title", "Summit Loop");
        intent.putExtra("kind", "video");
        intent.putExtra("color", "000000");
        intent.putExtra("original", "http://localhost:8765/media/wallpapers/w10.mp4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        video.findViewById(R.id.linear_layout_video_activity_favorite).performClick();

        // Leaving the tab and selecting it again makes it show the list with the new favorite.
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        RecyclerView favorites = grid(main, R.id.recycle_view_favorites_fragment, 1);
        assertEquals(Arrays.asList(10), opened(main, favorites));
    }

    private static Wallpaper saved(int id) {
        // Only the id and kind are set; the tests read back only the id.
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setId(id);
        wallpaper.setKind("image");
        return wallpaper;
    }

    static void pull(SwipeRefreshLayout refresh) throws Exception {
        // Reads the private mListener field and calls onRefresh directly, as a finished pull
        // would, without touch events. This depends on the library keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void favoritesShowNewestFirstOrTheEmptyStateAndRefresh() throws Exception {
        Host.start();
        FavoritesActivity empty = Robolectric.setupActivity(FavoritesActivity.class);
        assertEquals(View.VISIBLE, emptyImage(empty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recycle_view_favorites_fragment).getVisibility());

        // Saved as 4, 1, 7 and shown as 7, 1, 4: the last saved comes first.
        Hawk.put("favorite", new ArrayList<>(Arrays.asList(saved(4), saved(1), saved(7))));
        FavoritesActivity activity = Robolectric.setupActivity(FavoritesActivity.class);
        assertEquals(Arrays.asList(7, 1, 4), opened(activity, grid(activity, R.id.recycle_view_favorites_fragment, 3)));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tab_layout_main_activity)).getTabAt(2).select();
        RecyclerView favorites = grid(main, R.id.recycle_view_favorites_fragment, 3);
        // The pull reloads the tab from the store, giving 2, 7, 1, 4.
        Hawk.put("favorite", new ArrayList<>(Arrays.asList(saved(4), saved(1), saved(7), saved(2))));
        pull(main.findViewById(R.id.swipe_refreshl_favorites_fragment));
        assertEquals(Arrays.asList(2, 7, 1, 4), opened(main, grid(main, R.id.recycle_view_favorites_fragment, 4)));
        // After a pull on an empty list, the grid (the same view object as before) is hidden and
        // the empty image shows.
        Hawk.put("favorite", new ArrayList<Wallpaper>());
        pull(main.findViewById(R.id.swipe_refreshl_favorites_fragment));
        assertEquals(View.VISIBLE, emptyImage(main).getVisibility());
        assertEquals(View.GONE, favorites.getVisibility());
    }
}
