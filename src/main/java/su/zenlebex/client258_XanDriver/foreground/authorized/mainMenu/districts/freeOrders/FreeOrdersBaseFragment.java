/*
 * Declares updateOrders, the one hook through which each free-order page, list or map, receives a
 * newly arrived order list.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts.freeOrders;

import java.util.List;

import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.FreeOrder;

abstract class FreeOrdersBaseFragment extends BaseFragment {
    public abstract void updateOrders(List<FreeOrder> orders);
}
