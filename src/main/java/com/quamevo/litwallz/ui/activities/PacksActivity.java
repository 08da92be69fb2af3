/*
 * Shows every pack returned by getPacks in a grid titled "Brands List", fetched with a single
 * request and no paging. onCreate styles the system bars as PackActivity does, then runs
 * setupViews, setupListeners and loadBrands, since the listeners need the views and adapter that
 * setupViews creates. Pull-to-refresh and the try-again button both clear the brands list, notify
 * the adapter and request the whole list again. loadBrands alone decides whether the grid, the
 * empty image or the error layout is visible.
 */
package com.quamevo.litwallz.ui.activities;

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

import com.quamevo.litwallz.R;
import com.quamevo.litwallz.adapter.BrandListAdapter;
import com.quamevo.litwallz.api.ApiClient;
import com.quamevo.litwallz.api.ApiService;
import com.quamevo.litwallz.model.Pack;
import com.quamevo.litwallz.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PacksActivity extends AppCompatActivity {

   
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout errorLayout;
    private ImageView emptyImage;
    private Button tryAgainButton;
    private RecyclerView recyclerView;
    private BrandListAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Backing list for the adapter. It is only cleared and appended to, never reassigned, so
     * notifyDataSetChanged is enough to show changes.
     */
    private List<Pack> brands = new ArrayList<>();

    /**
     * Back and the toolbar up arrow both return to the previous screen with the same slide
     * animation. Unlike PackActivity, there is no route to MainActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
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
        setContentView(R.layout.activity_packs);
        // Same night-mode handling as PackActivity: "off" adds dark status-bar icons, and any
        // value other than "on" or "off" leaves the flags unset.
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


        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Brands List");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupViews();
        setupListeners();
        loadBrands();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout_packs_activity);
        swipeRefresh = findViewById(R.id.swipe_refreshl_packs_activity);
        emptyImage = findViewById(R.id.image_view_empty);
        recyclerView = findViewById(R.id.recycle_view_packs_activity);
        errorLayout = findViewById(R.id.linear_layout_page_error);
        tryAgainButton = findViewById(R.id.button_try_again);

        // Six columns on tablets and three on phones, with every item taking one cell because no
        // ads are mixed in.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {
            layoutManager = new GridLayoutManager(getApplicationContext(), 6, LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new GridLayoutManager(getApplicationContext(), 3, LinearLayoutManager.VERTICAL, false);
        }
        adapter = new BrandListAdapter(brands, PacksActivity.this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing and notifying before the request empties the grid at once. Without the
                // clear, the reload would append a second copy of every pack to the old ones.
                brands.clear();
                adapter.notifyDataSetChanged();
                loadBrands();
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brands.clear();
                adapter.notifyDataSetChanged();
                loadBrands();
            }
        });

    }


    /**
     * Hides all content views and shows the refresh spinner while the request runs, and every
     * outcome stops the spinner. The response is passed to ApiClient.checkResponse before its
     * success is checked.
     */
    private void loadBrands() {
        recyclerView.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);

        ApiClient.getClient().create(ApiService.class).getPacks().enqueue(new Callback<List<Pack>>() {
            @Override
            public void onResponse(Call<List<Pack>> call, Response<List<Pack>> response) {
                ApiClient.checkResponse(PacksActivity.this, response);
                if (response.isSuccessful()) {
                    // Packs are appended in response order. A successful but empty body shows the
                    // empty image instead of the grid.
                    if (response.body().size() != 0) {
                        for (int i = 0; i < response.body().size(); i++) {
                            brands.add(response.body().get(i));
                        }
                        adapter.notifyDataSetChanged();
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
            public void onFailure(Call<List<Pack>> call, Throwable t) {
                recyclerView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }


}
