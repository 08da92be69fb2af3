/*
 * Hosts three child fragments under a bottom tab bar and switches between them by hiding every
 * other child and showing the chosen one, adding it to the container the first time it is chosen.
 * onCreateView inflates the layout and keeps tabLayout. onViewCreated, which runs after it, then
 * builds the tabs, adopts any restored children, shows the first one and links tab selection to
 * showFragment. Because children stay added and are only hidden, each keeps its own state across
 * tab switches.
 */
package com.quamevo.litwallz.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quamevo.litwallz.R;
import com.google.android.material.tabs.TabLayout;

public class MainFragment extends Fragment {

    /**
     * Children for tab positions 0, 1 and 2; onViewCreated replaces them with restored instances
     * when the child manager already holds ones of the same type.
     */
    private HomeFragment latestFragment;
    private RandomFragment randomFragment;
    private PopularFragment popularFragment;


    /**
     * Assigned in onCreateView, so it is null until the view has been created.
     */
    public TabLayout tabLayout;
    private View tabRootView;

    // Hides the others, then adds the fragment on first use or shows it
    public void showFragment(Fragment f) {
        // Does nothing unless getActivity() is non-null and isAdded() holds.
        if (getActivity() != null && isAdded()) {

            FragmentTransaction fragTransaction = getChildFragmentManager().beginTransaction();
            // An already-added child only changes visibility. Selecting tab 1 a second time shows
            // the same randomFragment again rather than adding another.
            if (getChildFragmentManager().getFragments().contains(f)) {
                for (Fragment inactiveFragment : getChildFragmentManager().getFragments()) {
                    if (inactiveFragment != f) {
                        fragTransaction.hide(inactiveFragment);
                    }
                }
                fragTransaction.show(f);
            } else {
                // First use: every current child is hidden and f is added, and a newly added
                // fragment starts out visible.
                for (Fragment shownFragment : getChildFragmentManager().getFragments()) {
                    fragTransaction.hide(shownFragment);
                }
                fragTransaction.add(R.id.fragment_container, f);
            }
            // commit schedules the transaction on the main thread rather than running it at once.
            fragTransaction.commit();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fresh instances are the fallback for children the loop below does not find.
        latestFragment = new HomeFragment();
        randomFragment = new RandomFragment();
        popularFragment = new PopularFragment();
        // After a configuration change the child fragment manager has restored the tab fragments.
        for (Fragment restored : getChildFragmentManager().getFragments()) {
            if (restored instanceof HomeFragment) latestFragment = (HomeFragment) restored;
            if (restored instanceof RandomFragment) randomFragment = (RandomFragment) restored;
            if (restored instanceof PopularFragment) popularFragment = (PopularFragment) restored;
        }
        // Rebuilding exactly three tabs keeps positions 0 to 2 in line with the switch cases in
        // onTabSelected.
        tabLayout.removeAllTabs();
        TabLayout.Tab latestTab = tabLayout.newTab();
        latestTab.setText("LATEST");
        tabLayout.addTab(latestTab);
        TabLayout.Tab randomTab = tabLayout.newTab();
        randomTab.setText("RANDOM");
        tabLayout.addTab(randomTab);
        TabLayout.Tab popularTab = tabLayout.newTab();
        popularTab.setText("POPULAR");
        tabLayout.addTab(popularTab);
        // The listener is added after this selection, so it never fires for it, and the first
        // child is shown directly on the next line.
        tabLayout.selectTab(tabLayout.getTabAt(0));
        showFragment(latestFragment);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions other than 0 to 2 match no case and change nothing.
                switch (tab.getPosition()) {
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
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabRootView = inflater.inflate(R.layout.fragment_main, container, false);
        tabLayout = tabRootView.findViewById(R.id.tabBottomMenu);
        return tabRootView;
    }
}
