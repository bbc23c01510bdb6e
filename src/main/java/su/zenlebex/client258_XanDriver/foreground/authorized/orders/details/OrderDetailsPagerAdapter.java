/*
 * Supplies the pages of the order details pager from a fixed list of section fragment classes, one
 * page per class. Each page is built reflectively and given the current order as its "order"
 * argument. setOrder pushes a new order into pages that already exist, found by the tags the base
 * adapter gives them, while pages made later receive it through createFragment.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.details;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections.DetailsSectionFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections.MapDetailsFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections.TextDetailsFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class OrderDetailsPagerAdapter extends FragmentStateAdapter {
    @SuppressWarnings("serial")
    private static final List<Class<? extends DetailsSectionFragment>> sectionClasses = new ArrayList<Class<? extends DetailsSectionFragment>>() {{
            add(TextDetailsFragment.class);
            add(MapDetailsFragment.class);
        }};

    FragmentManager childFragmentManager;
    Order order;

    public OrderDetailsPagerAdapter(Fragment fragment) {
        super(fragment);
        // This is the manager the base adapter adds its pages to, so setOrder can look them up
        // here by tag.
        childFragmentManager = fragment.getChildFragmentManager();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Class<? extends DetailsSectionFragment> sectionClass = sectionClasses.get(position);

        try {
            // Needs a public no-argument constructor; if creation fails the error is logged and
            // null is returned.
            DetailsSectionFragment fragment = sectionClass.newInstance();

            Bundle args = new Bundle();
            args.putParcelable("order", order);
            fragment.setArguments(args);

            return fragment;
        } catch (IllegalAccessException | InstantiationException e) {
            CrashlyticsLogger.logException("ViewPagerFragmentStateAdapter", e);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return sectionClasses.size();
    }

    public TabLayoutMediator.TabConfigurationStrategy createTabConfigurator() {
        return new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Positions other than 0 and 1 get a tab with no title.
                switch (position) {
                case 0:
                    tab.setText(R.string.order);
                    break;

                case 1:
                    tab.setText(R.string.map);
                    break;
                }
            }
        };
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setOrder(Order order) {
        this.order = order;

        for (int i = 0; i < getItemCount(); i++) {
            // FragmentStateAdapter tags its fragments with "f" followed by the item id
            String fragmentTag = "f" + getItemId(i);
            // getItemId is not overridden, so ids equal positions and the tags are "f0" and "f1".
            Fragment fragment = childFragmentManager.findFragmentByTag(fragmentTag);
            // Pages not created yet are skipped here; they get the order through createFragment
            // instead.
            if (fragment != null) {
                DetailsSectionFragment sectionFragment = (DetailsSectionFragment)fragment;
                sectionFragment.setOrder(order);
            }
        }

        notifyDataSetChanged();
    }
}
