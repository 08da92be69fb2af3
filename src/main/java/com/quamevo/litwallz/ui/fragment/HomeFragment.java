/*
 * Shows a scrolling home feed. When its view is first created, one home-data request fills
 * category, slide and wallpaper lists, and the code flattens them into a single list of rows
 * marked by display mode. It then picks a span rule so header rows and ad rows take the full grid
 * width. Scrolling to the end asks for further pages of wallpapers and appends them with the same
 * ad spacing. Pull-to-refresh and the try-again button reset paging and all lists, then repeat the
 * home request. The adapter is built over the same list objects the network callbacks fill, and
 * each change is followed by notifyDataSetChanged.
 */
package com.quamevo.litwallz.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.HomeContent;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class HomeFragment extends Fragment {

    /**
     * Built anew in every initViews call, over the same list objects, so a recreated view shows
     * the rows already loaded.
     */
    private WallpaperAdapter adapter;
    /**
     * The flat row list the grid shows: optional header placeholders first, then wallpapers with
     * ad placeholders mixed in.
     */
    private List<Wallpaper> displayItems;

    private List<Slide> bannerItems;
    private List<Pack> packItems;
    private List<Category> categoryItems;

    /**
     * Counts wallpapers added since the last ad row. fetchWallpapers and loadMore both use it, so
     * the ad spacing runs on across pages. With interval 8, a first page of 20 wallpapers leaves
     * the counter at 4, so the next page gets its first ad after 4 more wallpapers.
     */
    private Integer adCounter = 0;

    /**
     * Used only while App.getInstance() is null; otherwise initViews replaces it with the value
     * from the string resource.
     */
    private Integer adInterval = 8;
    private Boolean adsEnabled = false;
    private GridLayoutManager gridLayoutManager;

    private boolean isTablet = false;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ImageView emptyImageView;
    private RelativeLayout loadMoreLayout;
    private LinearLayout errorLayout;
    private Button tryAgainButton;
    private View rootView;

    /**
     * Page number sent by loadMore. It is raised after the home response, so the first loadMore
     * call asks for page 1.
     */
    private Integer page = 0;
    /**
     * Cleared before each page request and set again when a page comes back non-empty or the
     * request fails. An empty page stops further loading until the user refreshes or presses try
     * again.
     */
    private boolean canLoadMore = true;
    /**
     * Written only by the scroll listener, from the layout manager, just before the end-of-list
     * check.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Set only after a non-empty successful home response. An empty or failed result leaves it
     * false, so the next view creation requests again.
     */
    private Boolean dataLoaded = false;

    {
        // The lists are created once per fragment object, not per view, so their contents outlive
        // onDestroyView and onCreateView.
        displayItems = new ArrayList<>();
        bannerItems = new ArrayList<>();
        packItems = new ArrayList<>();
        categoryItems = new ArrayList<>();
    }

    public HomeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        setupListeners();

        // Skips the request when the fragment object already holds data from an earlier view.
        if (!dataLoaded) {
            fetchWallpapers();
        }

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) return;
        // the first load happens in onCreateView
    }


    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked, so scrolling back up never starts a page
                // request.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        // True once the last adapter position is on screen. For example, 20 items
                        // with the first visible at 14 and 6 children gives 20 >= 20.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            // Cleared before the request starts so the scroll events that keep
                            // arriving during it do not send duplicate page requests.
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
                // The counters are reset along with the lists so ad spacing and paging start over.
                // The adapter is told about the cleared lists before the new request fills them.
                adCounter = 0;
                page = 0;
                canLoadMore = true;
                bannerItems.clear();
                displayItems.clear();
                categoryItems.clear();
                packItems.clear();
                adapter.notifyDataSetChanged();
                fetchWallpapers();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as the refresh handler, used when the error layout is showing.
                adCounter = 0;
                page = 0;
                canLoadMore = true;
                bannerItems.clear();
                displayItems.clear();
                categoryItems.clear();
                packItems.clear();
                adapter.notifyDataSetChanged();
                fetchWallpapers();
            }
        });
    }


    private void initViews() {
        if (App.getInstance() != null) {
            // Ads are on only when the application instance exists. Integer.parseInt throws
            // NumberFormatException if the resource is not a plain integer.
            adsEnabled = true;
            adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }

        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
        // The subscription flag overrides the setting above, so subscribers never get ad rows.
        if (appPreferences.getStatus("SUBSCRIBED").equals("TRUE")) {
            adsEnabled = false;
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_home_fragment);
        emptyImageView = rootView.findViewById(R.id.image_view_empty);
        recyclerView = rootView.findViewById(R.id.recycle_view_home_fragment);
        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        tryAgainButton = rootView.findViewById(R.id.button_try_again);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        // A rebuilt view keeps the span rules set for the kept lists.
        GridLayoutManager previousLayoutManager = gridLayoutManager;
        // Four columns on tablets and two otherwise. Every full-width span below uses this same
        // count.
        gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), isTablet ? 4 : 2, RecyclerView.VERTICAL, false);
        if (previousLayoutManager != null) gridLayoutManager.setSpanSizeLookup(previousLayoutManager.getSpanSizeLookup());
        adapter = new WallpaperAdapter(displayItems, bannerItems, categoryItems, packItems, getActivity());

        // Any value but "false", including a missing one, wraps the adapter in the alpha-in
        // animation.
        if (new AppPreferences(getActivity()).getStatus("animation").equals("false")) {
            recyclerView.setAdapter(adapter);
        } else {
            jp.wasabeef.recyclerview.adapters.AnimationAdapter alphaAdapter = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
            alphaAdapter.setDuration(1000);
            alphaAdapter.setInterpolator(new OvershootInterpolator());
            alphaAdapter.setFirstOnly(false);
            recyclerView.setAdapter(alphaAdapter);
        }

        // On the first view the manager has the default lookup, one span per item, until the home
        // response sets a rule.
        recyclerView.setLayoutManager(gridLayoutManager);
    }


    private void fetchWallpapers() {
        // Shows the list and hides both the empty and error views before the request, so a retry
        // starts from a clean screen.
        recyclerView.setVisibility(View.VISIBLE);
        emptyImageView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getHomeData().enqueue(new retrofit2.Callback<HomeContent>() {
            @Override
            public void onResponse(retrofit2.Call<HomeContent> call, Response<HomeContent> response) {
                if (response.isSuccessful()) {
                    // All four lists must be empty to show the empty image. In that case neither
                    // page nor dataLoaded changes.
                    if (response.body().getCategories().size() == 0
                            && response.body().getSlides().size() == 0
                            && response.body().getWallpapers().size() == 0
                            && response.body().getPacks().size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyImageView.setVisibility(View.VISIBLE);
                    } else {

                        // The category data goes into its own list and is shown through one
                        // placeholder row with display mode 5. Being added first, it sits at
                        // position 0.
                        if (response.body().getCategories().size() != 0) {
                            categoryItems.addAll(response.body().getCategories());
                            Wallpaper wallpaper = new Wallpaper();
                            wallpaper.setDisplayMode(5);
                            displayItems.add(wallpaper);
                        }

                        if (response.body().getSlides().size() != 0) {
                            // Only the first 15 slides are kept. They are shown through a single
                            // placeholder row with display mode 2, placed after the category row
                            // if there is one.
                            for (int i = 0; i < response.body().getSlides().size(); i++) {
                                if (i < 15) {
                                    bannerItems.add(response.body().getSlides().get(i));
                                }
                            }
                            Wallpaper wallpaper = new Wallpaper();
                            wallpaper.setDisplayMode(2);
                            displayItems.add(wallpaper);
                        }


                        // No header rows: with interval 8, every ninth position (8, 17, 26) is
                        // full width, which matches where an ad row lands after each run of 8
                        // wallpapers.
                        if (categoryItems.size() == 0 && bannerItems.size() == 0
                                && bannerItems.size() == 0) {
                            // if both array is empty
                            if (isTablet) {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return (position + 1) % (adInterval + 1) == 0 ? 4 : 1;
                                    }
                                });
                            } else {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return (position + 1) % (adInterval + 1) == 0 ? 2 : 1;
                                    }
                                });
                            }

                        }
                        // Exactly one of the three lists is filled, so there is one header row at
                        // position 0. With ads, positions 9, 18 and so on are full width: header
                        // at 0, wallpapers at 1 to 8, ad at 9.
                        if (categoryItems.size() == 0 && bannerItems.size() == 0
                                && packItems.size() != 0 ||
                                categoryItems.size() == 0 && bannerItems.size() != 0
                                        && packItems.size() == 0 ||
                                categoryItems.size() != 0 && bannerItems.size() == 0
                                        && packItems.size() == 0) {
                            // if only one array have data.
                            if (adsEnabled) {
                                // ads will show
                                if (isTablet) {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position % (adInterval + 1) == 0 || position == 0 ? 4 : 1);
                                        }
                                    });
                                } else {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position % (adInterval + 1) == 0 || position == 0 ? 2 : 1);
                                        }
                                    });
                                }

                            } else {
                                // ads will not show
                                if (isTablet) {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position == 0 ? 4 : 1);
                                        }
                                    });
                                } else {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position == 0 ? 2 : 1);
                                        }
                                    });
                                }

                            }
                        }
                        // Exactly two lists are filled, so positions 0 and 1 are full-width
                        // headers. With ads the count is shifted by one: wallpapers at 2 to 9 and
                        // an ad at 10, since (10 - 1) % 9 == 0.
                        if (categoryItems.size() == 0 && bannerItems.size() != 0
                                && packItems.size() != 0 ||
                                categoryItems.size() != 0 && bannerItems.size() == 0
                                        && packItems.size() != 0 ||
                                categoryItems.size() != 0 && bannerItems.size() != 0
                                        && packItems.size() == 0) {
                            //if only two arrays have data
                            if (adsEnabled) {
                                // ads will show
                                if (isTablet) {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return ((position - 1) % (adInterval + 1) == 0 || position == 0
                                                    || position == 1 ? 4 : 1);
                                        }
                                    });
                                } else {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return ((position - 1) % (adInterval + 1) == 0 || position == 0
                                                    || position == 1 ? 2 : 1);
                                        }
                                    });
                                }
                            } else {
                                // ads will not show
                                if (isTablet) {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position == 0
                                                    || position == 1 ? 4 : 1);
                                        }
                                    });
                                } else {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position == 0
                                                    || position == 1 ? 2 : 1);
                                        }
                                    });
                                }
                            }

                        }
                        // All three lists are filled, giving three headers at 0 to 2. The explicit
                        // checks for 0 and 1 are needed because Java's % keeps the sign, so (0 -
                        // 2) % 9 is -2, not 0. The first ad falls at 11.
                        if (!bannerItems.isEmpty() && !categoryItems.isEmpty() &&
                                !packItems.isEmpty()) {
                            // If all array have data

                            if (adsEnabled) {
                                // ads will show
                                if (isTablet) {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return ((position - 2) % (adInterval + 1) == 0 || position == 0 || position == 1
                                                    || position == 2 ? 4 : 1);
                                        }
                                    });
                                } else {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return ((position - 2) % (adInterval + 1) == 0 || position == 0 || position == 1
                                                    || position == 2 ? 2 : 1);
                                        }
                                    });
                                }
                            } else {
                                // ads will not show
                                if (isTablet) {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position == 0
                                                    || position == 1 || position == 2 ? 4 : 1);
                                        }
                                    });
                                } else {
                                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                        @Override
                                        public int getSpanSize(int position) {
                                            return (position == 0
                                                    || position == 1 || position == 2 ? 2 : 1);
                                        }
                                    });
                                }
                            }

                        }

                        // Each wallpaper is marked display mode 1. When ads are on, an ad
                        // placeholder with display mode 4 follows every adInterval-th wallpaper.
                        // Its position is what the span rule above makes full width.
                        if (response.body().getWallpapers().size() != 0) {

                            for (int i = 0; i < response.body().getWallpapers().size(); i++) {
                                Wallpaper wallpaper = response.body().getWallpapers().get(i);
                                wallpaper.setDisplayMode(1);
                                displayItems.add(wallpaper);
                                if (adsEnabled) {
                                    adCounter++;
                                    if (adCounter == adInterval) {
                                        adCounter = 0;
                                        Wallpaper adWallpaper = new Wallpaper();
                                        adWallpaper.setDisplayMode(4);
                                        displayItems.add(adWallpaper);
                                    }
                                }
                            }
                        }
                        // Moved past the home data so the next loadMore asks for the following
                        // page.
                        page++;
                        dataLoaded = true;
                        adapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyImageView.setVisibility(View.GONE);
                    }

                    // Runs for every successful response, empty or not, which clears any error
                    // left from an earlier attempt.
                    errorLayout.setVisibility(View.GONE);

                } else {
                    // An unsuccessful HTTP status is handled like a network failure: only the
                    // error layout with its try-again button stays visible.
                    recyclerView.setVisibility(View.GONE);
                    emptyImageView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(retrofit2.Call<HomeContent> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImageView.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // The spinner is stopped on both paths, so a failed request never leaves it
                // turning.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadMore() {
        // Shows the footer progress layout until one of the callbacks below hides it.
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.getWallpapers("created", page)
                .enqueue(new retrofit2.Callback<List<Wallpaper>>() {

                    @Override
                    public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {

                        if (response.isSuccessful()) {
                            ApiClient.checkResponse(getActivity(), response);
                            // An empty page leaves canLoadMore false, which ends paging until a
                            // reset. These rows are appended without setting a display mode,
                            // unlike the home response.
                            if (response.body().size() != 0) {

                                for (int i = 0; i < response.body().size(); i++) {
                                    displayItems.add(response.body().get(i));
                                    // Continues the shared ad counter, so ads keep the same
                                    // spacing across the page boundary that the span rule expects.
                                    if (adsEnabled) {
                                        adCounter++;
                                        if (adCounter == adInterval) {
                                            adCounter = 0;
                                            Wallpaper wallpaper = new Wallpaper();
                                            wallpaper.setDisplayMode(4);
                                            displayItems.add(wallpaper);
                                        }
                                    }
                                }

                                adapter.notifyDataSetChanged();
                                // page only moves on after a non-empty page, so a failed request
                                // asks for the same page again.
                                page++;
                                canLoadMore = true;

                            }
                        } else {
                            // Re-enables loading after an error status, so the next downward
                            // scroll at the end retries the same page.
                            canLoadMore = true;
                        }
                        loadMoreLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<List<Wallpaper>> call, Throwable t) {
                        loadMoreLayout.setVisibility(View.GONE);
                        // A network failure also re-enables loading and keeps page unchanged, so
                        // the next scroll to the end repeats this request.
                        canLoadMore = true;
                    }

                });
    }

}
