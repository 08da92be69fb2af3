/*
 * Shows one category's wallpapers in a grid, loading them page by page from ApiService by page
 * index and category id, and can mix full-row ad placeholder items into the same list. onCreate
 * reads the intent extras and then calls loadAds, setupViews, setupBilling, setupListeners and
 * loadFirstPage in that order. setupViews must come before setupListeners and loadFirstPage,
 * because they use the views, layout manager and adapter it creates. The fields wallpapers, page,
 * adCounter and hasMore are shared by both page loaders and by the refresh and retry handlers. The
 * "from" extra decides whether back navigation starts MainActivity, and the billing service bound
 * during setup is unbound in onDestroy.
 */
package com.quamevo.litwallz.ui.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.vending.billing.IInAppBillingService;
import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.ads.admob.GoogleBannerAd;
import com.quamevo.litwallz.ads.facebook.FacebookBannerAd;
import com.quamevo.litwallz.adsize.AdSizeUtils;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryActivity extends AppCompatActivity {

    /**
     * Created in setupBilling; its handler callbacks and finishBillingSetup call back into it to
     * reload owned purchases.
     */
    private BillingProcessor billingProcessor;
    private boolean billingInitialized;
    private static final String merchantId = null;
    /**
     * Holds the bound billing interface while the connection is up; billingConnection sets it on
     * connect and clears it to null on disconnect.
     */
    IInAppBillingService billingService;

    private int categoryId;
    private String title,from;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    private Boolean loadedOnce;
    private LinearLayout errorLayout;
    private Button retryButton;
    private RelativeLayout loadMoreLayout;
    private GridLayoutManager layoutManager;
    /**
     * Zero-based page index sent with every request. It advances only after a successful non-empty
     * page, and refresh and retry reset it to 0.
     */
    private Integer page = 0;
    /**
     * Gates scroll-triggered loading, so at most one next-page request is in flight at a time.
     */
    private boolean hasMore = true;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private List<Wallpaper> wallpapers = new ArrayList<>();
    private List<Slide> slides = new ArrayList<>();
    private WallpaperAdapter adapter ;
    /**
     * Counts wallpapers added since the last ad placeholder and is not reset between pages, so ad
     * spacing carries across page boundaries. With adInterval 8, a first page of 10 wallpapers
     * leaves it at 2, so the next placeholder follows 6 more wallpapers.
     */
    private Integer adCounter = 0;
    /**
     * Default spacing; setupViews replaces it with the resource value only when ads are enabled in
     * the settings.
     */
    private Integer adInterval = 8;
    private Boolean showAds = false;
    Toolbar toolbar;
    LinearLayout mainLayout;

    @Override
    public void onBackPressed() {
        // A null "from" extra means normal back navigation. Any value instead opens MainActivity
        // explicitly and finishes this activity.
        if(from == null) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
        }else{
            startActivity(new Intent(CategoryActivity.this, MainActivity.class));
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // On Lollipop and later the status bar is drawn transparent by the window itself; older
        // versions fall back to the translucent status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgMain));
        }

        setContentView(R.layout.activity_category);

        // "on" keeps light status-bar icons, "off" adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR for dark
        // icons, and any other value leaves the system UI flags untouched.
        switch (new AppPreferences(this).getNightMode()){
            case "on":
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                break;
            case "off":
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                break;
        }

        // The launching intent must carry extras. A missing "id" gives category 0, and a missing
        // "from" leaves it null, which selects normal back behaviour.
        Bundle b = getIntent().getExtras();
        categoryId = b.getInt("id");
        title = b.getString("title");
        from = b.getString("from");

        toolbar = findViewById(R.id.toolbar);
        mainLayout = findViewById(R.id.llMain);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // loadAds fills the banner container before setupViews decides whether ad placeholders go
        // into the grid; the two use separate subscription checks.
        loadAds();
        setupViews();
        setupBilling();
        setupListeners();
        loadFirstPage();

    }

    //setup your views
    private void setupViews() {

        // Grid ads need both a non-null settings object and ads enabled there; the subscription
        // check below can still turn them off.
        if (App.getSettings() != null && App.getSettings().isAdsEnabled()){
            showAds = true;
            adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }
        //If the user is subscribed, disable ads
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        // Only the exact string "TRUE" disables grid ads, while loadAds shows banners only for
        // "FALSE". Any other status value therefore gives grid placeholders without a banner.
        if( prefs.getStatus("SUBSCRIBED").equals("TRUE")){
           showAds = false;
        }

        RelativeLayout parentLayout = findViewById(R.id.relative_layout_category_activity);
        swipeRefresh = findViewById(R.id.swipe_refreshl_category_activity);
        emptyImage = findViewById(R.id.image_view_empty);
        recyclerView = findViewById(R.id.recycle_view_category_activity);
        loadMoreLayout = findViewById(R.id.relative_layout_load_more);
        errorLayout = findViewById(R.id.linear_layout_page_error);
        retryButton = findViewById(R.id.button_try_again);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (showAds) {
            //Every (adInterval + 1)th item is an ad that spans the full row
            if (isTablet)  {
                layoutManager = new GridLayoutManager(getApplicationContext(), 4, LinearLayoutManager.VERTICAL, false);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // With adInterval 8, positions 8, 17 and 26 give (position + 1) % 9 == 0
                        // and take all 4 spans. Every other position takes 1.
                        return ((position + 1) % (adInterval + 1)) == 0 ? 4 : 1;
                    }
                });
            } else {
                layoutManager = new GridLayoutManager(getApplicationContext(), 2, LinearLayoutManager.VERTICAL, false);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Same rule on the 2-column phone grid. Only the full-row span width
                        // differs from the tablet case.
                        return ((position + 1) % (adInterval + 1)) == 0 ? 2 : 1;
                    }
                });
            }
        }else{
            if (isTablet) {
                layoutManager = new GridLayoutManager(getApplicationContext(), 4, LinearLayoutManager.VERTICAL, false);
            }else{
                layoutManager = new GridLayoutManager(getApplicationContext(), 2, LinearLayoutManager.VERTICAL, false);
            }
        }

        // The adapter is built over the wallpapers and slides fields. The loaders and listeners
        // change those lists in place and then call notifyDataSetChanged instead of creating a new
        // adapter.
        adapter = new WallpaperAdapter(wallpapers, slides, this, Boolean.FALSE);
            // Only the status "false" turns animation off. Any other value wraps the adapter in a
            // 1-second alpha animation, and setFirstOnly(false) replays it each time an item is
            // bound, not only the first time.
            if (new AppPreferences(this).getStatus("animation").equals("false")) {
                recyclerView.setAdapter(adapter);
            }else{

                jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter animationAdapter = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
                animationAdapter.setDuration(1000);
                animationAdapter.setInterpolator(new OvershootInterpolator());
                animationAdapter.setFirstOnly(false);
                recyclerView.setAdapter(animationAdapter);
        }


        recyclerView.setLayoutManager(layoutManager);
    }

    //setup your listeners
    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging, so scrolling back up never starts a
                // request.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // Example: first visible item 10 with 8 children on screen and 18 items in
                    // total gives 10 + 8 >= 18, so the next page is requested.
                    if (hasMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        // Clearing the flag before the request stops further scroll events from
                        // firing duplicate loads. It goes back to true after a non-empty page or a
                        // failure, so only an empty page stops paging until refresh or retry.
                        hasMore = false;
                        loadNextPage();
                    }
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh discards all loaded items and restarts from page 0. adCounter is reset
                // too, so ad spacing starts over.
                adCounter = 0;
                page = 0;
                hasMore = true;
                slides.clear();
                wallpapers.clear();

                loadFirstPage();
                // The request in loadFirstPage is asynchronous, so this notification runs first
                // and shows the cleared list immediately.
                adapter.notifyDataSetChanged();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adCounter = 0;
                page = 0;
                hasMore = true;
                slides.clear();
                wallpapers.clear();

                loadFirstPage();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void loadNextPage() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        // Requests the current page. page was already advanced by the last successful load, so
        // this asks for the following one.
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<List<Wallpaper>> wallpapersCall = service.getWallpapersByCategory(page, categoryId);
        wallpapersCall.enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onFailure(Call<List<Wallpaper>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
                hasMore = true;
            }

            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful()) {
                    // A successful but empty page leaves hasMore false, which stops scroll paging
                    // until refresh or retry.
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));

                            //Insert an ad placeholder after every adInterval wallpapers
                            if(showAds) {
                                adCounter++;
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    // A placeholder item with display mode 4 and no other data
                                    // marks an ad slot for the adapter.
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        page++;
                        hasMore = true;
                    }
                } else {
                    hasMore = true;
                }
                // The load-more spinner is hidden on every response, successful or not.
                loadMoreLayout.setVisibility(View.GONE);
            }
        });
    }

    private void loadFirstPage() {
        // Hides the grid, empty image and error panel, and shows the pull-to-refresh spinner,
        // while the first page loads.
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        ApiService service = ApiClient.getClient().create(ApiService.class);
        Call<List<Wallpaper>> wallpapersCall = service.getWallpapersByCategory(page, categoryId);
        wallpapersCall.enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onFailure(Call<List<Wallpaper>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                // Only the first-page loader passes its response to ApiClient.checkResponse.
                // Later pages skip it.
                ApiClient.checkResponse(CategoryActivity.this, response);
                if (response.isSuccessful()) {
                    // An empty first page shows the empty image rather than the error panel.
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));

                            //Insert an ad placeholder after every adInterval wallpapers
                            if(showAds) {
                                adCounter++;
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        page++;
                        loadedOnce = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                    } else {
                        // page is not advanced here, so a later refresh requests page 0 again.
                        recyclerView.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.VISIBLE);
                    }
                    errorLayout.setVisibility(View.GONE);
                } else {
                    // An unsuccessful HTTP response is treated the same as a network failure and
                    // shows the retry panel.
                    recyclerView.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void loadAds() {
        AppPreferences prefs = new AppPreferences(getApplicationContext());
        // Banners load only when the stored subscription status is exactly "FALSE".
        if( prefs.getStatus("SUBSCRIBED").equals("FALSE")) {
            //Check the adsType and load it
            if (App.adProvider == AdProvider.ADMOB) {
                loadAdmobAd();
            }
            if (App.adProvider == AdProvider.FACEBOOK) {
                loadFacebookAd();
            }
        }
    }

    private void loadAdmobAd() {
        new GoogleBannerAd(this, (FrameLayout) findViewById(R.id.relative_layout_ads));
    }

    private void setupBilling() {
        // Binds the Play Store billing service by action and explicit package. billingConnection
        // receives the binder, and onDestroy releases this binding.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, CategoryActivity.BIND_AUTO_CREATE);

        BillingProcessor.isIabServiceAvailable(this);
        // The handler callbacks run once billing is ready, after a purchase, or after purchase
        // history is restored.
        billingProcessor = new BillingProcessor(this, "YOUR_PLAY_LICENSE_KEY", merchantId, new BillingProcessor.IBillingHandler() {
            @Override
            public void onBillingError(int i, Throwable throwable) {
            }

            @Override
            public void onProductPurchased(String productId, com.anjlab.android.iab.v3.TransactionDetails details) {
                // A completed purchase replaces this screen with MainActivity.
                Intent i = new Intent(CategoryActivity.this, MainActivity.class);
                startActivity(i);
                finish();
                finishBillingSetup();
            }

            @Override
            public void onBillingInitialized() {
                billingInitialized = true;
                finishBillingSetup();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Only logs the owned product and subscription ids. Nothing here changes the ad or
                // subscription state.
                for (String sku : billingProcessor.listOwnedProducts()) {
                    Log.d( "iabv3", "Owned Managed Product: " + sku);
                }
                for (String subscription : billingProcessor.listOwnedSubscriptions()) {
                    Log.d( "iabv3", "Owned Subscription: " + subscription);
                }
                finishBillingSetup();
            }
        });
        billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    private void loadFacebookAd() {
        // The Facebook banner's view is detached from the ad object and added to the same
        // container used by the AdMob banner.
        FacebookBannerAd facebookBannerAd = new FacebookBannerAd(this);
        ((FrameLayout)findViewById(R.id.relative_layout_ads)).addView(facebookBannerAd.detachAdView());
    }

    /**
     * Called from three billing callbacks; each call asks the processor to reload owned purchases
     * again.
     */
    private void finishBillingSetup() {
        new AppPreferences(getApplicationContext());
        billingProcessor.loadOwnedPurchasesFromGoogle();
    }

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in setupBilling with the same connection object.
        unbindService(billingConnection);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Mirrors onBackPressed, so the toolbar up arrow and the system back button give
                // the same navigation and transition.
                if(from != null) {
                    startActivity(new Intent(CategoryActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                    finish();
                    return true;
                }
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a "HEADER" setting changed on another screen applies to the
        // toolbar and main layout when the user returns.
        AdSizeUtils.setVisibility(((new AppPreferences(getApplicationContext())).getInt("HEADER")),toolbar,mainLayout);
    }
}
