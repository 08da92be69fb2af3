package com.quamevo.litwallz.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quamevo.litwallz.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Hosts three tab fragments in fragment_container and switches between them from the tab bar.
 */
public class MainFragment extends Fragment {

    private HomeFragment latestFragment;
    private RandomFragment randomFragment;
    private PopularFragment popularFragment;


    public TabLayout tabLayout;
    private View tabRootView;

    // Adds the fragment on first use, otherwise hides the others and shows it
    public void showFragment(Fragment f) {
        // Does nothing unless k() is non-null and S() holds.
        if (k() != null && S()) {

            FragmentTransaction fragTransaction = r().i();
            if (r().f0().contains(f)) {
                for (Fragment inactiveFragment : r().f0()) {
                    if (inactiveFragment != f) {
                        fragTransaction.q(inactiveFragment);
                    }
                }
                fragTransaction.y(f);
            } else {
                fragTransaction.b(R.id.fragment_container, f);
            }
            fragTransaction.j();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        latestFragment = new HomeFragment();
        randomFragment = new RandomFragment();
        popularFragment = new PopularFragment();
        tabLayout.A();
        // Tabs are added in the order LATEST, RANDOM, POPULAR; the index switch below relies on
        // that order.
        TabLayout.Tab latestTab = tabLayout.x();
        latestTab.q("LATEST");
        tabLayout.d(latestTab);
        TabLayout.Tab randomTab = tabLayout.x();
        randomTab.q("RANDOM");
        tabLayout.d(randomTab);
        TabLayout.Tab popularTab = tabLayout.x();
        popularTab.q("POPULAR");
        tabLayout.d(popularTab);
        tabLayout.D(tabLayout.w(0));
        // The tab listener is attached only after this point, so the first fragment is shown by a
        // direct call.
        showFragment(latestFragment);

        tabLayout.c(new TabLayout.d_2() {
            @Override
            public void a(TabLayout.Tab tab) {

            }

            @Override
            public void b(TabLayout.Tab tab) {
                // Indices outside 0 to 2 are ignored.
                switch (tab.f()) {
                    case 0:
                        showFragment(latestFragment);
                        break;
                    case 1:
                        showFragment(randomFragment);
                        break;
                    case 2:
                        showFragment(popularFragment);
                        break;
                }
            }

            @Override
            public void c(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabRootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Assigned here so it exists when onViewCreated builds the tabs, which runs after
        // onCreateView returns.
        tabLayout = tabRootView.findViewById(R.id.tabBottomMenu);
        return tabRootView;
    }
}
