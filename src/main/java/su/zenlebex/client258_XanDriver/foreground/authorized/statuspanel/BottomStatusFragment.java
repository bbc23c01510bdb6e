/*
 * Shows the status bar with the counts of active orders and pre-orders and the next order's
 * address. Views are looked up in onCreateView, and updateCounts, called from outside, fills them,
 * doing nothing before the view exists. Two tap targets open assignedOrdersFragment on page 0 or
 * page 1, unless it is already the current destination.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.navigation.NavDestination;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.ui.widgets.icons.Icon;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

/**
 * Статусная панель.
 */

public class BottomStatusFragment extends BaseFragment {

    /**
     * Иконка с количеством активных заказов
     */
    Icon activeCountIcon;

    /**
     * Количество активных заказов
     */
    TextView activeCountText;

    /**
     * Иконка с количеством отложенных заказов
     */
    Icon preOrdersCountIcon;

    /**
     * Количество отложенных заказов
     */
    TextView preOrdersCountText;

    /**
     * Следующий заказ
     */
    LinearLayout nextOrderLayout;

    /**
     * Адрес следующего заказа
     */
    TextView nextOrderAddressText;

    public static BottomStatusFragment newInstance() {
        BottomStatusFragment fragment = new BottomStatusFragment();
        return fragment;
    }


    /**
     * Each null guard stops the rest of the update. A zero count disables both its text and its
     * icon. Example: (0, 2, "") shows 0 disabled, hides the next-order row and shows 2 enabled.
     */
    public void updateCounts(int activeOrdersCount, int preOrdersCount, String nextOrderAddress) {

        if (activeCountText == null) {
            return;
        }

        activeCountText.setText(String.valueOf(activeOrdersCount));
        activeCountText.setEnabled(activeOrdersCount > 0);
        activeCountIcon.setEnabled(activeOrdersCount > 0);

        if (nextOrderAddressText == null) {
            return;
        }

        nextOrderAddressText.setText(nextOrderAddress);

        if (nextOrderLayout == null) {
            return;
        }

        // Tests the text actually set rather than the argument; INVISIBLE keeps the row's space,
        // so the bar does not change size.
        nextOrderLayout.setVisibility(CommonUtils.isBlank(nextOrderAddressText.getText()) ? View.INVISIBLE : View.VISIBLE);

        if (preOrdersCountText == null) {
            return;
        }

        preOrdersCountText.setText(String.valueOf(preOrdersCount));
        preOrdersCountText.setEnabled(preOrdersCount > 0);
        preOrdersCountIcon.setEnabled(preOrdersCount > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All six fields are assigned here, so updateCounts only works after this runs.
        View view = inflater.inflate(R.layout.fragment_bottom_status_panel, container, false);

        activeCountText = view.findViewById(R.id.activeOrdersCountText);
        activeCountIcon = view.findViewById(R.id.activeOrdersCountIcon);
        preOrdersCountText = view.findViewById(R.id.queuedPreOrdersCountText);
        preOrdersCountIcon = view.findViewById(R.id.queuedPreOrdersCountIcon);

        nextOrderLayout = view.findViewById(R.id.nextOrderLayout);
        nextOrderAddressText = view.findViewById(R.id.nextOrderAddressText);


        view.findViewById(R.id.openAssignedPreOrders).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When navController.getCurrentDestination() already has the id assignedOrdersFragment, the
                        // tap does nothing, so the tab is not switched either. Page 1 opens the
                        // pre-orders tab.
                        NavDestination destination = navController.getCurrentDestination();
                        if (destination != null && destination.getId() == R.id.assignedOrdersFragment) {
                            return;
                        }

                        Bundle args = new Bundle();
                        args.putInt("page", 1);

                        // navigateTo passes the "page" argument, which AssignedOrdersFragment
                        // reads in onCreate to choose its starting tab.
                        navigateTo(R.id.assignedOrdersFragment, args, NavOptionsHelper.defaultNavOptions());
                    }
                }
        );

        view.findViewById(R.id.openAssignedOrders).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same guard as the pre-orders button; page 0 is also the page
                        // AssignedOrdersFragment uses when no argument is given.
                        NavDestination destination = navController.getCurrentDestination();
                        if (destination != null && destination.getId() == R.id.assignedOrdersFragment) {
                            return;
                        }

                        Bundle args = new Bundle();
                        args.putInt("page", 0);
                        navigateTo(R.id.assignedOrdersFragment, args, NavOptionsHelper.defaultNavOptions());
                    }
                }
        );

        return view;
    }
}
