/*
 * Shows a paged grid of random wallpapers. onCreateView inflates the layout, initViews binds the
 * views, adapter and layout manager, and setupListeners wires scrolling, refresh and retry. Unless
 * a load has already succeeded, loadRandomItems then sets a span lookup, fetches tags and chains
 * into loadItems for the first page; scrolling to the end calls loadMoreItems for later pages.
 * page, adCounter, canLoadMore, feedItems and tags are shared by all these steps, and refresh or
 * retry resets them and restarts the chain. Each span lookup must match where the tags and ad
 * items sit in feedItems, or those rows get the wrong width.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Tag;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pages wallpapers into a grid, with a tags item first and, when ads are on, an ad item after
 * every adInterval wallpapers. feedItems and tags are fields, so they outlive a
 * recreated view and are handed to each new adapter.
 */
public class WallpaperGridFragment extends Fragment {

    /**
     * Filled only while scrolling down and read only by the end-of-list check.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private GridLayoutManager gridLayoutManager;
    private List<Wallpaper> feedItems = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();
    private WallpaperAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView emptyImage;
    private Button tryAgainButton;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout loadMoreLayout;
    private View rootView;
    private LinearLayout errorLayout;
    private boolean canLoadMore = true;
    /**
     * Set to true only after a first non-empty page in loadItems. From then on a recreated view
     * reuses the kept lists and does not fetch again.
     */
    private Boolean dataLoaded = false;
    /**
     * Page index sent with each request. It grows by one after each successful non-empty page and
     * goes back to 0 on refresh or retry.
     */
    private Integer page = 0;
    /**
     * Counts the wallpapers added since the last ad item and carries across pages. With an
     * interval of 8 and 26 new items, ads follow the 8th, 16th and 24th, leaving 2, so the next ad
     * comes after 6 more.
     */
    private Integer adCounter = 0;
    /**
     * Stays 8 unless ads are enabled, in which case it is replaced from a string resource.
     */
    private Integer adInterval = 8;
    private Boolean adsEnabled = false;
    private boolean isTablet = false;
    TextView randomTitle;
    /**
     * Linear scan by id equality over all kept items. A wallpaper already present is skipped, and
     * a skipped one does not advance adCounter.
     */
    private boolean containsItem(Wallpaper w) {
        boolean res = false;
        for (int i = 0; i < feedItems.size(); i++) {
            if (w.getId().equals(feedItems.get(i).getId())) {
                res = true;
            }
        }
        return res;
    }

    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                    // canLoadMore is cleared before the request so further scroll events don't
                    // start a second one. A non-empty page or a failure sets it back, so after an
                    // empty page, paging stops until a refresh or retry.
                    if (canLoadMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        canLoadMore = false;
                        loadMoreItems();
                    }
                }
            }
        });

        // The lists are cleared and the adapter told at once so the grid empties while the
        // enqueued requests run in the background.
        swipeRefresh.setOnRefreshListener(() -> {
            adCounter = 0;
            page = 0;
            canLoadMore = true;
            tags.clear();
            feedItems.clear();
            loadRandomItems();
            adapter.notifyDataSetChanged();
        });

        // Resets and reloads exactly as the swipe refresh does.
        tryAgainButton.setOnClickListener(v -> {
            adCounter = 0;
            page = 0;
            canLoadMore = true;
            tags.clear();
            feedItems.clear();
            loadRandomItems();
            adapter.notifyDataSetChanged();
        });
    }

    private void initViews() {
        // Ads turn on only when settings exist and enable them. parseInt throws if the resource
        // string is not an integer.
        if (App.getSettings() != null && App.getSettings().isAdsEnabled()) {
            adsEnabled = true;
            adInterval = Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }
        AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());
        // Runs after the settings check, so a subscribed user gets no ads whatever the settings
        // say.
        if (prefs.getString("SUBSCRIBED").equals("TRUE")) {
            adsEnabled = false;
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refreshl_random_fragment);
        emptyImage = rootView.findViewById(R.id.image_view_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_random_fragment);
        randomTitle = rootView.findViewById(R.id.tvRandom);
        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        tryAgainButton = rootView.findViewById(R.id.button_try_again);
        // A rebuilt view keeps the span rules set for the kept lists.
        GridLayoutManager previousLayoutManager = gridLayoutManager;
        // Four columns on tablets and two otherwise. These counts match the full-row spans of 4
        // and 2 used in the lookups.
        gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), getResources().getBoolean(R.bool.isTablet) ? 4 : 2, RecyclerView.VERTICAL, false);
        if (previousLayoutManager != null) gridLayoutManager.setSpanSizeLookup(previousLayoutManager.getSpanSizeLookup());

        randomTitle.setVisibility(View.GONE);

        // The adapter gets the same list objects, so items added to feedItems or tags appear after
        // notifyDataSetChanged.
        adapter = new WallpaperAdapter(feedItems, tags, getActivity());

        AppPreferences preferences = new AppPreferences(getActivity());

        // Only the exact string "false" turns animation off. Any other stored value gets the
        // fading wrapper.
        if (preferences.getString("animation").equals("false")) {
            recyclerView.setAdapter(adapter);
        } else {
            jp.wasabeef.recyclerview.adapters.AnimationAdapter adapterAnimated = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
            adapterAnimated.setDuration(1000);
            adapterAnimated.setInterpolator(new OvershootInterpolator());
            // With first-only off, the one-second fade with overshoot plays on every bind, not
            // just the first appearance of each item.
            adapterAnimated.setFirstOnly(false);
            recyclerView.setAdapter(adapterAnimated);
        }
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    private void loadMoreItems() {
        // The footer spinner stays visible until this request succeeds, comes back empty or fails.
        loadMoreLayout.setVisibility(View.VISIBLE);
        Call<List<Wallpaper>> call = ApiClient.getClient().create(ApiService.class).getRandomWallpapers(page, 26);
        call.enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful() && response.body().size() != 0) {
                    ApiClient.checkResponse(getActivity(), response);
                    for (int i = 0; i < response.body().size(); i++) {
                        if (!containsItem(response.body().get(i))) {
                            feedItems.add(response.body().get(i));
                            if (adsEnabled) {
                                // an ad item (view type 4) follows every adInterval wallpapers
                                adCounter++;
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    Wallpaper adItem = new Wallpaper();
                                    adItem.setDisplayMode(4);
                                    feedItems.add(adItem);
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // page moves on after any non-empty page, even one whose items were all
                    // duplicates.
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

    private void loadRandomItems() {
        // Read again on each load so the span widths match the column count chosen in initViews.
        isTablet = getResources().getBoolean(R.bool.isTablet);

        if (adsEnabled) {
            if (isTablet) {
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Ad items with no tags item ahead of them sit at indices 8, 17, 26 for an
                        // interval of 8, which are the positions where (position + 1) % 9 == 0.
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
        } else {
            // Without ads the default spans stand until a header row is added.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
        }
        recyclerView.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);

        // Tags are fetched before the wallpapers so that the tags item takes index 0.
        Call<List<Tag>> call = ApiClient.getClient().create(ApiService.class).getTags();
        call.enqueue(new Callback<List<Tag>>() {
            @Override
            public void onResponse(Call<List<Tag>> call, Response<List<Tag>> response) {
                ApiClient.checkResponse(getActivity(), response);
                if (response.isSuccessful()) {
                    if (response.body().size() != 0) {
                        // the first item and the ad items span the full row
                        if (adsEnabled) {
                            if (isTablet) {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        // The tags item at index 0 shifts every ad down by one.
                                        // With an interval of 8 the full-width rows are 0, 9 and
                                        // 18, where position % 9 == 0.
                                        return (position % (adInterval + 1) == 0 || position == 0) ? 4 : 1;
                                    }
                                });
                            } else {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return (position % (adInterval + 1) == 0 || position == 0) ? 2 : 1;
                                    }
                                });
                            }
                        } else {
                            if (isTablet) {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return (position == 0) ? 4 : 1;
                                    }
                                });
                            } else {
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return (position == 0) ? 2 : 1;
                                    }
                                });
                            }
                            }
                        for (int i = 0; i < response.body().size(); i++) {
                            tags.add(response.body().get(i));
                        }
                        // item of view type 6 shows the tag list
                        Wallpaper tagsItem = new Wallpaper();
                        tagsItem.setDisplayMode(6);
                        // feedItems was emptied before this chain started, so this item lands at
                        // index 0 and the wallpapers follow it in loadItems.
                        feedItems.add(tagsItem);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Wallpapers load whether the tags call succeeds, comes back empty or fails.
                // Without tags, the lookup set before the request stays in force.
                loadItems();
            }

            @Override
            public void onFailure(Call<List<Tag>> call, Throwable t) {
                loadItems();
            }
        });
    }

    private void loadItems() {
        // The grid stays hidden during the first page load and is shown again only when that page
        // is non-empty.
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        Call<List<Wallpaper>> call = ApiClient.getClient().create(ApiService.class).getRandomWallpapers(page, 26);
        call.enqueue(new Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                ApiClient.checkResponse(getActivity(), response);
                if (response.isSuccessful()) {
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            if (!containsItem(response.body().get(i))) {
                                feedItems.add(response.body().get(i));
                                if (adsEnabled) {
                                    adCounter++;
                                    if (adCounter == adInterval) {
                                        adCounter = 0;
                                        Wallpaper adItem = new Wallpaper();
                                        adItem.setDisplayMode(4);
                                        feedItems.add(adItem);
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        page++;
                        dataLoaded = true;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_random, container, false);
        initViews();
        setupListeners();
        // After a view is recreated with data already loaded, the new adapter gets the kept lists
        // and no request is made.
        if (!dataLoaded) {
            // Tags kept from a load whose wallpapers never came are loaded again.
            tags.clear();
            feedItems.clear();
            loadRandomItems();
        }
        return rootView;
    }
}
