/*
 * Shows the order loading layout and inherits all other behaviour from BaseOrderFragment
 * unchanged.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.state;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.BaseOrderFragment;

public class OrderLoadingFragment extends BaseOrderFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_loading;
    }

}
