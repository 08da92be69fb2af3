/*
 * Hosts four pages in one frame under a tab bar, keeping each fragment once it is added and
 * switching between them by hiding and showing. Fragments are tagged with their index, so after
 * recreation onCreate finds the restored ones and builds only the missing ones. onResume swaps in
 * a new follow page when a login was requested or the stored login state changed. It shows that
 * page at once only if its tab is selected.
 */
package com.quamevo.litwallz.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.autowall.AutoWall;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.fragment.CategoriesFragment;
import com.quamevo.litwallz.ui.fragment.FavoritesFragment;
import com.quamevo.litwallz.ui.fragment.FollowFragment;
import com.quamevo.litwallz.ui.fragment.MainFragment;

/**
 * The home: the bottom tab bar switches between the wallpapers, categories, favorites and follow
 * pages; the toolbar searches and opens the auto-wallpaper screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Index in pages, and tab position, of the follow page, which is rebuilt when the login state
     * changes.
     */
    private static final int FOLLOW_PAGE = 3;

    /**
     * Tab position i always shows pages[i], so the order of the titles array must match this
     * order.
     */
    private final Fragment[] pages = new Fragment[4];
    private TabLayout tabLayout;
    private boolean loginRequested = false;
    /** Whether the user was logged in when the follow page was built. */
    private boolean followPageLogged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Pages the fragment manager restored keep their place.
        for (int i = 0; i < pages.length; i++) {
            // The tag is the same index that showPage uses when adding, which is how a restored
            // fragment is found.
            pages[i] = getSupportFragmentManager().findFragmentByTag(String.valueOf(i));
        }
        if (pages[0] == null) pages[0] = new MainFragment();
        if (pages[1] == null) pages[1] = new CategoriesFragment();
        if (pages[2] == null) pages[2] = new FavoritesFragment();
        if (pages[FOLLOW_PAGE] == null) pages[FOLLOW_PAGE] = new FollowFragment();
        // Taken after the pages exist, as the baseline that onResume compares against.
        followPageLogged = isLogged();

        tabLayout = findViewById(R.id.tab_layout_main_activity);
        String[] titles = getResources().getStringArray(R.array.grid_main_pages);
        for (String title : titles) {
            // The first added tab becomes selected before the listener exists, so showPage(0)
            // below shows the first page explicitly.
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        showPage(0);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /** Adds the page on first use, else hides the others and shows it; it is then told it is visible. */
    private void showPage(int position) {
        Fragment page = pages[position];
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Hides every other added page and skips pages not yet added, since hide needs an added
        // fragment.
        for (Fragment other : pages) {
            if (other != page && other.isAdded()) {
                transaction.hide(other);
            }
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            // Tagged with its index so onCreate can find it after recreation.
            transaction.add(R.id.frame_layout_main_activity, page, String.valueOf(position));
        }
        // commitNow runs the transaction at once, so isAdded and getView already reflect it on the
        // following lines.
        transaction.commitNow();
        if (page.getView() != null) {
            // Skipped while the page has no view yet.
            page.setUserVisibleHint(true);
        }
    }

    /** Called before the login screen opens: the follow page is built again on return. */
    public void markLoginRequested() {
        loginRequested = true;
    }

    private boolean isLogged() {
        // A missing value reads as "", so someone who never logged in counts as logged out.
        return new AppPreferences(this).getStatus("LOGGED").equals("TRUE");
    }

    /** The follow page is built again on return after a login asked for, or one begun elsewhere. */
    @Override
    protected void onResume() {
        super.onResume();
        boolean logged = isLogged();
        // E.g. if the user was logged out when the page was built and LOGGED is now TRUE, the old
        // page is removed and a new one is made.
        if (loginRequested || followPageLogged != logged) {
            loginRequested = false;
            followPageLogged = logged;
            if (pages[FOLLOW_PAGE].isAdded()) {
                // Removed now so the new instance can later be added under the same tag.
                getSupportFragmentManager().beginTransaction().remove(pages[FOLLOW_PAGE]).commitNow();
            }
            pages[FOLLOW_PAGE] = new FollowFragment();
            // Otherwise the new page is added the next time its tab is chosen.
            if (tabLayout.getSelectedTabPosition() == FOLLOW_PAGE) {
                showPage(FOLLOW_PAGE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                // The query reaches SearchActivity under the extra key "query".
                intent.putExtra("query", query);
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                // Collapsed so the search field is closed when the user comes back.
                searchItem.collapseActionView();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView; a search starts only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_autowall) {
            startActivity(new Intent(this, AutoWall.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
