/*
 * Shows the wallpapers of one pack in a grid and loads more pages from getWallpapersByPack as the
 * user scrolls down. The pack id, title and optional origin come from the launching intent.
 * onCreate styles the system bars, then calls setupViews, setupListeners and loadPacks in that
 * order, because the listeners and loaders use the views and layout manager that setupViews
 * builds. loadPacks fetches the first page and chooses between the list, the empty image and the
 * error layout, while loadMorePacks appends later pages. Both share pageNumber, adCounter and the
 * wallpapers list, so ad placeholders stay evenly spaced across pages until a refresh or retry
 * resets them.
 */
package com.quamevo.litwallz.ui.activities;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.adsize.AdSizeUtils;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PackActivity extends AppCompatActivity {

    LinearLayout mainLayout;
    Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout loadMoreLayout;
    private LinearLayout errorLayout;
    private ImageView emptyImage;
    private Button tryAgainButton;
    /**
     * Index of the next page to request. It starts at 0 and advances only after a non-empty page,
     * so an empty or failed request asks for the same page again.
     */
    private int pageNumber = 0;
    private Boolean hasLoaded;
    private boolean canLoadMore = true;
    private RecyclerView recyclerView;
    private WallpaperAdapter adapter;
    private GridLayoutManager layoutManager;
    private int visibleItemCount;
    private int totalItemCount;
    private int firstVisibleItem;

    private List<Wallpaper> wallpapers = new ArrayList<>();
    private List<Slide> slides = new ArrayList<>();
    /**
     * Counts wallpapers appended since the last ad placeholder. It is not reset between pages, so
     * the spacing carries over page boundaries.
     */
    private Integer adCounter = 0;
    /**
     * Number of wallpapers between placeholders. It stays 8 unless setupViews reads it from a
     * string resource when ads are on.
     */
    private Integer adInterval = 8;
    private Boolean adsEnabled = false;
    private String title;
    /**
     * Non-null when the intent carried a "from" extra. In that case back and up navigation open
     * MainActivity instead of returning to the previous screen.
     */
    private String from;
    private int packId;

    /**
     * With no origin this does the normal back navigation; otherwise it starts MainActivity and
     * finishes this screen. Both paths use the same slide animation.
     */
    @Override
    public void onBackPressed() {
        if(from==null) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
        }else{
            Intent i=new Intent(this, MainActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // On API 21 and later the window draws a transparent status bar itself; older versions can
        // only make it translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));
        }

        //Set Activity Layout
        setContentView(R.layout.activity_pack);
        // The stored night mode picks the decor flags. Both values lay content out behind the
        // status bar, and "off" also asks for dark status-bar icons on a light background; any
        // other value sets no flags.
        String status = new AppPreferences(this).getNightMode();
        switch (status) {
            case "on":
                w.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                break;
            case "off":
                w.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                break;
        }


        //Intent Values
        Bundle b = getIntent().getExtras();
         // The launching intent must carry extras. "id" selects the pack sent with every page
         // request, and "title" is shown in the toolbar.
         packId = b.getInt("id");
         title = b.getString("title");
         from = b.getString("from");
        toolbar = findViewById(R.id.toolbar);
        mainLayout = findViewById(R.id.llMain);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();
        setupListeners();
        loadPacks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow mirrors onBackPressed, and returning true marks the item as handled.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if(from!=null){
                Intent i=new Intent(this, MainActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                finish();
            }else {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether ads are shown before it builds the layout manager, because the span lookup
     * depends on that choice. Ads need an App instance with ads enabled, and a stored SUBSCRIBED
     * status of "TRUE" turns them off regardless.
     */
    private void setupViews() {
        if (App.getInstance() != null) {
            if (App.getInstance().isAdsEnabled()) {
                adsEnabled = true;
                // parseInt throws unless the resource holds a plain integer.
                adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
            }
        }
        if(new AppPreferences(getApplicationContext()).getStatus("SUBSCRIBED").equals("TRUE")){
            adsEnabled = false;
        }

        RelativeLayout relativeLayout = findViewById(R.id.relative_layout_pack_activity);
        swipeRefresh = findViewById(R.id.swipe_refreshl_pack_activity);
        emptyImage = findViewById(R.id.image_view_empty);
        recyclerView = findViewById(R.id.recycle_view_pack_activity);
        loadMoreLayout = findViewById(R.id.relative_layout_load_more);
        errorLayout = findViewById(R.id.linear_layout_page_error);
        tryAgainButton = findViewById(R.id.button_try_again);
        
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (adsEnabled) {
            // Every (adInterval + 1)-th position holds an ad spanning the full row
            if (isTablet) {
                layoutManager = new GridLayoutManager(getApplicationContext(), 4, LinearLayoutManager.VERTICAL, false);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int item) {
                        // Example with adInterval 8: positions 8, 17 and 26 satisfy (item + 1) % 9
                        // == 0. These are exactly the indexes where the loaders append a
                        // placeholder after each run of 8 wallpapers, so each placeholder fills
                        // its row alone.
                        if ((item + 1) % (adInterval + 1) == 0) {
                            return 4;
                        } else {
                            return 1;
                        }
                    }
                });
            } else {
                layoutManager = new GridLayoutManager(getApplicationContext(), 2, LinearLayoutManager.VERTICAL, false);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int item) {
                        // Same rule as the tablet lookup, spanning both phone columns.
                        if ((item + 1) % (adInterval + 1) == 0) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                });
            }

        } else {
            // Without ads every item takes one cell: four columns on tablets, two on phones.
            if (isTablet) {
                layoutManager = new GridLayoutManager(getApplicationContext(), 4, LinearLayoutManager.VERTICAL, false);
            } else {
                layoutManager = new GridLayoutManager(getApplicationContext(), 2, LinearLayoutManager.VERTICAL, false);
            }

        }
        // wallpapers and slides are only changed in place and never reassigned, and each change is
        // followed by notifyDataSetChanged on this adapter.
        adapter = new WallpaperAdapter(wallpapers,slides,PackActivity.this,false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end of the list. The end is reached when the
                // first visible position plus the attached child count covers the item count; for
                // example, first visible 10 plus 8 children with 18 items.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (canLoadMore) {
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            // Cleared before the request so further scroll events cannot start a
                            // second load. It is set true again after a non-empty page or a
                            // failure, so only an empty page stops paging until refresh or retry.
                            canLoadMore = false;
                            loadMorePacks();
                        }
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts again from page 0 with an empty list and a fresh ad count, so
                // placeholder spacing restarts at the first wallpaper. loadPacks only enqueues the
                // request, so the notify after it shows the cleared list before the response
                // arrives.
                adCounter = 0;
                pageNumber = 0;
                canLoadMore = true;
                slides.clear();
                wallpapers.clear();
                loadPacks();
                adapter.notifyDataSetChanged();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resets state exactly as pull-to-refresh does.
                adCounter = 0;
                pageNumber = 0;
                canLoadMore = true;
                slides.clear();
                wallpapers.clear();
                loadPacks();
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Appends the page at pageNumber below the current items while a footer spinner shows. Unlike
     * loadPacks, it leaves the list, empty image and error views as they are, so a failed page
     * only hides the footer and the next downward scroll tries again.
     */
    private void loadMorePacks() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiClient.getClient().create(ApiService.class).getWallpapersByPack(pageNumber, packId).enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful()) {
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));
                            if (adsEnabled) {
                                // Insert an ad placeholder after every adInterval wallpapers
                                adCounter = adCounter + 1;
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        pageNumber = pageNumber + 1;
                        canLoadMore = true;
                    }
                } else {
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

    /**
     * Loads the page at pageNumber as the initial content. All three content views are hidden and
     * the refresh spinner runs until a response or a failure arrives. The response is first passed
     * to ApiClient.checkResponse with this activity.
     */
    private void loadPacks() {
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);

        ApiClient.getClient().create(ApiService.class).getWallpapersByPack(pageNumber, packId).enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                ApiClient.checkResponse(PackActivity.this, response);
                if (response.isSuccessful()) {
                    // A non-empty page shows the grid and advances pageNumber so the scroll
                    // listener fetches the next one. An empty page shows the empty image instead
                    // and leaves pageNumber unchanged.
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));
                            if (adsEnabled) {
                                adCounter = adCounter + 1;
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        pageNumber = pageNumber + 1;
                        hasLoaded = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.VISIBLE);
                    }
                    errorLayout.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<Wallpaper>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Reads the stored "HEADER" value again on every resume and passes it, with the toolbar and
     * main layout, to AdSizeUtils.setVisibility, so a value changed elsewhere applies when the
     * user returns here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int header = new AppPreferences(getApplicationContext()).getInt("HEADER");
        AdSizeUtils.setVisibility(header,toolbar, mainLayout);
    }



}
