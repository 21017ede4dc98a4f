/*
 * Hosts five tab pages in a ViewPager kept in step with a bottom navigation bar. The tabs array
 * fixes, per position, the page class, menu item id and action bar title. MainPagerAdapter builds
 * pages from that array and tracks live pages in fragmentsByPosition. The page-change listener,
 * back handling, onBackToFront and setArgs use that map to reach the current page or all pages. A
 * bar selection moves the pager, and a page change selects the bar item, installs the page's
 * CoordinatorLayout behavior on the container and clears the label padding. onCreateView must bind
 * the views before onActivityCreated wires listeners and the adapter.
 */
package com.cyteria.home.companion.presentation.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cyteria.home.companion.R;
import com.cyteria.home.companion.presentation.BaseFragment;
import com.cyteria.home.companion.presentation.BehaviorProvider;
import com.cyteria.home.companion.presentation.MainActivity;
import com.cyteria.home.companion.presentation.device.CaregiversFragment;
import com.cyteria.home.companion.presentation.history.HistoryFragment;
import com.cyteria.home.companion.presentation.menu.MenuFragment;
import com.cyteria.home.companion.presentation.multipledevices.MultipleDevicesFragment;
import com.cyteria.home.companion.presentation.support.SupportFragment;

import java.util.HashMap;
import java.util.Map;

public class MainFragment extends BaseFragment implements BottomNavigationView.OnNavigationItemReselectedListener, BottomNavigationView.OnNavigationItemSelectedListener {

    private BottomNavigationView bottomBar;
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private View fragmentContainer;

    {
        // Array order defines pager positions 0 to 4 and must match the fixed indices in
        // onNavigationItemSelected, selectSupportTab (3) and selectMonitoringTab (0); a title id
        // of 0, as for monitoring, means no action bar title is set.
        tabs = new TabInfo[] {
                new TabInfo(MultipleDevicesFragment.class, R.id.bottom_bar_monitoring, 0),
                new TabInfo(CaregiversFragment.class, R.id.bottom_bar_caregivers, R.string.bottom_bar_caregivers),
                new TabInfo(HistoryFragment.class, R.id.bottom_bar_history, R.string.bottom_bar_history),
                new TabInfo(SupportFragment.class, R.id.bottom_bar_support, R.string.bottom_bar_support),
                new TabInfo(MenuFragment.class, R.id.bottom_bar_more, R.string.bottom_bar_more)

        };
    }

    TabInfo tabs[];

    /**
     * Describes one tab: the page class created reflectively by the adapter, the bar item id
     * selected when the page shows, and a title resource where 0 means none.
     */
    class TabInfo {
        TabInfo(Class<? extends BaseFragment> fragmentClass, int menuItemId, int titleResId) {
            this.fragmentClass = fragmentClass;
            this.menuItemId = menuItemId;
            this.titleResId = titleResId;
        }

        Class<? extends BaseFragment> fragmentClass;
        int menuItemId;
        int titleResId;
    }

    /**
     * Builds the adapter and listener once; onActivityCreated reuses them when the view is
     * recreated, since the adapter is kept.
     */
    private void initPager() {
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the bar item calls back into onNavigationItemSelected, which finds the
                // pager already at this position and does not move it, so the two listeners do not
                // loop.
                bottomBar.setSelectedItemId(tabs[position].menuItemId);

                // The page may not be instantiated yet, leaving the container's behavior
                // unchanged; every tab class must implement BehaviorProvider or this cast throws
                // ClassCastException.
                BaseFragment fragment = pagerAdapter.fragmentsByPosition.get(position);
                if (fragment != null) {
                    CoordinatorLayout.Behavior behavior = ((BehaviorProvider) fragment).createBehavior();
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fragmentContainer.getLayoutParams();
                    params.setBehavior(behavior);
                    fragmentContainer.requestLayout();
                }
                // Reaches into the bar's internals: its first child is the menu view, whose child
                // at the same position is the item view for this tab, assuming menu order equals
                // tab order.
                BottomNavigationMenuView menu = ((BottomNavigationMenuView) bottomBar.getChildAt(0));
                if (menu != null) {
                    View child = menu.getChildAt(position);
                    if (child != null) {
                        View label = child.findViewById(R.id.largeLabel);
                        if (label instanceof TextView) {
                            ((TextView) label).setPadding(0, 0, 0, 0);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

    }

    /**
     * For example on position 0 the title id is 0, so the action bar keeps whatever title it had.
     */
    private void notifyActivityOfTab() {
        int resId = tabs[pager.getCurrentItem()].titleResId;
        if (resId != 0) {
            ((MainActivity) getActivity()).setActionBarTitleRes(resId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bottomBar.setOnNavigationItemSelectedListener(this);
        bottomBar.setOnNavigationItemReselectedListener(this);
        // The adapter survives view recreation, so it is only built the first time.
        if (pagerAdapter == null) {
            initPager();
        }
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setAdapter(pagerAdapter);
        // ViewPager does not report the initial page as selected, so this posted call runs the
        // selection handling once after layout to sync bar, behavior and label.
        pager.post(() -> refreshPageSelection());

    }

    @Override
    public boolean onBackPressed() {
        // The current page gets the back press first; only if it declines does BaseFragment's
        // handling run.
        boolean handled = false;
        BaseFragment fragment = pagerAdapter.fragmentsByPosition.get(pager.getCurrentItem());
        if (fragment != null) {
            handled = fragment.onBackPressed();
        }
        if (!handled) {
            return super.onBackPressed();
        } else {
            return handled;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackToFront() {
        super.onBackToFront();

        // The title is refreshed before the event is passed on to the page currently shown.
        notifyActivityOfTab();
        BaseFragment fragment = pagerAdapter.fragmentsByPosition.get(pager.getCurrentItem());
        if (fragment != null) {
            fragment.onBackToFront();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        pager = (ViewPager) v.findViewById(R.id.pager);
        bottomBar = (BottomNavigationView) v.findViewById(R.id.bottomBar);
        fragmentContainer = v.findViewById(R.id.mainFragmentContainer);
        return v;
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
    }

    /**
     * Each bar item maps to a fixed position, and the guard skips moving when already there.
     * Returning true lets the bar show the item as selected, and an unknown id returns false.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bottom_bar_monitoring: {
                if (pager.getCurrentItem() != 0) {
                    pager.setCurrentItem(0);
                }
            }
            return true;
            case R.id.bottom_bar_caregivers: {
                if (pager.getCurrentItem() != 1) {
                    pager.setCurrentItem(1);
                }
            }
            return true;
            case R.id.bottom_bar_history: {
                if (pager.getCurrentItem() != 2) {
                    pager.setCurrentItem(2);
                }
            }
            return true;
            case R.id.bottom_bar_support: {
                if (pager.getCurrentItem() != 3) {
                    pager.setCurrentItem(3);
                }
            }
            return true;
            case R.id.bottom_bar_more: {
                if (pager.getCurrentItem() != 4) {
                    pager.setCurrentItem(4);
                }
            }
            return true;
            default:
                return false;
        }

    }


    private void selectSupportTab() {
        pager.setCurrentItem(3);
    }

    /**
     * onBackToFront runs right after the switch so the title and the newly current page are
     * refreshed.
     */
    private void selectMonitoringTab() {
        pager.setCurrentItem(0);
        onBackToFront();
    }

    public void showSupportTab() {
        // Posting defers the switch to the pager's UI queue, after any pending layout, so callers
        // can ask for it at any time.
        this.pager.post(() -> selectSupportTab());
    }

    public void showMonitoringTab(boolean openNotMonitoring) {
        if (openNotMonitoring) {
            // The flag goes into this fragment's args, which pages receive through setArgs;
            // getArgs must be non-null when the flag is requested.
            getArgs().putBoolean("OPEN_NOT_MONITORING_SCREEN", true);
        }
        this.pager.post(() -> selectMonitoringTab());

    }

    @Override
    public void setArgs(Bundle args) {
        super.setArgs(args);
        if (pagerAdapter != null) {
            for (BaseFragment fragment : pagerAdapter.fragmentsByPosition.values()) {
                fragment.setArgs(args);
            }
        }
    }

    private void refreshPageSelection() {
        // Replays the selection handling for the current item without a page change.
        this.pageChangeListener.onPageSelected(pager.getCurrentItem());
    }

    public class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds only the pages currently instantiated, keyed by position. destroyItem removes
         * entries, and instantiateItem also records them, because FragmentPagerAdapter reuses an
         * existing fragment without calling getItem.
         */
        Map<Integer, BaseFragment> fragmentsByPosition = new HashMap<>(tabs.length);


        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment ret = null;
            // Pages are created reflectively, so each tab class needs an accessible no-argument
            // constructor; the new page gets this fragment's args before it is recorded.
            Class<? extends BaseFragment> fragmentClass = tabs[position].fragmentClass;
            if (fragmentClass != null) {
                try {
                    ret = fragmentClass.newInstance();
                    if (ret != null) {
                        ((BaseFragment) ret).setArgs(getArgs());
                    }
                    fragmentsByPosition.put(position, (BaseFragment) ret);

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        /**
         * Both the ViewGroup and View overloads of destroyItem and instantiateItem update the map,
         * so it stays correct whichever one the pager calls.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            fragmentsByPosition.remove(position);
            super.destroyItem(container, position, object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object ret = super.instantiateItem(container, position);
            fragmentsByPosition.put(position, (BaseFragment) ret);
            return ret;
        }

        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            fragmentsByPosition.remove(position);
            super.destroyItem(container, position, object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull View container, int position) {
            Object ret = super.instantiateItem(container, position);
            fragmentsByPosition.put(position, (BaseFragment) ret);
            return ret;
        }


    }
}
