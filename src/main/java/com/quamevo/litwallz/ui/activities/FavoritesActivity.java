/*
 * Shows the user's saved favorite wallpapers in a grid, newest first, with an empty-state image
 * when none are stored. onCreate styles the system bars by API level and night mode, inflates the
 * layout and toolbar, then setupViews builds the grid and adapter before loadFavorites fills the
 * favorites list the adapter was given. Pull-to-refresh reruns loadFavorites, which refills that
 * same list and notifies the adapter. setupViews must run first, because the refresh listener and
 * loadFavorites use the views it looks up.
 */
package com.quamevo.litwallz.ui.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends AppCompatActivity {


    /**
     * Built in setupViews with 4 columns on tablets and 2 otherwise.
     */
    private GridLayoutManager layoutManager;
    private Boolean loaded = false;
    private RecyclerView recyclerView;
    private WallpaperAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    Activity activity  = FavoritesActivity.this;
    /**
     * This same list instance is passed to the adapter, so loadFavorites clears and refills it
     * rather than assigning a new list, then calls notifyDataSetChanged.
     */
    private List<Wallpaper> favorites = new ArrayList<>();
    private List<Slide> slides = new ArrayList<>();


    private void setupRefreshListener() {
        // Each pull gesture reruns loadFavorites, which also hides the spinner when it finishes.
        swipeRefresh.setOnRefreshListener(this::refresh);
    }

    private void setupViews() {

        AppPreferences appPreferences =
                new AppPreferences(getApplicationContext());
        String subscribe = appPreferences.getStatus("SUBSCRIBED");
        boolean isSubscribed = subscribe.equals("TRUE");
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout_favorites_fragment);
        swipeRefresh = findViewById(R.id.swipe_refreshl_favorites_fragment);
        emptyImage = findViewById(R.id.image_view_empty);
        recyclerView = findViewById(R.id.recycle_view_favorites_fragment);
        RelativeLayout relativeLayoutLoader = findViewById(R.id.relative_layout_load_more);
        LinearLayout linearLayout = findViewById(R.id.linear_layout_page_error);
        Button button = findViewById(R.id.button_try_again);

        if (getResources().getBoolean(R.bool.isTablet)) layoutManager = new GridLayoutManager(getApplicationContext(), 4, GridLayoutManager.VERTICAL, false);
        else layoutManager = new GridLayoutManager(getApplicationContext(), 2, GridLayoutManager.VERTICAL, false);
        adapter = new WallpaperAdapter(favorites, slides,activity, true);

        // Only the exact string "false" turns animation off; any other stored value wraps the
        // adapter in a fade-in animation.
        final String anims = new AppPreferences(activity).getStatus("animation");

        if(anims.equals("false")){

            recyclerView.setAdapter(adapter);

        } else {

            jp.wasabeef.recyclerview.adapters.AnimationAdapter animatedAdapter = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
            animatedAdapter.setDuration(1000);
            animatedAdapter.setInterpolator(new OvershootInterpolator());
            // Items animate every time they are bound while scrolling, not only the first time
            // they appear.
            animatedAdapter.setFirstOnly(false);
            recyclerView.setAdapter(animatedAdapter);
        }

        recyclerView.setLayoutManager(layoutManager);
    }


    private void refresh() {

        loadFavorites();
    }


    private void loadFavorites() {

        // Shown while the stored list is read and turned off again at the end of both branches.
        swipeRefresh.setRefreshing(true);
        // Reads the list that Hawk stores under the key "favorite".
        List<Wallpaper> myList = Hawk.get("favorite");

        // Hawk returns null when nothing has been saved yet, so that case is treated as an empty
        // list.
        if(myList == null){

            myList = new ArrayList<>();

        }

        if (myList.size() != 0) {

            // Clearing first keeps a refresh from appending a second copy of every wallpaper.
            favorites.clear();

            // newest favorites first
            for (int i = myList.size() - 1; i >= 0; i--) {

                // Walking backwards reverses the stored order; for example, a stored list [A, B,
                // C] produces favorites [C, B, A].
                Wallpaper wallpaper = myList.get(i);
                favorites.add(wallpaper);

            }

            adapter.notifyDataSetChanged();
            emptyImage.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        } else {

            // With nothing stored, the grid is hidden and the empty image is shown in its place.
            emptyImage.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }

        swipeRefresh.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // On Lollipop and later the status bar becomes fully transparent; older versions fall back
        // to the translucent flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));

        setContentView(R.layout.fragment_favorite);

        AppPreferences appPreferences = new AppPreferences(this);
        String mode = appPreferences.getNightMode();
        // "off" adds the light-status-bar flag for dark icons on a light background; any other
        // value leaves the earlier window styling unchanged.
        switch (mode) {
            case "off":
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                break;
            case "on": window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                break;
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Favorites");
        setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so the action bar exists here, and its up arrow is
        // handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();
        setupRefreshListener();
        // loaded starts false, so the first load runs during creation.
        if (!loaded) {

            loadFavorites();
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts as back and uses the slide animations for the exit.
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
