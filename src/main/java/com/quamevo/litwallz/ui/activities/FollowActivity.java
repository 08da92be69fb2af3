/*
 * Shows a grid of wallpapers posted by the users that the signed-in user follows. onCreate styles
 * the window and reads preferences for ads, subscription and login. It then runs fetchFollowings,
 * which requests the followed users and, if there are any, puts a header item at position 0. After
 * that it always calls loadFirstPage for page 0, and scrolling down calls loadMore for each later
 * page. All three requests append to the shared items and followings lists, which are handed to
 * WallpaperAdapter, and then call adapter.refresh(). Ad placeholders go in after every adInterval
 * wallpapers, and the grid's span lookup is set to match so that the header and the ads fill a
 * whole row.
 */
package com.quamevo.litwallz.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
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

public class FollowActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private WallpaperAdapter adapter;
    private RelativeLayout contentLayout;
    private RelativeLayout loadMoreLayout;
    private LinearLayout errorLayout;
    private LinearLayout guestLayout;
    private Button tryAgainButton;
    private ImageView emptyImage;
    /**
     * Index of the next wallpaper page to request; it goes up only after a non-empty page arrives.
     */
    private Integer page = 0;
    /**
     * Set to true only when loadFirstPage receives a non-empty page.
     */
    private Boolean dataLoaded = false;
    Activity activity = this;
    /**
     * Gate that lets one loadMore request run at a time.
     */
    private boolean canLoadMore = true;
    private GridLayoutManager gridLayoutManager;
    /**
     * Rows of the grid in adapter order: an optional header first, then wallpapers with ad
     * placeholders mixed in.
     */
    private List<Wallpaper> items = new ArrayList<>();
    /**
     * Handed to the adapter empty; nothing in this class adds to it.
     */
    private List<Slide> slides = new ArrayList<>();
    private List<Collection> followings = new ArrayList<>();
    private int visibleItemCount, totalItemCount, firstVisibleItem;
    private boolean isTablet;
    /**
     * Stays null unless the preferences mark the user as logged in.
     */
    private Integer userId;
    private Button loginButton;
    /**
     * Counts wallpapers added since the last ad placeholder; it carries over between pages so the
     * ad spacing stays even across page boundaries.
     */
    private Integer adCounter = 0;
    /**
     * Default number of wallpapers between ads; initViews replaces it from a string resource when
     * ads are on.
     */
    private Integer adInterval = 8;
    private Boolean adsEnabled = false;


    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling can trigger paging.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        // Fires when the last loaded item is on screen, for example 6 visible
                        // children starting at position 14 with 20 items in total, since 6 + 14 >=
                        // 20.
                        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                            // The flag is cleared before the request so that further scroll events
                            // cannot start a second request for the same page. A non-empty page or
                            // a failure sets it back to true. An empty page leaves paging stopped
                            // until a refresh or a retry resets it.
                            canLoadMore = false;
                            loadMore();
                        }
                    }
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page, adCounter and both lists together means the reload starts from
                // page 0 and the ad positions line up with the span lookup again.
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                items.clear();
                followings.clear();
                // The emptied lists are shown before the reload, so the old rows do not stay on
                // screen alongside the new header.
                adapter.refresh();
                fetchFollowings();

            }
        });
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same full reset as the pull-to-refresh listener.
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                items.clear();
                followings.clear();
                adapter.refresh();
                fetchFollowings();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login request is marked only when the hosting activity is a MainActivity;
                // the login screen opens in either case.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).markLoginRequested();
                }
                Intent i = new Intent(activity, LoginActivity.class);
                startActivity(i);
            }
        });

    }

    private void initViews() {
        if (App.getInstance() != null && App.getInstance().isAdsEnabled()) {
            adsEnabled = true;
            // Integer.parseInt throws if the resource does not hold a plain integer.
            adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        // This runs after the ads check, so a subscribed status always turns ads off, whatever
        // was set above.
        if (appPreferences.getStatus("SUBSCRIBED").equals("TRUE")) {
            adsEnabled = false;
        }
        guestLayout = (LinearLayout) findViewById(R.id.linear_layout_follow_fragment_me);
        contentLayout = (RelativeLayout) findViewById(R.id.relative_layout_follow_fragment);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refreshl_follow_fragment);
        emptyImage = (ImageView) findViewById(R.id.image_view_empty);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view_follow_fragment);
        loadMoreLayout = (RelativeLayout) findViewById(R.id.relative_layout_load_more);
        errorLayout = (LinearLayout) findViewById(R.id.linear_layout_page_error);
        tryAgainButton = (Button) findViewById(R.id.button_try_again);
        loginButton = (Button) findViewById(R.id.button_login_nav_follow_fragment);
        // The grid has two columns, four on tablets: the span lookups in fetchFollowings treat 2 as
        // a full row on phones and 4 on tablets.
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), getResources().getBoolean(R.bool.isTablet) ? 4 : 2, GridLayoutManager.VERTICAL, false);
        // Every list the adapter is given is a field of this class, and later code changes those
        // same lists in place.
        adapter = new WallpaperAdapter(items, slides, activity, false, followings);
        // The grid's span lookup is replaced later by fetchFollowings, and it must stay consistent
        // with where items are added.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(gridLayoutManager);
        if (appPreferences.getStatus("LOGGED").equals("TRUE")) {
            // The stored ID must parse as an integer, or Integer.parseInt throws here.
            userId = Integer.parseInt(appPreferences.getStatus("ID_USER"));
            guestLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            guestLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }


    private void loadMore() {
        // The footer spinner stays visible until the response or failure callback hides it.
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiService service = ApiClient.getClient().create(ApiService.class);
        // Unlike loadFirstPage, this path does not pass the response to ApiClient.checkResponse.
        Call<List<Wallpaper>> call = service.getWallpapersByFollowing(page, userId);
        call.enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful() && response.body().size() != 0) {
                    for (int i = 0; i < response.body().size(); i++) {
                        items.add(response.body().get(i));
                        if (adsEnabled) {
                            adCounter++;
                            // With adInterval 8, the eighth wallpaper since the last ad is
                            // followed by a placeholder. With a page of 5 and then another page of
                            // 5, the third wallpaper of the second page brings the count to 8 and
                            // triggers the ad.
                            if (adCounter == adInterval) {
                                adCounter = 0;
                                Wallpaper w = new Wallpaper();
                                // ad placeholder item
                                w.setDisplayMode(4);
                                items.add(w);
                            }
                        }
                    }
                    adapter.refresh();
                    page++;
                    canLoadMore = true;
                } else if (!response.isSuccessful()) {
                    canLoadMore = true;
                }
                loadMoreLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<List<Wallpaper>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
                canLoadMore = true;
            }
        });
    }

    private void loadFirstPage() {
        // Every content view is hidden while the spinner runs, and one of the branches below shows
        // the right view afterwards.
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<List<Wallpaper>> call = service.getWallpapersByFollowing(page, userId);
        call.enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                // ApiClient.checkResponse runs before the success check, so it sees error
                // responses too.
                ApiClient.checkResponse(activity, response);
                if (response.isSuccessful()) {
                    // This uses the same ad insertion as loadMore and shares adCounter with it, so
                    // placeholders keep the same spacing on every page.
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            items.add(response.body().get(i));
                            if (adsEnabled) {
                                adCounter++;
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    Wallpaper w = new Wallpaper();
                                    // ad placeholder item
                                    w.setDisplayMode(4);
                                    items.add(w);
                                }
                            }
                        }
                        adapter.refresh();
                        page++;
                        dataLoaded = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                    } else {
                        // An empty page still shows the followed users row, or else the empty image.
                        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                        emptyImage.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // On an error the whole grid is hidden, including any header that
                    // fetchFollowings already added.
                    recyclerView.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<Wallpaper>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window flags are set before setContentView. On Lollipop and later the status bar is
        // drawn transparent; older versions fall back to a translucent status bar.
        Window window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow()
                    .setNavigationBarColor(
                            ContextCompat.getColor(
                                    this,
                                    R.color.bgMain));
        }
        setContentView(R.layout.fragment_follow);

        String nightMode = new AppPreferences(this).getNightMode();

        // With "off", the flags ask for dark status bar icons on a light background. With "on",
        // they leave the icons light. Any other value leaves the system UI flags unchanged.
        switch (nightMode) {
            case "off":
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                break;
            case "on":
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                break;
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("Followings");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initViews must run first: the listeners and fetchFollowings use the views, the adapter
        // and the grid manager that it creates.
        initViews();
        setupListeners();
        // This repeats the reset done by the refresh listener before the first load.
        if (!dataLoaded) {
            page = 0;
            adCounter = 0;
            canLoadMore = true;
            items.clear();
            followings.clear();
            fetchFollowings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            // Toolbar up arrow: closes the screen like Back, with the slide animation.
            case android.R.id.home:
                super.onBackPressed();
                // animation for close activty
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void fetchFollowings() {
        ApiService service = ApiClient.getClient().create(ApiService.class);
        // isTablet is read again here because the span lookups below depend on the column count,
        // which is 4 on tablets and 2 on phones.
        isTablet = getResources().getBoolean(R.bool.isTablet);
        if (adsEnabled) {
            // managing ads only
            if (isTablet) {
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // With no header, an ad comes after every adInterval wallpapers. With
                        // adInterval 8 the ads sit at positions 8, 17 and 26, so (position + 1) %
                        // 9 == 0 gives them the full row width.
                        return ((position + 1) % (adInterval + 1)) == 0 ? 4 : 1;
                    }
                });
            } else {
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return ((position + 1) % (adInterval + 1)) == 0 ? 2 : 1;
                    }
                });
            }
        } else {
            // Without ads the default spans stand until a header row is added.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
        }
        // The followed users are requested before any wallpapers so the header can be put at
        // position 0 ahead of the first page.
        Call<List<Collection>> call = service.getFollowedUsers(userId);
        call.enqueue(new Callback<List<Collection>>() {
            @Override
            public void onResponse(Call<List<Collection>> call, Response<List<Collection>> response) {
                if (response.isSuccessful()) {
                    // An empty list adds no header and keeps the span lookup set above.
                    if (response.body().size() > 0) {
                        if (adsEnabled) {
                            // managing stop following layout & ads
                            if (isTablet) {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        // The header takes position 0 and moves every ad one place
                                        // later. With adInterval 8 the ads sit at 9 and 18, and
                                        // position % 9 == 0 gives full width to both the ads and
                                        // the header.
                                        return (position % (adInterval + 1)) == 0 || position == 0 ? 4 : 1;
                                    }
                                });
                            } else {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return (position % (adInterval + 1)) == 0 || position == 0 ? 2 : 1;
                                    }
                                });
                            }
                        } else {
                            // managing stop following layout only
                            if (isTablet) {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        // Only the header at position 0 spans the whole row; every
                                        // wallpaper takes one column.
                                        return position == 0 ? 4 : 1;
                                    }
                                });
                            } else {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return position == 0 ? 2 : 1;
                                    }
                                });
                            }
                        }
                        // The header is a Wallpaper item with display mode 3; the followed users
                        // it shows come from the followings list filled below.
                        Wallpaper w = new Wallpaper();
                        // header item showing the followed users
                        w.setDisplayMode(3);
                        items.add(w);
                        for (int i = 0; i < response.body().size(); i++) {
                            followings.add(response.body().get(i));
                        }
                        // The header is added to items before loadFirstPage runs, so it stays
                        // first whatever the first page returns.
                        adapter.refresh();
                    }
                }
                // The first wallpaper page loads whatever the outcome of this request: with users,
                // with no users, or with an error.
                loadFirstPage();
            }

            @Override
            public void onFailure(Call<List<Collection>> call, Throwable t) {
                // On a network failure no header is added, but the wallpapers are still requested.
                loadFirstPage();
            }
        });
    }

}
