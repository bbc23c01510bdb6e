/*
 * Supplies a view pager with a list page and a map page of free orders, both
 * FreeOrdersBaseFragment instances, and passes order updates on to them. The constructor first
 * looks through the fragment manager for pages it restored after recreation and creates only the
 * ones it cannot find, so updates reach the fragments that are actually on screen. Titles come
 * from string resources, and getItem and getPageTitle index the fixed list built in the
 * constructor.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.freeOrders;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.FreeOrder;

/**
 * Holds exactly two pages, list then map. The index passed to getItem and getPageTitle is the position in this
 * list.
 */
public class FreeOrdersPagerAdapter extends FragmentPagerAdapter {
    /**
     * Pairs a tab title with the fragment shown under it; both are set once in the constructor and
     * never replaced.
     */
    public static class PageEntry {
        String title;
        FreeOrdersBaseFragment fragment;

        public PageEntry(String title, FreeOrdersBaseFragment fragment) {
            this.title = title;
            this.fragment = fragment;
        }
    }

    private final List<PageEntry> pages = new ArrayList<>();

    public FreeOrdersPagerAdapter(Context context, FragmentManager fm) {
        // 1: only the current page is resumed
        super(fm, 1);

        FreeOrdersListFragment list = null;
        FreeOrdersMapFragment map = null;

        // Reuse pages restored by the fragment manager
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof FreeOrdersListFragment) {
                list = (FreeOrdersListFragment) fragment;
            } else if (fragment instanceof FreeOrdersMapFragment) {
                map = (FreeOrdersMapFragment) fragment;
            }
        }

        // The order of adding fixes the positions: the list page is position 0 and the map page is
        // position 1.
        pages.add(new PageEntry(
            context.getString(R.string.list),
            list != null ? list : new FreeOrdersListFragment())
        );
        pages.add(new PageEntry(
            context.getString(R.string.map),
            map != null ? map : new FreeOrdersMapFragment())
        );
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int i) {
        return pages.get(i).fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).title;
    }

    /**
     * Pushes the same order list to every page, visible or not, so a page is already current when
     * the user switches to it.
     */
    public void updateOrders(List<FreeOrder> orders) {
        for (PageEntry page : pages) {
            page.fragment.updateOrders(orders);
        }
    }
}
