/*
 * Shows a paged feed of wallpapers from the users the logged-in user follows, with an optional
 * header row of those users and optional ad rows in a grid. loadFollowedUsers starts every full
 * load: it sets the grid's span rules, fetches the followed users, adds a header item when there
 * are any, and then always calls loadFeed for the first page. Scrolling to the end calls
 * loadMoreWallpapers for later pages. The wallpapers list, followedUsers, page, adCounter and
 * canLoadMore are shared by all three loaders, and refresh, try again and a first view creation
 * reset them before loading again. Users who are not logged in see a login prompt instead of the
 * feed.
 */
package com.quamevo.litwallz.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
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

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Collection;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.LoginActivity;
import com.quamevo.litwallz.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class FollowFragment extends Fragment {
    private GridLayoutManager gridLayoutManager;
    private WallpaperAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;
    private Boolean dataLoaded = false;
    /**
     * Index of the next feed page to request; it rises only after a non-empty successful page, so
     * a failed request asks for the same page again.
     */
    private Integer page = 0;
    private ImageView emptyImageView;
    private RelativeLayout loadMoreLayout,followLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Filled on each downward scroll from the layout manager to decide whether the list end is on
     * screen.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Guards against overlapping page requests.
     */
    private boolean canLoadMore = true;
    private LinearLayout errorLayout,followMeLayout;
    private Button tryAgainButton,loginButton;
    private List<Wallpaper> wallpapers = new ArrayList<>();
    private List<Slide> slides = new ArrayList<>();
    private List<Collection> followedUsers = new ArrayList<>();
    /**
     * adCounter counts wallpapers since the last ad and carries over between pages; adInterval is
     * the number of wallpapers between ads, 8 unless the ads resource overrides it. userId stays
     * null unless the stored login status is "TRUE".
     */
    private Integer userId,adCounter = 0,adInterval = 8;
    /**
     * True only when Facebook ads are on and the SUBSCRIBED preference is not "TRUE"; the span
     * rules and ad insertion both depend on it.
     */
    private Boolean adsEnabled = false;
    private boolean isTablet;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        setupViews();
        setupListeners();

        // dataLoaded becomes true only after a non-empty first feed page. After that, a recreated
        // view keeps the lists this instance already holds instead of fetching again.
        if (!dataLoaded) {
            // Same reset as refresh and try again, so a first load starts from page 0 with an
            // empty list and a zeroed ad count.
            page = 0;
            adCounter = 0;
            canLoadMore = true;
            wallpapers.clear();
            followedUsers.clear();
            loadFollowedUsers();
        }
        return rootView;
    }
    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                    // The end counts as reached when the last item is on screen; for example,
                    // first visible 10 plus 6 visible equals a total of 16, which triggers a load.
                    if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        // The flag is cleared before the request so later scroll events don't send
                        // the same page twice. A non-empty page or a failure sets it back, so an
                        // empty page stops paging until the next full reload.
                        canLoadMore = false;
                        loadMoreWallpapers();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                wallpapers.clear();
                followedUsers.clear();
                // Notifying right after clearing lets the grid drop the old rows before the new
                // requests return.
                adapter.notifyDataSetChanged();
                loadFollowedUsers();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page = 0;
                adCounter = 0;
                canLoadMore = true;
                wallpapers.clear();
                followedUsers.clear();
                adapter.notifyDataSetChanged();
                loadFollowedUsers();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).markLoginRequested();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupViews() {
        if (App.getInstance() != null){
            // The ad interval is read from resources only when Facebook ads are on; the
            // subscription check below can still turn ads off while keeping that interval.
            if (App.getInstance().isFacebookAdsEnabled()) {
                adsEnabled = true;
                adInterval = Integer.parseInt(this.getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
            }
        }

        AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());

        if (prefs.getStatus("SUBSCRIBED").equals("TRUE")) {
            adsEnabled = false;
        }

        followMeLayout = rootView.findViewById(R.id.linear_layout_follow_fragment_me);
        followLayout = rootView.findViewById(R.id.relative_layout_follow_fragment);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_follow_fragment);
        emptyImageView = rootView.findViewById(R.id.image_view_empty);
        recyclerView = rootView.findViewById(R.id.recycle_view_follow_fragment);
        loadMoreLayout = rootView.findViewById(R.id.relative_layout_load_more);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        tryAgainButton = rootView.findViewById(R.id.button_try_again);
        loginButton = rootView.findViewById(R.id.button_login_nav_follow_fragment);
        // A rebuilt view keeps the span rules set for the kept lists.
        GridLayoutManager previousLayoutManager = gridLayoutManager;
        gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), getResources().getBoolean(R.bool.isTablet) ? 4 : 2, RecyclerView.VERTICAL, false);
        if (previousLayoutManager != null) gridLayoutManager.setSpanSizeLookup(previousLayoutManager.getSpanSizeLookup());
        // Kept in a field because loadFollowedUsers and its callback choose between 4- and
        // 2-column full-width spans with it.
        isTablet = getResources().getBoolean(R.bool.isTablet);

        adapter = new WallpaperAdapter(wallpapers,slides, getActivity(), false,followedUsers);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(gridLayoutManager);

        AppPreferences preferences = new AppPreferences(getActivity().getApplicationContext());
        String logged = preferences.getStatus("LOGGED");
        // The login status chooses between the feed layout and the follow prompt; only the
        // logged-in branch sets userId.
        if (logged.equals("TRUE")) {
            userId = Integer.parseInt(preferences.getStatus("ID_USER"));
            followMeLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.VISIBLE);
        } else{
            followMeLayout.setVisibility(View.VISIBLE);
            followLayout.setVisibility(View.GONE);
        }
    }

    private void loadMoreWallpapers() {
        // The footer spinner stays visible until the callback ends, on every outcome.
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiClient.getClient().create(ApiService.class).getWallpapersByFollowing(page, userId).enqueue(new retrofit2.Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(
                    retrofit2.Call<List<Wallpaper>> call,
                    retrofit2.Response<List<Wallpaper>> response) {

                if (response.isSuccessful()) {
                    if (response.body().size() != 0) {
                        // The same ad insertion as loadFeed; because adCounter is not reset
                        // between pages, a page of 5 with an interval of 8 leaves the counter at
                        // 5, and the ad lands after the 3rd wallpaper of the next page.
                        for (int i = 0;i < response.body().size(); i++){
                            wallpapers.add(response.body().get(i));

                            if (adsEnabled) {
                                adCounter++;

                                // insert an ad item after every adInterval wallpapers
                                if (adCounter == adInterval) {
                                    adCounter = 0;
                                    Wallpaper wallpaper = new Wallpaper();
                                    // Display mode 4 marks the ad item; the span rules give it a
                                    // full row.
                                    wallpaper.setDisplayMode(4);
                                    wallpapers.add(wallpaper);
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                        // The page advances only after its items are added, so the next scroll
                        // asks for the following page.
                        page++;
                        canLoadMore = true;

                    }
                } else {
                    // An unsuccessful response allows another try for the same page on the next
                    // scroll.
                    canLoadMore = true;
                }

                loadMoreLayout.setVisibility(View.GONE);

            }
            @Override
            public void onFailure(retrofit2.Call<List<Wallpaper>> call, Throwable t) {
                loadMoreLayout.setVisibility(View.GONE);
                canLoadMore = true;

            }
        });
    }

    /**
     * Loads the first feed page into the list after any header. A successful but empty page shows
     * the empty image.
     */
    private void loadFeed() {
            // All three content views are hidden while the first page loads, and only the swipe
            // spinner shows progress.
            recyclerView.setVisibility(View.GONE);
            emptyImageView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
            // page is 0 here after a reset, and it becomes 1 on a non-empty result.
            ApiClient.getClient().create(ApiService.class).getWallpapersByFollowing(page, userId).enqueue(new retrofit2.Callback<List<Wallpaper>>() {
                @Override
                public void onResponse(retrofit2.Call<List<Wallpaper>> call, retrofit2.Response<List<Wallpaper>> response)  {
                    ApiClient.checkResponse(getActivity(), response);
                    if (response.isSuccessful()) {
                        // Items are appended after any header already in the list, so the header
                        // stays at position 0.
                        if (response.body().size() != 0){
                                for (int i = 0; i < response.body().size(); i++){
                                    wallpapers.add(response.body().get(i));

                                    if (adsEnabled) {
                                        adCounter++;

                                        // insert an ad item after every adInterval wallpapers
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
                            // This is the only place dataLoaded is set, and only on a non-empty
                            // first page.
                            dataLoaded = true;
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyImageView.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);

                        } else {
                            // The grid stays hidden here, and dataLoaded stays false, so
                            // recreating the view loads everything again.
                            emptyImageView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        recyclerView.setVisibility(View.GONE);
                        emptyImageView.setVisibility(View.GONE);
                        // An unsuccessful response and a network failure both show the error
                        // layout with the try-again button.
                        errorLayout.setVisibility(View.VISIBLE);
                    }

                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(retrofit2.Call<List<Wallpaper>> call, Throwable t) {
                    recyclerView.setVisibility(View.GONE);
                    emptyImageView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                }

            });

    }

    /**
     * Starts every full load and must run after setupViews, which creates the grid manager and
     * adapter it uses. The span rules set first assume no header; the callback replaces them with
     * header-aware rules only when followed users arrive.
     */
    public void loadFollowedUsers() {
        isTablet = getResources().getBoolean(R.bool.isTablet);
        // Without a header, the ad sits at index adInterval, so every (adInterval+1)th item spans
        // the full row.
        if(adsEnabled)
        {
            if(isTablet){
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        // With an interval of 8, positions 8, 17 and 26 span the full row, which
                        // are the ad items placed after each run of 8 wallpapers.
                        if ((position + 1) % (adInterval + 1) == 0) {
                            return 4;
                        }
                        return 1;
                    }
                });
            }else {
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if ((position + 1) % (adInterval + 1) == 0) {
                            return 2;
                        }
                        return 1;
                    }
                });
            }
        } else {
            // Without ads the default spans stand until a header row is added.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
        }

        // Both callbacks go on to loadFeed, so the feed loads even when the followed-user request
        // fails or returns nothing.
        ApiClient.getClient().create(ApiService.class).getFollowedUsers(userId).enqueue(new retrofit2.Callback<List<Collection>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Collection>> call, retrofit2.Response<List<Collection>> response) {

                // The header and its span rules are added only when at least one followed user
                // comes back; otherwise the rules set above stay.
                if (response.isSuccessful() && response.body().size() > 0){
                    GridLayoutManager.SpanSizeLookup spanSizeLookup;
                    if(adsEnabled)
                    {
                        if(isTablet){
                            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {

                                    // The header at position 0 shifts every ad by one: with an
                                    // interval of 8, the header is 0, wallpapers fill 1 to 8 and
                                    // the ad is 9, then 18, all multiples of 9.
                                    if (position % (adInterval + 1) == 0 || position == 0) {
                                        return 4;
                                    }
                                    return 1;
                                }
                            };
                        }else {
                            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {

                                    if (position % (adInterval + 1) == 0 || position == 0) {
                                        return 2;
                                    }
                                    return 1;
                                }
                            };
                        }

                    }else {

                        if(isTablet){
                            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {

                                    // Without ads only the header row spans the full width.
                                    if (position == 0) {
                                        return 4;
                                    }
                                    return 1;
                                }
                            };
                        }else {
                            spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                                @Override
                                public int getSpanSize(int position) {

                                    if (position == 0) {
                                        return 2;
                                    }
                                    return 1;
                                }
                            };
                        }
                    }
                    // The rules are swapped before the header is added, so the header gets a full
                    // row from the first layout pass.
                    gridLayoutManager.setSpanSizeLookup(spanSizeLookup);


                    // header item showing the followed users
                    Wallpaper wallpaper = new Wallpaper();
                    // Display mode 3 marks the header row; the adapter draws it from
                    // followedUsers.
                    wallpaper.setDisplayMode(3);
                    wallpapers.add(wallpaper);

                    // Filled after the header item is added; both are shown by one notify.
                    for (int i = 0;i < response.body().size(); i++){
                        followedUsers.add(response.body().get(i));
                    }

                    adapter.notifyDataSetChanged();
                }

                // The feed request starts only after the header is in the list, so the feed's
                // wallpapers follow it.
                loadFeed();
            }

            @Override
            public void onFailure(retrofit2.Call<List<Collection>> call, Throwable t) {
                loadFeed();
            }
        });
    }
}
