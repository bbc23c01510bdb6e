/*
 * Shows the bottom panel for the active order, with its address, fare, currency and a status line
 * for stand time, pause or order status. The order comes from the "SkatServiceState" event with
 * code 4, and fare updates for that same order come from a taximeter callback. The order and its
 * pause and stand flags are kept in fields so that bindOrder can run before the view exists and be
 * replayed in onCreateView. Visibility depends both on holding an order and on the current
 * navigation destination, checked by the destination listener and again in bindOrder. The first
 * time the panel becomes visible a one-time showcase points at it, and a tap opens orderFragment
 * for the order.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.statuspanel;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.TaximeterData;
import su.zenlebex.client258_XanDriver.service.SkatTaximeterCallback;
import su.zenlebex.client258_XanDriver.taxometr.TaxometrResult;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;
import su.zenlebex.client258_XanDriver.common.StatusChecks;

/**
 * Статус заказа внизу на экране.
 * <p>
 * Нажатие на него переключает на статус заказа.
 * <p>
 * Если пришел новый заказ и запущено окечательное подтверждение, то заказ не отображается.
 */

public class ActiveOrderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * В каких состояниях не показываем панельку
     */
    private static final List<Integer> hidingStateIds = Arrays.asList(
            R.id.orderAskFragment,
            R.id.orderFragment,
            R.id.orderChatChannelFragment
    );

    private static final List<Integer> otherStateIds = Arrays.asList(
            R.id.orderAskFragment,
            R.id.orderFragment,
            R.id.orderChatChannelFragment
    );
    /**
     * Reacts only to later destination changes; on a non-hiding destination the panel is shown
     * again only when an order is held, so it never shows empty.
     */
    NavController.OnDestinationChangedListener navListener = new NavController.OnDestinationChangedListener() {
        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            if (hidingStateIds.contains(destination.getId())) {
                panelView.setVisibility(View.GONE);
            } else {
                if (order != null) {
                    panelView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Main-looper handler built in onCreate; taximeter updates are posted through it before
     * touching views.
     */
    Handler handler;
    /**
     * Представление этой вкладки
     */
    View panelView;
    /**
     * Активный заказ
     */
    Order order;
    /**
     * Пауза/стоимость в движении
     */
    boolean isPaused;
    /**
     * Простой начался
     */
    boolean isStanding;
    SkatTaximeterCallback.Stub orderListener;

    /**
     * Проверка на то, на каком статусе находимся.
     */
    private boolean isPanelAllowed() {
        // Without navController, or when its getCurrentDestination() is null, the panel counts as not allowed and
        // stays hidden.
        if (navController == null || navController.getCurrentDestination() == null) {
            return false;
        }

        // Example: while the current destination is orderFragment, the check fails and bindOrder
        // hides the panel.
        return !hidingStateIds.contains(navController.getCurrentDestination().getId());
    }

    public static ActiveOrderFragment newInstance() {
        return new ActiveOrderFragment();
    }

    /**
     * Of the callback methods, only onTaximeterData acts; the others are left empty.
     */
    public void createOrderListener() {
        orderListener = new SkatTaximeterCallback.Stub() {
            @Override
            public void onOrderUpdate(Order order) {

            }

            @Override
            public void onResultReady(Order order, TaxometrResult taxometrResult) {
            }

            @Override
            public void onTaximeterData(int orderId, TaximeterData data) {
                // Reads the field once, so the id check and the posted runnable both work on the
                // same object even if bindOrder replaces the field in between.
                final Order currentOrder = ActiveOrderFragment.this.order;
                if (currentOrder == null) {
                    return;
                }

                // Data for any other order id is dropped.
                if (orderId != currentOrder.getId()) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Price arrives in hundredths; for example, 12345 becomes a total fare of
                        // 123.45.
                        currentOrder.setTotalFare(BigDecimal.valueOf(data.getPrice() / 100.0));
                        try {
                            // bindOrder calls requireContext, which throws IllegalStateException
                            // when the fragment is detached; a late update is then dropped.
                            bindOrder(currentOrder, data.isPaused(), data.isStandTimeActive());
                        } catch (IllegalStateException ignored) {

                        }
                    }
                });

            }

            @Override
            public void onRateUpdated(int orderId, Rate rate) {

            }
        };
    }

    /**
     * Normalises the order, stores the state, then updates the address, price, currency, highlight
     * and status text. Finally it decides visibility and whether to show the showcase. Callers
     * pass the flags they want kept, and a null order hides the panel.
     */
    public void bindOrder(Order order, boolean isPaused, boolean isStandTimeActive) {
        // An order that fails StatusChecks.isNotOneOrFive is treated as no order, so the panel
        // hides just as it does for null.
        if (order == null || !StatusChecks.isNotOneOrFive(order.getStatus())) {
            order = null;
        }

        this.order = order;
        this.isPaused = isPaused;
        this.isStanding = isStandTimeActive;

        // State is stored before this check so that onCreateView can bind it once the view is
        // inflated.
        if (panelView == null) {
            return;
        }

        if (this.order == null) {
            panelView.setVisibility(View.GONE);
            return;
        }

        TextView addressView = panelView.findViewById(R.id.activeOrderAddress);
        // Shows the destination when it has text, otherwise the pickup point; with neither, the
        // text is empty.
        if (this.order.getTo() == null || CommonUtils.isEmpty(this.order.getTo().toString())) {
            String shortAddress = this.order.getFrom() == null ? "" : this.order.getFrom().toString();
            addressView.setText(shortAddress);
        } else {
            String shortAddress = this.order.getTo() == null ? "" : this.order.getTo().toString();
            addressView.setText(shortAddress);
        }

        // отображение цены и валюты
        LinearLayout priceContainer = panelView.findViewById(R.id.priceContainer);
        TextView priceView = panelView.findViewById(R.id.activeOrderPrice);
        // The price block shows only for a positive total; a zero fare hides it, along with its
        // currency.
        if (this.order.getTotalFare().compareTo(BigDecimal.ZERO) > 0) {
            priceView.setText(AppConfig.formatPrice(requireContext(), this.order.getTotalFare(), false));
            priceContainer.setVisibility(View.VISIBLE);
        } else {
            priceContainer.setVisibility(View.GONE);
        }

        TextView currency = panelView.findViewById(R.id.currencyText);
        currency.setText(AppConfig.getInstance(App.getAppContext()).currency);

        // подсвечивать активный заказ
        LinearLayout activeLayout = panelView.findViewById(R.id.activeOrderLayout);
        // Stand time sets the hovered state and pause clears the enabled state, so the layout's
        // state drawables can show each one.
        activeLayout.setHovered(isStandTimeActive);
        activeLayout.setEnabled(!isPaused);
        TextView statusView = panelView.findViewById(R.id.activeOrderState);
        // Stand time takes priority over pause; with both flags true the text reads the stand
        // string.
        if (isStandTimeActive) {
            statusView.setText(R.string.stand);
        } else if (isPaused) {
            statusView.setText(R.string.pause);
        } else {
            statusView.setText(order.getStatusText(getContext()));
        }

        // Runs after the views are filled, so a panel hidden by destination still has current
        // contents when the navigation listener shows it again.
        if (!isPanelAllowed()) {
            panelView.setVisibility(View.GONE);
            return;
        }

        // The showcase is attempted only when the panel goes from GONE to VISIBLE, not on every
        // fare update.
        boolean needShowShowcase = panelView.getVisibility() == View.GONE;
        panelView.setVisibility(View.VISIBLE);

        // показ показкейза
        if (needShowShowcase) {
            // The "activeOrderPopup" key makes FancyShowCaseView show it at most once.
            // requireActivity throws IllegalStateException when detached, which skips the
            // showcase.
            try {

                FancyShowCaseView.Builder builder = new FancyShowCaseView
                        .Builder(requireActivity())
                        .title(getString(R.string.showcase_active_order))
                        .enableAutoTextPosition()
                        .focusOn(panelView)
                        .focusShape(me.toptas.fancyshowcase.FocusShape.ROUNDED_RECTANGLE)
                        .showOnce("activeOrderPopup")
                        .fitSystemWindows(true);

                FancyShowCaseView view = builder.build();
                view.show();

            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // With no order the tap is ignored; otherwise the order's id is passed as "orderId".
        if (order == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putInt("orderId", order.getId());
        navigateTo(R.id.orderFragment, args, NavOptionsHelper.defaultNavOptions());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The handler must exist before createOrderListener, since the callback posts to it.
        handler = new Handler(requireContext().getMainLooper());
        createOrderListener();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        panelView = inflater.inflate(R.layout.fragment_active_order_panel, container, false);
        // Replays any state received while there was no view, then makes the whole panel the tap
        // target.
        bindOrder(order, isPaused, isStanding);
        panelView.setOnClickListener(this);
        return panelView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes to "SkatServiceState" with code 4 on each resume. An empty bundle means there
        // is no active order, and the current pause and stand flags are kept.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                serviceEvents.listen("SkatServiceState", 4,
                        new EventReceiver.EventCallback() {
                            @Override
                            public void onResult(int resultCode, Bundle resultData) {

                                // The class loader must be set before getParcelable, or the Order
                                // parcelable cannot be unmarshalled.
                                resultData.setClassLoader(Order.class.getClassLoader());

                                Order newActiveOrder = resultData.isEmpty() ? null : (Order)
                                        resultData.getParcelable("activeOrder");

                                try {
                                    bindOrder(newActiveOrder, isPaused, isStanding);
                                } catch (IllegalStateException ignored) {

                                }

                            }
                        }
                );

            }
        });
    }

    @Override
    public void onStart() {
        // Added in onStart and removed in onStop, so the listener only acts while the fragment is
        // started.
        navController.addOnDestinationChangedListener(navListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        navController.removeOnDestinationChangedListener(navListener);
        super.onStop();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        try {
            // Registers the taximeter callback once the service is bound; onServiceDisconnected
            // removes the same instance.
            service.registerTaximeterListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (service == null) {
            return;
        }

        try {
            service.unregisterTaximeterListener(orderListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
