/*
 * Shows wallpaper search results for a query passed in the launching intent, in a grid that can
 * start with a full-width row of matching users and can hold ad cells. loadSearchResults first
 * asks for users and then hands off to loadWallpapers for page 0, whether the users call fails or
 * succeeds. Scrolling to the end calls loadNextPage for later pages. All three append to the
 * shared wallpapers and collections lists and advance page, while canLoadMore and adCounter carry
 * paging and ad spacing across requests. Swipe refresh and the retry button reset that state and
 * start again from the users call.
 */
package com.quamevo.litwallz.ui.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.ads.admob.GoogleBannerAd;
import com.quamevo.litwallz.ads.facebook.FacebookBannerAd;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.adsize.AdSizeUtils;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Collection;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {

    private WallpaperAdapter adapter;
    private RecyclerView recyclerView;
    private RelativeLayout loadMoreLayout;
    private LinearLayout errorLayout;
    private Button tryAgainButton;
    private ImageView emptyImage;
    private SwipeRefreshLayout swipeRefresh;
    private GridLayoutManager layoutManager;
    private boolean isTablet;

    private String query;
    /**
     * Snapshot of grid positions taken on each downward scroll, used only to test whether the last
     * item is on screen.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Index of the next page to request. It starts at 0 and advances by one only after a page that
     * returned at least one wallpaper, so an empty or failed page is asked for again.
     */
    private Integer page = 0;
    private boolean canLoadMore = true;
    private Boolean pageLoaded;
    /**
     * Grid cells in order: an optional users row at index 0, then wallpapers with an ad cell
     * (display mode 4) after every itemsBetweenAds of them.
     */
    private List<Wallpaper> wallpapers = new ArrayList<>();
    private List<Slide> slides = new ArrayList<>();
    private List<Collection> collections = new ArrayList<>();
    /**
     * Number of wallpapers appended since the last ad cell. It is kept across pages so the spacing
     * stays even over page boundaries, and only refresh and retry reset it.
     */
    private Integer adCounter = 0;
    /**
     * Default spacing of 8, which initViews replaces with the value from a string resource when
     * ads are on.
     */
    private Integer itemsBetweenAds = 8;
    private Boolean adsEnabled = false;

    Toolbar toolbar;
    LinearLayout mainLayout;

    /**
     * Fetches page `page` of results for the query and shows the list, the empty image or the
     * error layout depending on the outcome. It loads the first page after loadSearchResults,
     * while later pages go through loadNextPage.
     */
    private void loadWallpapers() {

        // All three result views are hidden while the spinner runs, so an earlier state does not
        // stay visible during the request.
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        ApiClient.getClient().create(ApiService.class)
                .searchWallpapers(page, query)
                .enqueue(new Callback<List<Wallpaper>>() {
                    @Override
                    public void onFailure(Call<List<Wallpaper>> call, Throwable t) {
                        recyclerView.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                        // checkResponse is given every response before its status is tested.
                        ApiClient.checkResponse(SearchActivity.this, response);
                        if (response.isSuccessful()) {
                            // Each wallpaper is appended after whatever is already there, possibly
                            // the users row. Example with itemsBetweenAds 8 and no users row:
                            // wallpapers land at 0..7, the ad cell at 8, and the next ad at 17.
                            if (response.body().size() != 0) {
                                for (int i = 0; i < response.body().size(); i++) {
                                    wallpapers.add(response.body().get(i));
                                    if (adsEnabled) {
                                        adCounter++;
                                        if (adCounter == itemsBetweenAds) {
                                            adCounter = 0;
                                            Wallpaper wallpaper = new Wallpaper();
                                            wallpaper.setDisplayMode(4);
                                            wallpapers.add(wallpaper);
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // page moves on only for a non-empty page, so the scroll listener
                                // asks for the following one next.
                                page++;
                                pageLoaded = true;
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyImage.setVisibility(View.GONE);
                            } else {
                                // A successful but empty page shows the empty image instead of the
                                // list, unless the list holds the users row.
                                recyclerView.setVisibility(wallpapers.isEmpty() ? View.GONE : View.VISIBLE);
                                emptyImage.setVisibility(wallpapers.isEmpty() ? View.VISIBLE : View.GONE);
                            }
                            errorLayout.setVisibility(View.GONE);
                        } else {
                            // A non-2xx response is handled like a network failure: only the error
                            // layout shows, and its button restarts from page 0.
                            recyclerView.setVisibility(View.GONE);
                            emptyImage.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    /**
     * Attaches the paging scroll listener and the two reset actions. It needs initViews to have
     * created recyclerView, layoutManager, swipeRefresh and tryAgainButton first.
     */
    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end, so upward ones skip the check.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // canLoadMore means "another page may be requested". It is cleared before the
                    // request so further scroll events cannot start a second request for the same
                    // page. It becomes true again after a non-empty page or a failure, so an
                    // empty page stops paging until refresh or retry.
                    if (canLoadMore) {
                        // True once the last position is on screen. For example, with 10 items,
                        // the first visible at 6 and 4 children visible, 6 + 4 >= 10.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                            canLoadMore = false;
                            loadNextPage();
                        }
                    }
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ad spacing, page index and the paging flag go back to their start values, and
                // the list is emptied and redrawn before the users request runs again. collections
                // is cleared later, in the users response.
                adCounter = 0;
                page = 0;
                canLoadMore = true;
                slides.clear();
                wallpapers.clear();
                adapter.notifyDataSetChanged();
                loadSearchResults();
            }
        });
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as swipe refresh, so a retry after an error starts over with the
                // users request rather than repeating only the failed page.
                adCounter = 0;
                page = 0;
                canLoadMore = true;
                slides.clear();
                wallpapers.clear();
                adapter.notifyDataSetChanged();
                loadSearchResults();
            }
        });
    }

    private void setupGoogleAds() {
        FrameLayout adContainerView = findViewById(R.id.relative_layout_ads);
        // The shared ad container is passed to GoogleBannerAd, and the instance is not kept.
        new GoogleBannerAd(this, adContainerView);
    }

    private void setupFacebookAds() {
        FacebookBannerAd adBanner = new FacebookBannerAd(this);
        FrameLayout adContainerView = findViewById(R.id.relative_layout_ads);
        // The Facebook banner's view is taken out with detachAdView and added to the same
        // container the Google banner uses.
        adContainerView.addView(adBanner.detachAdView());
    }

    /**
     * Decides whether ad cells are inserted, binds the views, builds the adapter and sets up the
     * grid. It must run before anything that uses layoutManager or adapter.
     */
    private void initViews() {
        // App.getInstance() is checked for null before asking whether ads are on. itemsBetweenAds
        // is parsed from a string resource, so a non-numeric value there throws
        // NumberFormatException.
        if (App.getInstance() != null && App.getInstance().isAdsEnabled()) {
            adsEnabled = true;
            itemsBetweenAds = Integer
                    .parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }
        // A "TRUE" subscription status overrides the app setting, so subscribers get no ad cells
        // in the grid. loadAds separately tests for "FALSE" before adding the banner.
        if (new AppPreferences(getApplicationContext()).getStatus("SUBSCRIBED").equals("TRUE")) {
            adsEnabled = false;
        }
        RelativeLayout coordinatorLayout = (RelativeLayout) findViewById(R.id.relative_layout_search_activity);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshl_search_activity);
        emptyImage = (ImageView) findViewById(R.id.image_view_empty);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view_search_activity);
        loadMoreLayout = (RelativeLayout) findViewById(R.id.relative_layout_load_more);
        errorLayout = (LinearLayout) findViewById(R.id.linear_layout_page_error);
        tryAgainButton = (Button) findViewById(R.id.button_try_again);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        // The adapter gets the activity's own list objects, and later updates change those lists
        // in place and then call notifyDataSetChanged on this adapter.
        adapter = new WallpaperAdapter(wallpapers, slides, this, false, collections);
        // Only the exact string "false" turns animation off. Any other value wraps the adapter in
        // a fade-in animator lasting 1000 ms with an overshoot curve, applied on every bind rather
        // than only the first.
        if (new AppPreferences(this).getStatus("animation").equals("false")) {
            recyclerView.swapAdapter(adapter, true);
        } else {
            jp.wasabeef.recyclerview.adapters.AnimationAdapter adapterAnimation = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
            adapterAnimation.setDuration(1000);
            adapterAnimation.setInterpolator(new OvershootInterpolator());
            adapterAnimation.setFirstOnly(false);
            recyclerView.swapAdapter(adapterAnimation, true);
        }
        // With no item animator, notifyDataSetChanged redraws cells without the default change
        // animation.
        recyclerView.setItemAnimator(null);
        // Two columns, four on a tablet. The span lookups in loadSearchResults decide which cells
        // span the whole row.
        layoutManager = new WrapContentGridLayoutManager(getApplicationContext(), isTablet ? 4 : 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void loadAds() {
        // Banners are added only when the subscription status is exactly "FALSE".
        // App.adProvider selects which provider's banner goes into the shared container.
        if (new AppPreferences(getApplicationContext()).getStatus("SUBSCRIBED").equals("FALSE")) {
            if (App.adProvider == AdProvider.ADMOB) {
                setupGoogleAds();
            }
            if (App.adProvider == AdProvider.FACEBOOK) {
                setupFacebookAds();
            }
        }
    }

    /**
     * Appends the next page to the end of the list while the loading row shows. It is called only
     * from the scroll listener after canLoadMore was cleared, and it leaves the empty and error
     * views alone.
     */
    private void loadNextPage() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiClient.getClient().create(ApiService.class)
                .searchWallpapers(page, query)
                .enqueue(new Callback<List<Wallpaper>>() {
                    @Override
                    public void onFailure(Call<List<Wallpaper>> call, Throwable t) {
                        // A failed next-page request hides the loading row, and the next scroll
                        // to the end asks for the page again.
                        loadMoreLayout.setVisibility(View.GONE);
                        canLoadMore = true;
                    }

                    @Override
                    public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                        if (response.isSuccessful()) {
                            if (response.body().size() != 0) {
                                // Ads are inserted the same way as in loadWallpapers, continuing
                                // adCounter from the previous page. With spacing 8, a first page
                                // of 10 leaves adCounter at 2, so the next ad comes after 6
                                // wallpapers of this page.
                                for (int i = 0; i < response.body().size(); i++) {
                                    wallpapers.add(response.body().get(i));
                                    if (adsEnabled) {
                                        adCounter++;
                                        if (adCounter == itemsBetweenAds) {
                                            adCounter = 0;
                                            Wallpaper wallpaper = new Wallpaper();
                                            wallpaper.setDisplayMode(4);
                                            wallpapers.add(wallpaper);
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                page++;
                                canLoadMore = true;
                            }
                        } else {
                            canLoadMore = true;
                        }
                        // The loading row is hidden in every response case, after any list update.
                        loadMoreLayout.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar home button both end with the same slide transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // On Lollipop and later the window draws a transparent status bar itself; on KitKat it
        // falls back to the translucent status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));
        setContentView(R.layout.activity_search);
        String nightModePrefs = new AppPreferences(this).getNightMode();
        // Night mode "off" adds the light-status-bar flag so status icons draw dark; "on" leaves
        // that flag out; any other value sets no system UI flags here.
        switch (nightModePrefs) {
            case "off":
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                );
                break;
            case "on":
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                );
                break;
        }

        // The launching intent must carry extras with a "query" string, because getExtras()
        // returns null when there are none and this line would then throw. The query is both the
        // toolbar title and the search term for both requests.
        query = getIntent().getExtras().getString("query");
        // Setup the toolbar
        toolbar = findViewById(R.id.toolbar);
        mainLayout = findViewById(R.id.llMain);
        toolbar.setTitle(query);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Order matters: views and layoutManager must exist before listeners are attached and
        // before loadSearchResults sets span lookups.
        initViews();
        setupListeners();
        loadSearchResults();
        loadAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so the stored "HEADER" value is read again
        // each time the activity comes back.
        AdSizeUtils.setVisibility(new AppPreferences(getApplicationContext()).getInt("HEADER"), toolbar, mainLayout);
    }

    /**
     * Chooses the span lookup, asks for users matching the query and then calls loadWallpapers. It
     * is the entry point for the first load, refresh and retry.
     */
    public void loadSearchResults() {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        // This lookup fits a list with no users row. With spacing 8 the ad cell sits at position
        // 8, and (8 + 1) % 9 == 0 gives it the full width (4 spans on a tablet, 2 otherwise);
        // every other cell takes one span. It stays in force when the users request fails or finds
        // nobody.
        if (adsEnabled) {
            if (isTablet) {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return (position + 1) % (itemsBetweenAds + 1) == 0 ? 4 : 1;
                    }
                });
            } else {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return (position + 1) % (itemsBetweenAds + 1) == 0 ? 2 : 1;
                    }
                });
            }
        } else {
            // Without ads every cell takes one span; the tablet and phone branches give the same
            // result.
            if (isTablet) {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return 1;
                    }
                });
            } else {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return 1;
                    }
                });
            }
        }

        swipeRefresh.setRefreshing(true);
        ApiClient.getClient().create(ApiService.class)
                .searchUsers(query)
                .enqueue(new Callback<List<Collection>>() {
                    @Override
                    public void onFailure(Call<List<Collection>> call, Throwable t) {
                        // A failed users request only leaves out the users row; wallpapers still
                        // load.
                        swipeRefresh.setRefreshing(false);
                        loadWallpapers();
                    }

                    @Override
                    public void onResponse(Call<List<Collection>> call, Response<List<Collection>> response) {
                        // The lists are cleared when the response arrives, so the users row goes
                        // back to index 0 and the wallpaper pages follow it.
                        wallpapers.clear();
                        collections.clear();
                        if (response.isSuccessful()) {
                            if (response.body().size() > 0) {
                                if (adsEnabled) {
                                    if (isTablet) {
                                        // With a users row at 0, every ad cell moves one place
                                        // later: wallpapers take 1..8 and the ad takes 9. Since 9
                                        // % 9 == 0, it gets the full width, as position 0 does.
                                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                            @Override
                                            public int getSpanSize(int position) {
                                                return position % (itemsBetweenAds + 1) == 0 || position == 0 ? 4 : 1;
                                            }
                                        });
                                    } else {
                                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                            @Override
                                            public int getSpanSize(int position) {
                                                return position % (itemsBetweenAds + 1) == 0 || position == 0 ? 2 : 1;
                                            }
                                        });
                                    }
                                } else {
                                    // Without ads, only the users row at position 0 spans the
                                    // whole row.
                                    if (isTablet) {
                                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                            @Override
                                            public int getSpanSize(int position) {
                                                return position == 0 ? 4 : 1;
                                            }
                                        });
                                    } else {
                                        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                            @Override
                                            public int getSpanSize(int position) {
                                                return position == 0 ? 2 : 1;
                                            }
                                        });
                                    }
                                }
                                // A wallpaper with display mode 7 is the users-row cell, and
                                // collections holds the users it shows.
                                Wallpaper wallpaper = new Wallpaper();
                                wallpaper.setDisplayMode(7);
                                wallpapers.add(wallpaper);
                                collections.addAll(response.body());
                            }
                        }
                        swipeRefresh.setRefreshing(false);
                        // loadWallpapers runs after the users row is in place, so page 0 is
                        // appended after it.
                        loadWallpapers();
                    }
                });
    }

    /**
     * Grid layout manager whose layout pass catches exceptions. An IndexOutOfBoundsException is
     * logged, any other exception's stack trace is printed, and in both cases that layout pass
     * ends without the exception reaching the activity.
     */
    public class WrapContentGridLayoutManager extends GridLayoutManager {

        public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state){
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("TAG", "meet a IOOBE in RecyclerView");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
