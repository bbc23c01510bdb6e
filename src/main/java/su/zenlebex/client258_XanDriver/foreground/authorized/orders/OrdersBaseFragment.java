/*
 * Empty abstract layer over BaseFragment that the order list screens extend.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders;

import su.zenlebex.client258_XanDriver.foreground.BaseFragment;

abstract class OrdersBaseFragment extends BaseFragment {
}
