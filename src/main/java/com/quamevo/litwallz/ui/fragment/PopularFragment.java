/*
 * Shows wallpapers fetched with the "views" ordering in a paged grid, headed by a full-width tag
 * row and, when ads are on, with an ad placeholder after every adInterval wallpapers. onCreateView
 * runs initViews and setListeners, then, unless a first page already arrived, loadWallpapers,
 * which fetches tags and then calls loadByViews for the first page. Scrolling to the end calls
 * loadMoreItems for later pages, and swipe-refresh or the retry button reset the shared state and
 * start the chain again. The items and tags lists, currentPage, adCounter and canLoadMore are
 * shared by all these callbacks, and every span rule assumes the item layout they build.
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
import androidx.recyclerview.widget.LinearLayoutManager;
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

import retrofit2.Response;

public class PopularFragment extends Fragment {
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout loadMoreLayout;
    private LinearLayout errorLayout;
    private ImageView emptyImageView;
    private Button tryAgainButton;
    private GridLayoutManager gridLayoutManager;
    private WallpaperAdapter adapter;
    /**
     * Filled from the layout manager on each downward scroll and read only by the end-of-list
     * check.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Index of the next wallpaper page to request. It starts at 0, goes up by one after each
     * non-empty page, and refresh and retry set it back to 0.
     */
    private Integer currentPage = 0;
    /**
     * Set once a first page arrives with wallpapers. onCreateView then skips the initial load, so
     * a rebuilt view shows the lists the fragment already holds.
     */
    private Boolean dataLoaded = false;
    /**
     * Cleared before each load-more request so that repeated scroll events cannot start a second
     * one. It is set back when a non-empty page arrives or the request fails.
     */
    private boolean canLoadMore = true;
    /**
     * Wallpapers in display order, mixed with placeholder Wallpaper objects: display mode 6 for
     * the tag header and display mode 4 for ads. The span rules index into this list, so the order
     * of inserts must match them.
     */
    private List<Wallpaper> items = new ArrayList<>();
    /**
     * Tags for the header row. loadWallpapers only appends to this list, so its callers clear it
     * first.
     */
    private List<Tag> tags = new ArrayList<>();

    /**
     * Counts wallpapers added since the last ad placeholder. It is not reset between the first
     * page and load-more pages, so ad spacing carries on across page boundaries.
     */
    private Integer adCounter=0;
    /**
     * Number of wallpapers between ads: 8 unless initViews reads the resource value. The span
     * rules use adInterval + 1 as the period of one run of wallpapers plus its ad.
     */
    private Integer adInterval = 8;
    private boolean isTablet = false;
    private Boolean adsEnabled= false;

    public PopularFragment() {
        // Required empty public constructor
    }

    /**
     * Wires the scroll, refresh and retry listeners. initViews must run first, because each
     * listener uses recyclerView, gridLayoutManager or adapter.
     */
    private void setListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) /* check for scroll down */
                {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                    // True when the last adapter position is on screen. For example, first visible
                    // 10 plus 8 visible children gives 18, which meets a total of 18. canLoadMore
                    // is cleared before the call so that further scroll events cannot start a
                    // second request.
                    if (canLoadMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        canLoadMore = false;
                        loadMoreItems();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Every counter goes back to its starting value, so the new first page places the
                // header and ads just as a fresh load does.
                adCounter=0;
                currentPage = 0;
                canLoadMore = true;
                tags.clear();
                items.clear();
                // The cleared lists are announced at once, so the grid stops binding positions
                // that no longer exist while the requests are in flight.
                adapter.notifyDataSetChanged();

                loadWallpapers();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                adCounter=0;
                currentPage = 0;
                canLoadMore = true;
                tags.clear();
                items.clear();
                adapter.notifyDataSetChanged();

                loadWallpapers();
            }
        });
    }

    private void initViews() {

        // Ads are turned on only when the application object exists and reports them enabled. The
        // spacing then comes from a string resource, which must parse as an integer.
        if(App.getInstance() !=null&&App.getInstance().isAdsEnabled()){
            adsEnabled=true;
            adInterval=Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }
        // This check runs after the ads setting, so a stored subscription status of "TRUE"
        // switches ads off.
        if(new AppPreferences(getActivity().getApplicationContext()).getStatus("SUBSCRIBED").equals("TRUE")){
            adsEnabled=false;
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refreshl_popular_fragment);
        emptyImageView = (ImageView) rootView.findViewById(R.id.image_view_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_popular_fragment);
        loadMoreLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_load_more);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_page_error);
        tryAgainButton = (Button) rootView.findViewById(R.id.button_try_again);

        // A rebuilt view keeps the span rules set for the kept lists.
        GridLayoutManager previousLayoutManager = gridLayoutManager;
        // Four columns on tablets and two otherwise. These are the same full-width values the span
        // rules return for header and ad rows.
        gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), getResources().getBoolean(R.bool.isTablet) ? 4 : 2, LinearLayoutManager.VERTICAL, false);
        if (previousLayoutManager != null) gridLayoutManager.setSpanSizeLookup(previousLayoutManager.getSpanSizeLookup());
        adapter = new WallpaperAdapter(items,tags,getActivity());

        AppPreferences preferences=new AppPreferences(getActivity());
        // Only the exact stored value "false" skips the fade-in wrapper; any other value animates.
        if(preferences.getStatus("animation").equals("false")){
            recyclerView.setAdapter(adapter);
        }else {
            jp.wasabeef.recyclerview.adapters.AnimationAdapter animationAdapter = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
            // Change the duration
            animationAdapter.setDuration(1000);
            // Change the Interpolator
            animationAdapter.setInterpolator(new OvershootInterpolator());
            animationAdapter.setFirstOnly(false);
            recyclerView.setAdapter(animationAdapter);
        }
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Fetches page currentPage and appends it below the current items. Only the scroll listener
     * calls it, after clearing canLoadMore.
     */
    private void loadMoreItems() {
        loadMoreLayout.setVisibility(View.VISIBLE);
        ApiService service = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> call = service.getWallpapers("views", currentPage);
        call.enqueue(new retrofit2.Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful()) {
                    // A successful but empty page leaves canLoadMore false, so paging stops until
                    // a refresh or retry sets it back.
                    if (response.body().size() != 0) {

                        // Each wallpaper goes in first and its ad, if one is due, right after it.
                        // This keeps ads at the positions the span rule expects.
                        for (int i = 0; i < response.body().size(); i++){
                            items.add(response.body().get(i));
                            if(adsEnabled){
                                adCounter++;
                                // With adInterval 8 and no header, wallpapers fill positions 0 to
                                // 7 and the ad lands at 8, then at 17. This matches (position + 1)
                                // % 9 == 0.
                                if(adCounter==adInterval){
                                    adCounter=0;
                                    // ad item after every adInterval wallpapers
                                    Wallpaper adItem = new Wallpaper();
                                    adItem.setDisplayMode(4);
                                    items.add(adItem);
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();
                        // The page advances only after a non-empty page, so a failed request asks
                        // for the same page next time.
                        currentPage++;
                        canLoadMore = true;

                    }
                } else {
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
     * Sets span rules for a list with no header, clears items and requests tags. The callback adds
     * the header when tags arrive and goes on to loadByViews whether or not they do, so the first
     * wallpaper page lands after the header.
     */
    private void loadWallpapers() {
        isTablet=getResources().getBoolean(R.bool.isTablet);
        if(adsEnabled){
            if(isTablet){
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // With adInterval 8, positions 8, 17 and 26 span the full width. These are
                        // the slots where ads are inserted when no header shifts them.
                        return (position+1) % (adInterval+1)==0 ? 4 : 1;
                    }
                });
            }else{
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return (position+1) % (adInterval+1)==0 ? 2 : 1;
                    }
                });
            }
        } else{
            // Without ads the default spans stand until a header row is added.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.DefaultSpanSizeLookup());
        }
        recyclerView.setVisibility(View.VISIBLE);
        emptyImageView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        // Clearing here puts the header, if one is added, at position 0, where the header-aware
        // span rules expect it.
        items.clear();

        ApiService service = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Tag>> call = service.getTags();
        call.enqueue(new retrofit2.Callback<List<Tag>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Tag>> call, Response<List<Tag>> response) {
                ApiClient.checkResponse(getActivity(),response);
                if (response.isSuccessful()) {
                    // An empty tag list adds no header, so the span rules set before the request
                    // stay in force.
                    if (response.body().size() != 0) {
                        if(adsEnabled){
                            if(isTablet){
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        // The header takes position 0, so wallpapers start at 1
                                        // and the first ad lands at 9. With adInterval 8,
                                        // positions 0, 9 and 18 span the full width.
                                        return position % (adInterval+1)==0||position==0 ? 4 : 1;
                                    }
                                });
                            }else{
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return position % (adInterval+1)==0||position==0 ? 2 : 1;
                                    }
                                });
                            }
                        }else{
                            if(isTablet){
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return position==0 ? 4 : 1;
                                    }
                                });
                            }else{
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        return position==0 ? 2 : 1;
                                    }
                                });
                            }
                        }

                        for (int i = 0; i < response.body().size(); i++) {
                            tags.add(response.body().get(i));
                        }
                        // full-width header row showing the tag list
                        Wallpaper headerItem = new Wallpaper();
                        headerItem.setDisplayMode(6);
                        items.add(headerItem);
                    }
                    // Only a successful tags response notifies the adapter.
                    adapter.notifyDataSetChanged();
                }
                // Reached after any tags response, and the failure callback below makes the same
                // call, so missing tags do not block the wallpapers.
                loadByViews();
            }

            @Override
            public void onFailure(retrofit2.Call<List<Tag>> call, Throwable t) {

                loadByViews();
            }
        });
    }

    /**
     * Requests page currentPage and decides which of the list, the empty image or the error layout
     * ends up visible.
     */
    private void loadByViews() {
        // The list stays hidden until this page answers. It becomes visible only when the page has
        // wallpapers, so a header never shows on its own.
        recyclerView.setVisibility(View.GONE);
        emptyImageView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);


        ApiService service = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> call = service.getWallpapers("views", currentPage);
        call.enqueue(new retrofit2.Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                ApiClient.checkResponse(getActivity(),response);
                if (response.isSuccessful()) {
                    // If the first page is empty, the empty image replaces the list even when a
                    // tag header was added.
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            items.add(response.body().get(i));
                            if(adsEnabled){
                                adCounter++;
                                if(adCounter==adInterval){
                                    adCounter=0;
                                    // ad item after every adInterval wallpapers
                                    Wallpaper adItem = new Wallpaper();
                                    adItem.setDisplayMode(4);
                                    items.add(adItem);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        currentPage++;

                        dataLoaded = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyImageView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        emptyImageView.setVisibility(View.VISIBLE);
                    }
                    errorLayout.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyImageView.setVisibility(View.GONE);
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
     * Inflates the layout, then runs initViews, setListeners and, if needed, the first load, in
     * that order, because each step uses fields the previous one sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_popular, container, false);

        initViews();
        setListeners();

        // Once a page has arrived, the kept lists are shown as they are and no request is made.
        if (!dataLoaded) {
            // Tags kept from a load whose wallpapers never came are loaded again.
            tags.clear();
            loadWallpapers();
        }

        return rootView;
    }
}
