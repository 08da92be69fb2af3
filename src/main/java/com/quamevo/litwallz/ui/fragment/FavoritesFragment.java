/*
 * Shows the wallpapers saved as favorites under the Hawk key "favorite" in a grid of 2 columns, or
 * 4 on tablets. onCreateView inflates the layout, then setupViews builds the grid and an adapter
 * over the favorites list, and setupRefresh ties swipe-to-refresh to loadFavorites. Data is read
 * only when the fragment becomes visible after its view exists, or on a swipe. loadFavorites
 * refills the shared list newest first and switches between the grid and the empty image.
 */
package com.quamevo.litwallz.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.WallpaperAdapter;
import com.quamevo.litwallz.model.Slide;
import com.quamevo.litwallz.model.Wallpaper;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView emptyImageView;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private WallpaperAdapter adapter;
    private Boolean hasLoaded = false; // Flag to track if the data has been loaded
    /**
     * The adapter receives this list in setupViews, and loadFavorites refills this same instance
     * in place before notifying, so it must never be reassigned.
     */
    private List<Wallpaper> favorites = new ArrayList<>();
    private View rootView;
    private List<Slide> slides = new ArrayList<>();

    private void setupViews(){

        int itemBetweenAds = 0;
        if (App.getInstance() != null){
            if (App.getInstance().isFacebookAdsEnabled()) {
                itemBetweenAds = Integer.parseInt(this.getResources().getString(R.string.FACEBOOK_ADS_ITEM_BETWWEN_ADS));
            }
        }

        AppPreferences prefs = new AppPreferences(getActivity().getApplicationContext());

        if (prefs.getStatus("SUBSCRIBED").equals("TRUE")) {
        }

        // The tablet resource flag picks 4 columns instead of 2 for the grid below.
        Boolean isTabletModeEnabled = this.getResources().getBoolean(R.bool.isTablet);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_favorites_fragment);
        emptyImageView = rootView.findViewById(R.id.image_view_empty);
        recyclerView = rootView.findViewById(R.id.recycle_view_favorites_fragment);

        if (isTabletModeEnabled) {
            gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 4, RecyclerView.VERTICAL, false);
        }else{
            gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 2, RecyclerView.VERTICAL, false);
        }
        adapter = new WallpaperAdapter(favorites,slides, getActivity(), true);
        // Any stored value other than the exact string "false" turns on the fade-in wrapper.
        String animationStatus = new AppPreferences(getActivity()).getStatus("animation");
        //SET ADAPTER
        if (animationStatus.equals("false")){
            recyclerView.setAdapter(adapter);

        }else{
            jp.wasabeef.recyclerview.adapters.AnimationAdapter alphaAdapter = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
            alphaAdapter.setDuration(1000);
            alphaAdapter.setInterpolator(new OvershootInterpolator());
            // With first-only off, items animate each time they are bound again while scrolling,
            // not only on their first appearance.
            alphaAdapter.setFirstOnly(false);
            recyclerView.setAdapter(alphaAdapter);

        }

        // The adapter is set before the layout manager; both must be in place before loadFavorites
        // notifies.
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Runs after setupViews, because it uses the swipe layout found there.
     */
    private void setupRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() { loadFavorites(); }
        });
    }

    private void loadFavorites(){
        swipeRefreshLayout.setRefreshing(true);

        // A null result is treated as an empty list, so the empty image is shown.
        List<Wallpaper> savedList = com.orhanobut.hawk.Hawk.get("favorite");
        if (savedList == null) {
            savedList = new ArrayList<>();
        }

        if (savedList.size() != 0) {
            // Clearing first keeps a refresh from appending the saved entries a second time.
            favorites.clear();

            // newest favorites first
            for (int i = savedList.size()-1; i >= 0 ; i--) {
                // Reading from the end reverses the saved order: saved [A, B, C] is shown as C, B,
                // A.
                Wallpaper wallpaperData = savedList.get(i);
                favorites.add(wallpaperData);
            }

            adapter.notifyDataSetChanged();
            emptyImageView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else{
            emptyImageView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setupViews, which finds every child view through it.
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        setupViews();
        setupRefresh();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The getView() check matters because loadFavorites touches views that exist only after
        // onCreateView; a visibility hint that arrives earlier loads nothing.
        if (isVisibleToUser && !hasLoaded && getView() != null) {
            // Fragment is visible to the user and data hasn't been loaded yet, fetch the data
            loadFavorites();
        }
    }
}
