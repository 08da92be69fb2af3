/*
 * Builds the categories screen as one vertical list that is filled by three chained Retrofit
 * requests: promos first, then home packs, then categories. Each request is started from the
 * previous callback, so the rows land in a fixed order. The lists items, promos and sections are
 * shared by reference with a single HomeAdapter, which is notified after each append; items holds
 * layout-numbered marker rows next to the category rows. The swipe gesture and the retry button
 * both restart the chain through refresh(), and onCreateView starts it only while loaded is still
 * false. Each callback sets the visibility of the list, empty image and error panel, and stops the
 * refresh spinner when the chain ends or fails.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.HomeAdapter;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Category;
import com.quamevo.litwallz.model.HomeContent;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.model.Promo;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class CategoriesFragment extends Fragment {

    /**
     * Inflated in onCreateView and used by initViews to find every child view, so initViews must
     * run after inflation.
     */
    private View rootView;

    /**
     * Set true only when the categories request succeeds, whether or not it returned rows. Fields
     * outlive a destroyed view while the fragment instance stays, so a recreated view skips the
     * automatic refresh once this is true.
     */
    private boolean loaded;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView emptyImage;
    private RecyclerView recyclerView;
    private LinearLayout errorLayout;
    private Button tryAgainButton;
    private GridLayoutManager layoutManager;
    private HomeAdapter adapter;
    /**
     * Rows in the order the chain adds them: a layout 2 marker if promos came back, a layout 3
     * marker if packs came back, then one layout 1 entry per category. The adapter holds this same
     * list, so it must be changed in place and followed by notifyDataSetChanged, never replaced.
     */
    private List<Category> items = new ArrayList<>();
    /**
     * Filled by loadPromos, with each promo's position set to 1.
     */
    private List<Promo> promos = new ArrayList<>();
    /**
     * A layout 2 header Pack followed by the server's packs, filled by loadSections.
     */
    ArrayList<Pack> sections = new ArrayList<>();

    /**
     * Last link of the chain, called from both loadSections callbacks, so it decides the final
     * screen state. A non-empty list shows the rows, an empty list shows the empty image even when
     * promos or packs were loaded, and a failure or non-2xx response shows the error panel. The
     * spinner stops in every case.
     */
    private void loadCategories() {
        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.getCategories()
                .enqueue(new retrofit2.Callback<List<Category>>() {
                    @Override
                    public void onFailure(retrofit2.Call<List<Category>> call, Throwable t) {
                        recyclerView.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponse(retrofit2.Call<List<Category>> call, Response<List<Category>> response) {
                        if (response.isSuccessful()) {
                            if (response.body().size() != 0) {
                                for (int i = 0; i < response.body().size(); i++) {
                                    // Only id, image and title are copied into a fresh Category,
                                    // so the layout value comes from this screen rather than from
                                    // the server object.
                                    Category category = new Category();
                                    category.setId(response.body().get(i).getId());
                                    category.setImage(response.body().get(i).getImage());
                                    category.setTitle(response.body().get(i).getTitle());
                                    // Layout 1 marks a category row; the markers added earlier in
                                    // the chain use 2 and 3.
                                    category.setLayout(1);
                                    items.add(category);
                                }
                                adapter.notifyDataSetChanged();
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyImage.setVisibility(View.GONE);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                emptyImage.setVisibility(View.VISIBLE);
                            }
                            errorLayout.setVisibility(View.GONE);
                            // Set here and not on failure, so a failed chain runs again the next
                            // time the view is created.
                            loaded = true;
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
     * Both gestures go through refresh(), so any reset of state belongs there or in loadPromos.
     */
    private void setListeners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refresh();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh();
            }
        });
    }

    private void initViews() {
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refreshl_categories_fragment);
        emptyImage = rootView.findViewById(R.id.image_view_empty);
        recyclerView = rootView.findViewById(R.id.recycle_view_categories_fragment);
        errorLayout = rootView.findViewById(R.id.linear_layout_page_error);
        tryAgainButton = rootView.findViewById(R.id.button_try_again);
        // A span count of 1 gives a single-column vertical list. getActivity() is non-null here
        // because this runs from onCreateView.
        layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 1, GridLayoutManager.VERTICAL, false);
        adapter = new HomeAdapter(items, promos, sections, getActivity());
        // Any stored value other than "false" gets the animating wrapper.
        if (new AppPreferences(getActivity()).getStatus("animation").equals("false")) {
            recyclerView.setAdapter(adapter);
        } else {
            // Wrap the adapter in an animating adapter
            jp.wasabeef.recyclerview.adapters.AnimationAdapter animatedAdapter = new jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter(adapter);
            animatedAdapter.setDuration(1000);
            animatedAdapter.setInterpolator(new OvershootInterpolator());
            // False replays the fade each time a row is bound, not only the first time a position
            // appears.
            animatedAdapter.setFirstOnly(false);
            recyclerView.setAdapter(animatedAdapter);
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Clears all three shared lists and notifies the adapter before the request, so stale rows
     * disappear at once and the chain rebuilds from empty. On success it always moves on to
     * loadSections, even when no promos came back. A failure or non-2xx response stops the chain
     * here and shows the error panel.
     */
    private void loadPromos() {
        promos.clear();
        items.clear();
        sections.clear();
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);

        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.promos().enqueue(new retrofit2.Callback<List<Promo>>() {

            @Override
            public void onFailure(retrofit2.Call<List<Promo>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResponse(retrofit2.Call<List<Promo>> call, Response<List<Promo>> response) {
                ApiClient.checkResponse(getActivity(), response);
                if (response.isSuccessful()) {
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            Promo promo = response.body().get(i);
                            promo.setPosition(1);
                            promos.add(promo);
                        }
                        // A Category that carries only layout 2, used as a marker row placed first
                        // in items; it is added only when at least one promo arrived.
                        Category subtitle = new Category();
                        subtitle.setLayout(2);
                        items.add(subtitle);
                    }
                    adapter.notifyDataSetChanged();
                    // Chained here so the pack request starts only after the promos are in place,
                    // which keeps the row order stable.
                    loadSections();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyImage.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Resets visibility and starts the spinner, then begins the chain; loadPromos clears the lists
     * itself.
     */
    private void refresh() {
        items.clear();
        recyclerView.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);
        loadPromos();
    }

    /**
     * Fetches home content. When it holds packs, this appends a layout 2 header Pack and the packs
     * to sections, and a layout 3 marker to items. Whatever the outcome, it then calls
     * loadCategories.
     */
    private void loadSections() {

        ApiService api = ApiClient.getClient().create(ApiService.class);
        api.getHomeData()
                .enqueue(new retrofit2.Callback<HomeContent>() {
                    // After a failure the chain also moves on to categories, without packs.
                    @Override
                    public void onFailure(retrofit2.Call<HomeContent> call, Throwable t) {
                        loadCategories();
                    }

                    @Override
                    public void onResponse(retrofit2.Call<HomeContent> call, Response<HomeContent> response) {
                        if (response.isSuccessful()) {
                            if (response.body().getPacks().size() != 0) {
                                if (response.body().getPacks().size() != 0) {
                                    Pack pack = new Pack();
                                    pack.setLayout(2);
                                    sections.add(pack);
                                    sections.addAll(response.body().getPacks());
                                    Category sectionSubtitle = new Category();
                                    sectionSubtitle.setLayout(3);
                                    items.add(sectionSubtitle);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                        loadCategories();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initViews and setListeners read the inflated rootView, so they must come after this
        // line.
        rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        initViews();
        setListeners();
        if (!loaded) {
            refresh();
        }
        return rootView;
    }
}
