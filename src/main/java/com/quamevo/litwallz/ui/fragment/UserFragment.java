/*
 * Shows one user's wallpapers in a paged grid. The user id comes from the fragment arguments and
 * is compared with the logged-in id stored in preferences to choose the own-wallpapers or
 * user-wallpapers endpoint. reload() fetches the first page into wallpapers and then shows the
 * list, the empty image or the error panel. After that, a downward scroll near the end appends
 * further pages through loadMoreSelf() or loadMore(). These calls share page, itemCounter and
 * canLoadMore, which the swipe and retry handlers reset before reloading. When ads are enabled, a
 * placeholder item follows every adInterval wallpapers, and the grid's span lookup widens those
 * positions to a full row.
 */
package com.quamevo.litwallz.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class UserFragment extends Fragment {

    private View rootView;
    /**
     * Shared by reference with WallpaperAdapter. It mixes server wallpapers with display-mode 4
     * placeholders, so adapter positions are not server indexes.
     */
    private List<Wallpaper> wallpapers = new ArrayList<>();
    private WallpaperAdapter adapter;
    private LinearLayout errorLayout;
    private Button tryAgainButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView emptyImage;
    private RecyclerView recyclerView;
    private RelativeLayout loadMoreLayout;
    private GridLayoutManager layoutManager;
    /**
     * visibleCount, totalCount and firstVisible are recomputed on each downward scroll event and
     * used only for the end-of-list check.
     */
    private int visibleCount;
    private int totalCount;
    private int firstVisible;
    private List<Slide> slides = new ArrayList<>();
    /**
     * Counts wallpapers since the last placeholder, carrying across pages so the placeholder
     * stride holds when a page ends mid-block. Refresh resets it to 0 so the stride again lines up
     * with the span lookup.
     */
    private Integer itemCounter = 0;
    /**
     * With 8, placeholders land at indexes 8, 17, 26 and so on, which are exactly the positions
     * where (position + 1) % 9 == 0 in the span lookup.
     */
    private Integer adInterval = 8;
    private Boolean adsEnabled = false;
    /**
     * Zero-based page sent with the next request. It is incremented only after a non-empty
     * successful page, so a failed or empty page is asked for again.
     */
    private Integer page = 0;
    /**
     * Blocks overlapping page requests. It is cleared before a load-more request starts and set
     * true again when a non-empty page arrives or the request fails.
     */
    private boolean canLoadMore = true;
    /**
     * Read from the "user" argument in onCreateView; Bundle.getInt returns 0 when the key is
     * absent.
     */
    private Integer userId;
    /**
     * Stays -1 when no login is stored. Comparisons with userId unbox the Integer and compare
     * values.
     */
    private int loggedInUserId = -1;

    private void setListeners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Resetting page, counter and canLoadMore before reload makes the first request
                // fetch page 0 and restarts the placeholder spacing; clearing the lists drops old
                // items before the new first page arrives.
                itemCounter = 0;
                page = 0;
                canLoadMore = true;
                slides.clear();
                wallpapers.clear();
                reload();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same reset as the swipe handler, so a retry from the error panel starts over
                // from page 0.
                itemCounter = 0;
                page = 0;
                canLoadMore = true;
                slides.clear();
                wallpapers.clear();
                reload();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked, so upward scrolls and zero-delta events never
                // trigger paging.
                if (dy > 0) {
                    visibleCount = layoutManager.getChildCount();
                    totalCount = layoutManager.getItemCount();
                    firstVisible = layoutManager.findFirstVisibleItemPosition();
                    if (canLoadMore) {
                        // Fires once the last item is on screen. With 20 items, first visible
                        // index 14 and 6 children, 14 + 6 = 20 reaches the total. canLoadMore is
                        // cleared first so further scroll events during the request are ignored.
                        if ((visibleCount + firstVisible) >= totalCount) {
                            canLoadMore = false;
                            if (userId == loggedInUserId){
                                loadMoreSelf();
                            }else {
                                loadMore();
                            }
                        }
                    }
                }
            }
        });
    }

    private void initViews(View rootView) {
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        tryAgainButton = rootView.findViewById(R.id.button_try_again);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_user_fragment);
        emptyImage = rootView.findViewById(R.id.image_view_empty);
        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        recyclerView = rootView.findViewById(R.id.recycler_view_user_fragment);

        // A resource boolean chooses 4 columns on tablets and 2 otherwise.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (adsEnabled) {
            // Every (adInterval + 1)th position is an ad item spanning the full row
            if (isTablet) {
                layoutManager = new WrapContentGridLayoutManager(getActivity().getApplicationContext(), 4, GridLayoutManager.VERTICAL, false);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // With adInterval 8, position 8 gives 9 % 9 == 0 and spans all 4 columns,
                        // while positions 0 to 7 take one column each.
                        if ((position + 1) % (adInterval + 1) == 0) {
                            return 4;
                        } else {
                            return 1;
                        }
                    }
                });
            } else {
                layoutManager = new WrapContentGridLayoutManager(getActivity().getApplicationContext(), 2, GridLayoutManager.VERTICAL, false);
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if ((position + 1) % (adInterval + 1) == 0) {
                            return 2;
                        } else {
                            return 1;
                        }
                    }
                });
            }
        } else {
            if (isTablet) {
                layoutManager = new WrapContentGridLayoutManager(getActivity().getApplicationContext(), 4, GridLayoutManager.VERTICAL, false);
            } else {
                layoutManager = new WrapContentGridLayoutManager(getActivity().getApplicationContext(), 2, GridLayoutManager.VERTICAL, false);
            }
        }
        adapter = new WallpaperAdapter(wallpapers, slides, getActivity(), false);
        // Tells RecyclerView that adapter changes do not alter its own size, so updates skip
        // re-measuring the view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    public class WrapContentGridLayoutManager extends GridLayoutManager {

        public WrapContentGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        /**
         * Returning false turns off predictive item animations, so layout runs without the extra
         * pre-layout pass they need.
         */
        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Swallow index errors raised while the data set changes during layout
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                // Logs under the tag "TAG" and returns without rethrowing.
                Log.e("TAG", "meet a IOOBE in RecyclerView");
            }
        }
    }

    /**
     * Appends the next page for another user's profile. An empty page hides the progress row but
     * leaves canLoadMore false, so scrolling sends no more requests until a refresh.
     */
    private void loadMore() {
        // The progress row stays visible for the whole request and is hidden again in every
        // callback outcome.
        loadMoreLayout.setVisibility(View.VISIBLE);

        ApiService api = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> wallpapersCall;
        // Chooses the endpoint by the same id comparison that reload() uses.
        if (userId == loggedInUserId){
            wallpapersCall = api.ownWallpapers(page, userId);
        }else {
            wallpapersCall = api.userWallpapers(page, userId);
        }
        wallpapersCall.enqueue(new retrofit2.Callback<List<Wallpaper>>() {
            @Override
            public void onFailure(retrofit2.Call<List<Wallpaper>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
                canLoadMore = true;
            }

            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful()) {
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));
                            if (adsEnabled) {
                                // Insert an ad placeholder after every adInterval items
                                itemCounter++;
                                // Example: with the counter at 6 when a 5-item page arrives, it
                                // reaches 8 on the second item, a placeholder follows that item,
                                // and counting restarts at 0 for the remaining three.
                                if (itemCounter == adInterval) {
                                    itemCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The page number advances only here, so an empty page leaves it
                        // unchanged.
                        page++;
                        canLoadMore = true;
                    }
                } else {
                    // A non-2xx response re-enables paging without advancing page, so the next
                    // scroll retries the same page.
                    canLoadMore = true;
                }
                loadMoreLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * First-page load for the viewer's own profile. While waiting it hides all three views and
     * shows the spinner. It requests page as it stands, which is 0 on the first load and after
     * either reset handler.
     */
    private void reloadPage() {
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        ApiService api = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> wallpapersCall;
        if (userId == loggedInUserId){
            wallpapersCall = api.ownWallpapers(page, userId);
        }else {
            wallpapersCall = api.userWallpapers(page, userId);
        }
        wallpapersCall.enqueue(new retrofit2.Callback<List<Wallpaper>>() {

            @Override
            public void onFailure(retrofit2.Call<List<Wallpaper>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                ApiClient.checkResponse(getActivity(), response);
                if (response.isSuccessful()) {
                    // Clearing inside the success branch means a failed request leaves the old
                    // contents in place, though the list is hidden behind the error panel.
                    wallpapers.clear();
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));
                            if (adsEnabled) {
                                itemCounter++;
                                if (itemCounter == adInterval) {
                                    itemCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Page becomes 1 after the first page, so the first load-more asks for the
                        // second page.
                        page++;
                        loaded = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                    } else {
                        // An empty first page shows the empty image and leaves page at 0 and
                        // canLoadMore true.
                        recyclerView.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.VISIBLE);
                    }
                    errorLayout.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Same append logic as loadMore, but always against the own-wallpapers endpoint; the scroll
     * listener calls it when userId equals loggedInUserId.
     */
    private void loadMoreSelf() {
        loadMoreLayout.setVisibility(View.VISIBLE);

        ApiService api = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> wallpapersCall;
        wallpapersCall = api.ownWallpapers(page, userId);
        wallpapersCall.enqueue(new retrofit2.Callback<List<Wallpaper>>() {
            @Override
            public void onFailure(retrofit2.Call<List<Wallpaper>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
                canLoadMore = true;
            }

            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful()) {
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));
                            if (adsEnabled) {
                                itemCounter++;
                                if (itemCounter == adInterval) {
                                    itemCounter = 0;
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
                loadMoreLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same as reloadPage, but against the user-wallpapers endpoint for another user's profile.
     */
    private void reloadPageOther() {
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        ApiService api = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> wallpapersCall;
        wallpapersCall = api.userWallpapers(page, userId);
        wallpapersCall.enqueue(new retrofit2.Callback<List<Wallpaper>>() {

            @Override
            public void onFailure(retrofit2.Call<List<Wallpaper>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                ApiClient.checkResponse(getActivity(), response);
                if (response.isSuccessful()) {
                    wallpapers.clear();
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            wallpapers.add(response.body().get(i));
                            if (adsEnabled) {
                                itemCounter++;
                                if (itemCounter == adInterval) {
                                    itemCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        page++;
                        loaded = true;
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
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Single entry point for first-page loads, used by onCreateView and both reset handlers.
     */
    private void reload() {
        if (userId == loggedInUserId) {
            reloadPage();
        } else {
            reloadPageOther();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set true after a non-empty first page in either reload method.
     */
    private Boolean loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before reload(), which reads userId to choose an endpoint; this call throws if
        // getArguments() returns null.
        userId = getArguments().getInt("user");

        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
        // ID_USER is parsed only when LOGGED equals "TRUE"; a non-numeric value makes parseInt
        // throw NumberFormatException.
        if (appPreferences.getStatus("LOGGED").equals("TRUE")) {
            loggedInUserId = Integer.parseInt(appPreferences.getStatus("ID_USER"));
        }

        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        initViews(rootView);
        setListeners();
        // Starts the first-page load each time the view is created, with no check of loaded.
        reload();
        return rootView;
    }
}
