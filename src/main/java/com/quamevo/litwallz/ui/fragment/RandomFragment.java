/*
 * Shows a paged grid of random wallpapers, skipping any whose id is already listed, under a
 * full-width tag row and with ad placeholders when ads are on. Every onCreateView runs initViews,
 * setListeners and loadWallpapers. loadWallpapers fetches tags, adds the header and then calls
 * loadRandomWallpapers for the first page, and scrolling to the end calls loadMoreItems for later
 * pages. Refresh and retry reset the shared lists and counters before starting the chain again.
 * The items and tags lists, currentPage, adCounter and canLoadMore are shared by all callbacks,
 * and the span rules assume the item layout they build.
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

public class RandomFragment extends Fragment {
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout errorLayout;
    private RelativeLayout loadMoreLayout;
    private ImageView emptyImageView;
    private Button tryAgainButton;
    private GridLayoutManager gridLayoutManager;
    private WallpaperAdapter adapter;
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Page index passed to the random endpoint. It starts at 0 and goes up after each non-empty
     * page, even a page made only of repeats.
     */
    private Integer currentPage = 0;
    private Boolean dataLoaded;
    /**
     * The scroll listener clears this before a load-more request. The request sets it back if it
     * fails, gets an unsuccessful status or brings a non-empty page. A successful empty page
     * leaves it false until refresh or retry.
     */
    private boolean canLoadMore = true;
    /**
     * Wallpapers in display order, mixed with placeholder items: display mode 6 for the tag header
     * and 4 for ads. The span rules index into this list.
     */
    private List<Wallpaper> items = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();

    /**
     * Counts only wallpapers actually added since the last ad, so skipped repeats do not count
     * toward the spacing. The count carries on across pages.
     */
    private Integer adCounter=0;
    /**
     * Number of wallpapers between ads: 8 unless initViews reads the resource value. The span
     * rules use adInterval + 1 as the period of a run of wallpapers plus its ad.
     */
    private Integer adInterval = 8;
    private boolean isTablet = false;
    private Boolean adsEnabled= false;

    public RandomFragment() {

    }

    /**
     * Compares the given id with every entry in items, placeholders included, and keeps scanning
     * after a match. Each call therefore costs one full pass, and a page of n wallpapers costs n
     * passes.
     */
    private boolean containsItem(Wallpaper item) {
        boolean contained = false;
        for (int i = 0; i < items.size(); i++) {
            if (item.getId().equals(items.get(i).getId()))
                contained = true;
        }
        return contained;
    }

    /**
     * Wires the scroll, refresh and retry listeners. initViews must run first, because each
     * listener uses recyclerView, gridLayoutManager or adapter.
     */
    private void setListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) /* check for scroll down */ {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                    // True when the last adapter position is visible. For example, first visible
                    // 20 plus 6 children gives 26, which meets a total of 26. canLoadMore is
                    // cleared first so that repeated scroll events start only one request.
                    if (canLoadMore && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                        canLoadMore = false;
                        loadMoreItems();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Counters go back to their starting values so the new first page places the
                // header and ads as a fresh load does.
                adCounter=0;
                currentPage = 0;
                canLoadMore = true;
                tags.clear();
                items.clear();
                // Retrofit enqueues the requests and, on Android, delivers callbacks on the main
                // thread. The notify below therefore still runs before any tag or wallpaper is
                // added.
                loadWallpapers();
                adapter.notifyDataSetChanged();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as a refresh. The button sits in the error layout shown when the
                // first page fails.
                adCounter=0;
                currentPage = 0;
                canLoadMore = true;
                tags.clear();
                items.clear();
                loadWallpapers();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {

        // Ads are turned on only when the application object exists and reports them enabled. The
        // spacing then comes from a string resource that must parse as an integer.
        if(App.getInstance() !=null&&App.getInstance().isAdsEnabled()){
            adsEnabled=true;
            adInterval=Integer.parseInt(getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
        }
        // This check runs after the ads setting, so a stored subscription status of "TRUE"
        // switches ads off.
        if(new AppPreferences(getActivity().getApplicationContext()).getStatus("SUBSCRIBED").equals("TRUE")){
            adsEnabled=false;
        }

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refreshl_random_fragment);
        emptyImageView = (ImageView) rootView.findViewById(R.id.image_view_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view_random_fragment);
        loadMoreLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_load_more);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.linear_layout_page_error);
        tryAgainButton = (Button) rootView.findViewById(R.id.button_try_again);

        // The new manager starts with default spans. loadWallpapers, which onCreateView calls
        // right after, sets the real rules. The column counts 4 and 2 are the full-width values
        // those rules return.
        gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), getResources().getBoolean(R.bool.isTablet) ? 4 : 2, LinearLayoutManager.VERTICAL, false);
        adapter = new WallpaperAdapter(items,tags,getActivity());
        AppPreferences preferences=new AppPreferences(getActivity());
        // Only the exact stored value "false" skips the fade-in wrapper. With setFirstOnly(false),
        // items fade in each time they are bound.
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
     * Fetches page currentPage of random wallpapers and appends the new ones below the current
     * items. Only the scroll listener calls it.
     */
    private void loadMoreItems() {
        loadMoreLayout.setVisibility(View.VISIBLE);

        ApiService service= ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> call = service.getRandomWallpapers(currentPage);
        call.enqueue(new retrofit2.Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                if (response.isSuccessful()) {
                    // A successful empty page restores neither canLoadMore nor the page, so paging
                    // stops here.
                    if (response.body().size() != 0) {
                        ApiClient.checkResponse(getActivity(),response);
                        for (int i = 0; i < response.body().size(); i++) {
                            // Repeats are dropped, and adCounter advances only for added
                            // wallpapers. A page of 10 with 3 already listed adds 7 and moves the
                            // counter by 7, so ads stay every adInterval shown wallpapers.
                            if (!containsItem(response.body().get(i))) {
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
                        }
                        adapter.notifyDataSetChanged();
                        // The page advances even if every wallpaper was a repeat, so the next
                        // scroll asks for the following page instead of the same one.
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
     * Requests tags first, then always goes on to loadRandomWallpapers. Unlike the popular list it
     * leaves items untouched, so callers must clear them first if the header is to sit at position 0.
     */
    private void loadWallpapers() {
        // With ads on and no header, the period is adInterval + 1: with 8, positions 8, 17 and 26
        // take the full width, where ads land after each eight wallpapers.
        isTablet=getResources().getBoolean(R.bool.isTablet);
        if(adsEnabled){
            if(isTablet){
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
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
        // The spinner stays on through the tags request and the first page; loadRandomWallpapers
        // turns it off.
        swipeRefreshLayout.setRefreshing(true);

        ApiService service = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Tag>> call = service.getTags();
        call.enqueue(new retrofit2.Callback<List<Tag>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Tag>> call, Response<List<Tag>> response) {
                ApiClient.checkResponse(getActivity(),response);
                if (response.isSuccessful()) {
                    // An empty tag list adds no header, so the span rules set above stay in force.
                    if (response.body().size() != 0) {

                        if(adsEnabled){
                            if(isTablet){
                                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                    @Override
                                    public int getSpanSize(int position) {
                                        // The header sits at position 0, so the first ad follows
                                        // wallpapers 1 to 8 at position 9. Positions 0, 9 and 18
                                        // span the full width.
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
                        // Tags are appended, so refresh and retry clear the list before calling
                        // here.
                        for (int i = 0; i < response.body().size(); i++) {
                            tags.add(response.body().get(i));
                        }
                        // full-width header row showing the tag list
                        Wallpaper headerItem = new Wallpaper();
                        headerItem.setDisplayMode(6);
                        // Added before loadRandomWallpapers runs, so every wallpaper follows the header.
                        items.add(headerItem);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Reached after any tags response, and the failure callback below makes the same
                // call, so the first page loads without tags too.
                loadRandomWallpapers();
            }

            @Override
            public void onFailure(retrofit2.Call<List<Tag>> call, Throwable t) {
                loadRandomWallpapers();
            }
        });
    }

    /**
     * Requests page currentPage and decides which of the list, the empty image or the error layout
     * ends up visible. The list stays hidden while the request is open.
     */
    private void loadRandomWallpapers() {
        recyclerView.setVisibility(View.GONE);
        emptyImageView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        ApiService service = ApiClient.getClient().create(ApiService.class);
        retrofit2.Call<List<Wallpaper>> call = service.getRandomWallpapers(currentPage);
        call.enqueue(new retrofit2.Callback<List<Wallpaper>>() {
            @Override
            public void onResponse(retrofit2.Call<List<Wallpaper>> call, Response<List<Wallpaper>> response) {
                ApiClient.checkResponse(getActivity(),response);
                if (response.isSuccessful()) {
                    // A page made only of repeats still counts as non-empty: the list shows and
                    // the page advances even though nothing new was added.
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            if (!containsItem(response.body().get(i))) {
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
                        }

                        adapter.notifyDataSetChanged();
                        currentPage++;

                        dataLoaded = true;
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyImageView.setVisibility(View.GONE);
                    } else {
                        // An empty first page shows the empty image instead of the list, even when
                        // a tag header was added.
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
     * Inflates the layout, then runs initViews, setListeners and loadWallpapers in that order,
     * because each step uses fields the previous one sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_random, container, false);

        initViews();
        setListeners();
        // Starts a load on every view creation, whatever items and tags already hold.
        loadWallpapers();

        return rootView;
    }
}
