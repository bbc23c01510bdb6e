/*
 * Base for the order detail sections. It keeps the order, redraws its views through updateViews
 * and passes each new order down to nested sections.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.Order;

public abstract class DetailsSectionFragment extends BaseFragment {
    protected Order order;
    protected View rootView;

    public void setOrder(Order order) {
        this.order = order;

        Bundle args = new Bundle();
        args.putParcelable("order", order);
        try {
            // Keeps the arguments in step so a re-created fragment starts with the new order;
            // setArguments throws once the fragment's state is saved, and then only the field
            // changes.
            setArguments(args);
        } catch (IllegalStateException e) {
            // Ignore
        }

        // Nested sections, such as the client and comment parts of the text page, get the same
        // order.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof DetailsSectionFragment) {
                DetailsSectionFragment sectionFragment = (DetailsSectionFragment) fragment;
                sectionFragment.setOrder(order);
            }
        }

        updateViews();
    }

    public abstract void updateViews();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        order = requireArguments().getParcelable("order");
        super.onCreate(savedInstanceState);
    }
}
