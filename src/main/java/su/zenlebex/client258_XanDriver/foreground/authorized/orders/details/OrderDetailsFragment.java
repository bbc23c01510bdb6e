/*
 * Hosts the order details as two tabbed pages, text and map, in a ViewPager2 whose pages come from
 * OrderDetailsPagerAdapter. The order starts from the "order" argument and later changes through
 * setOrder, which hands it to the adapter so that pages already shown refresh.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.details;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.Order;

public class OrderDetailsFragment extends BaseFragment {
    Order order;

    View rootView;
    TabLayout tabLayout;
    TabLayoutMediator tabMediator;
    ViewPager2 viewPager;

    OrderDetailsPagerAdapter pagerAdapter;

    public static OrderDetailsFragment newInstance(Order order) {
        OrderDetailsFragment detailsFragment = new OrderDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable("order", order);
        detailsFragment.setArguments(args);

        return detailsFragment;
    }

    /**
     * Before onCreateView the adapter is null, so only the field is kept, and onCreateView then
     * passes that order on.
     */
    public void setOrder(Order order) {
        this.order = order;
        updatePager();
    }

    @SuppressLint("NotifyDataSetChanged")
    protected void updatePager() {
        if (pagerAdapter == null)
            return;

        pagerAdapter.setOrder(order);
    }

    @Override
    public void onCreate(Bundle savedState) {
        order = requireArguments().getParcelable("order");
        super.onCreate(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(R.layout.fragment_order_details, container, false);

        viewPager = rootView.findViewById(R.id.viewPager);
        // Swiping is turned off, so pages change only through the tabs that the mediator wires up.
        viewPager.setUserInputEnabled(false);

        pagerAdapter = new OrderDetailsPagerAdapter(this);
        pagerAdapter.setOrder(order);

        viewPager.setAdapter(pagerAdapter);

        tabLayout = rootView.findViewById(R.id.tabLayout);
        // The adapter's strategy titles tabs 0 and 1, and attach builds one tab per adapter item.
        tabMediator = new TabLayoutMediator(tabLayout, viewPager, pagerAdapter.createTabConfigurator());
        tabMediator.attach();

        return rootView;
    }
}
