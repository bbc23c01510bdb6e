/*
 * Shows the running taximeter for the current order and lets the driver change the rate, edit
 * extras, pause, start stand time, view order details and finish the order, each action going to
 * the bound service. Live figures arrive through a "SkatServiceState" event subscription set up in
 * onResume. Each event for the matching order id first stores the new total fare on the order and
 * then redraws the counters through updateTaximeter. Rate changes come back through a remote
 * callback stub, registered when the service becomes ready and unregistered on disconnect, and are
 * posted to the main thread before the order is reapplied.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.state;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.authorized.ServiceHelper;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.BaseOrderFragment;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.h.OrderFinishFragment;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.model.GlobalExtra;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.Rate;
import su.zenlebex.client258_XanDriver.model.TaximeterData;
import su.zenlebex.client258_XanDriver.service.SkatTaximeterCallback;
import su.zenlebex.client258_XanDriver.taxometr.TaxometrResult;
import su.zenlebex.client258_XanDriver.ui.widgets.extras.ExtrasDialog;
import su.zenlebex.client258_XanDriver.ui.widgets.route.RouteToggleView;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;

public class OrderInProcessFragment extends BaseOrderFragment implements ServiceHelper.ServiceCallbacks {
    /**
     * Read from the "taxometr_multi" flag; when set, finishing without a price prompt first shows
     * a details hint toast.
     */
    boolean multiTaxometr;
    /**
     * Read from "taxometr_pause"; every taximeter redraw uses it to show or hide the pause button.
     */
    boolean pauseEnabled;
    /**
     * Read from "showrate"; updateViews uses it to show or hide the stand and distance cost lines.
     */
    boolean rateVisible;
    /**
     * Created in onCreate before the base onCreate runs; the same instance is passed to both
     * register and unregister, so the service can match the two calls.
     */
    SkatTaximeterCallback.Stub taxometrListener;
    /**
     * Bound to the main looper so work from remote callbacks, which arrive on a binder thread, can
     * touch the order and views safely.
     */
    Handler mainHandler;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_in_process;

    }

    /**
     * Refreshes the rate name, extras state, fare and cost-line visibility from the order; it does
     * nothing until both the root view and the order exist.
     */
    @Override
    public void updateViews() {
        super.updateViews();
        if (null == rootView) {
            return;
        }

        if (null == order) {
            return;
        }

        Button btnRate = rootView.findViewById(R.id.rateName);
        // Falls back to the generic rate label when the order carries no tariff.
        btnRate.setText(order.hasTariff() ? order.getTariff().getName() : requireContext().getString(R.string.rate));

        Button btnExtras = rootView.findViewById(R.id.orderExtrasButton);
        // The activated state marks that extras are already attached to the order.
        btnExtras.setActivated(order.hasExtras());

        TextView taximeterPriceText = rootView.findViewById(R.id.taximeterPriceText);
        // The English locale keeps a dot as the decimal separator, so a fare of 125.5 is shown as
        // "125.50".
        taximeterPriceText.setText(String.format(Locale.ENGLISH, "%.2f", order.getTotalFare()));

        rootView.<TextView>findViewById(R.id.standCostText).setVisibility(rateVisible ? View.VISIBLE : View.GONE);
        rootView.<TextView>findViewById(R.id.distanceCostText).setVisibility(rateVisible ? View.VISIBLE : View.GONE);
    }

    public void createTaxometrListener() {
        // Only onRateUpdated does anything; the other callbacks are empty, and taximeter figures
        // reach this screen through the event subscription in onResume instead.
        taxometrListener = new SkatTaximeterCallback.Stub() {
            @Override
            public void onTaximeterData(int orderId, TaximeterData taximeterData) {
            }

            @Override
            public void onResultReady(Order order, TaxometrResult result) {

            }

            @Override
            public void onOrderUpdate(Order order) {

            }

            @Override
            public void onRateUpdated(int orderId, Rate rate) {
                // Rate updates for any other order are ignored; the comparison reads the
                // fragment's current order.
                if (orderId != OrderInProcessFragment.this.order.getId()) {
                    return;
                }
                // Posted to the main thread because it changes the order and, through setOrder,
                // the views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        order.setTariff(rate);
                        // Hands the updated order back through setOrder so the screen shows the
                        // new tariff.
                        setOrder(order);
                    }
                });
            }
        };
    }

    public void changeRate() {
        // With "no_rate_change" set, only a toast appears; onCreateView also disables the rate
        // button for the same flag.
        if (PrefsReader.readFlag(prefs, "no_rate_change")) {
            Toast.makeText(requireContext(), R.string.there_is_no_avialable_rates, Toast.LENGTH_SHORT).show();
            return;
        }

        // The driver's choice comes back through onRateSelected.
        ServiceHelper.showRateDialog(this, service);
    }

    /**
     * Loads the global extras from the service and opens the extras dialog for the current order;
     * if the remote call fails, the error is only logged and no dialog appears.
     */
    public void showExtras() {
        if (!checkServiceAvailable()) return;
        if (null == order) return;

        try {
            List<GlobalExtra> extras = service.getGlobalExtras();
            ExtrasDialog dialog = new ExtrasDialog(requireContext(), service, order);
            dialog.adapter.setExtras(extras);
            dialog.show();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each block is followed by an empty entry, so joining with "<br/>" leaves a blank line
     * between blocks; for example ["Economy", "", "details", "", "note"] becomes
     * "Economy<br/><br/>details<br/><br/>note".
     */
    public void showOrderInfo() {
        if (null == order) return;

        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(requireContext());
            dlg.setTitle(R.string.order_info);
            List<String> msg = new ArrayList<>();

            // The service name is added only when it is present and not empty.
            if (order.hasService() && !CommonUtils.isEmpty(order.getService().getName())) {
                msg.add(order.getService().getName());
                msg.add("");
            }

            if (order.hasClient()) {
                String clientInfo = order.getClientDetails(requireContext());
                if (clientInfo != null) {
                    msg.add(clientInfo);
                    msg.add("");
                }
            }

            msg.add(order.getNote());

            String message = TextUtils.join("<br/>", msg);
            // The joined text is parsed as HTML, so markup in the note or client details is
            // rendered.
            dlg.setMessage(Html.fromHtml(message));
            dlg.setPositiveButton("OK", null);
            AlertDialog dialog = dlg.show();
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            // Any failure while building or showing the dialog is logged, and the dialog may not
            // appear.
            e.printStackTrace();
        }
    }

    /**
     * Sends the pause request for this order; the button label follows isPaused in the next
     * taximeter data rather than being flipped here.
     */
    public void togglePause() {
        if (!checkServiceAvailable()) return;
        try {
            service.pauseTaximeter(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void confirmStop() {
        // confirmStart comes from the base class; when it is set, stopping needs a yes in the
        // dialog, otherwise the order finishes at once.
        if (confirmStart) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(requireContext());
            dlg.setTitle(R.string.confirmation);
            dlg.setMessage(R.string.stop_taxometer_confirm);
            dlg.setIcon(android.R.drawable.ic_dialog_alert);
            dlg.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    stopTaxometer();
                }
            });
            dlg.setNegativeButton(android.R.string.no, null);
            dlg.show();
        } else {
            stopTaxometer();
        }
    }

    /**
     * Wired to the stand button, which updateTaximeter shows only while stand time is inactive and
     * the stop time is zero.
     */
    public void activateStand() {
        if (!checkServiceAvailable()) return;
        try {
            service.resumeTaximeter();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one of two paths: with "askEnterPrice" set, it opens the finish dialog prefilled with
     * the current fare and does not call finishOrder here; otherwise it shows the optional
     * multi-taximeter hint and then asks the service to finish the order.
     */
    public void stopTaxometer() {
        if (!checkServiceAvailable()) return;

        if (PrefsReader.readFlag(prefs, "askEnterPrice")) {
            OrderFinishFragment.showFinishDialog(getChildFragmentManager(), order.getId(), order.getTotalFare().doubleValue());
            return;
        }

        if (multiTaxometr) {
            Toast.makeText(requireContext(), R.string.details_hint, Toast.LENGTH_SHORT).show();
        }

        try {
            service.finishOrder(order.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when taximeter graphics should be redraw
     *
     * @param taximeterData data to display
     */
    public void updateTaximeter(TaximeterData taximeterData) {
        if (null == rootView) {
            return;
        }

        try {

            final TextView taximeterPriceText = rootView.findViewById(R.id.taximeterPriceText);
            // The price arrives in hundredths: 12345 is shown as "123.45", while 12300 has no
            // remainder and is shown as "123".
            final double priceValue = (double) taximeterData.getPrice() / 100;
            taximeterPriceText.setText(((taximeterData.getPrice() % 100) == 0) ? String.valueOf((int) taximeterData.getPrice() / 100) : String.format(Locale.ENGLISH, "%.2f", priceValue));

            final TextView currencyText = rootView.findViewById(R.id.currencyText);
            if (null != currencyText)
                currencyText.setText(AppConfig.getInstance(requireContext()).currency);

            // Splits the seconds into hours, minutes and seconds; for example 3725 gives 1, 2 and
            // 5, shown as "01:02:05".
            int standSeconds = taximeterData.getStandTime() % 60;
            int standMinutes = (taximeterData.getStandTime() / 60) % 60;
            int standHours = taximeterData.getStandTime() / (60 * 60);

            rootView.<TextView>findViewById(R.id.standTimeText)
                    .setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", standHours, standMinutes, standSeconds));

            // Total time uses the same split as stand time.
            int allSeconds = taximeterData.getAllTime() % 60;
            int allMinutes = (taximeterData.getAllTime() / 60) % 60;
            int allHours = taximeterData.getAllTime() / (60 * 60);

            rootView.<TextView>findViewById(R.id.totalTimeText)
                    .setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", allHours, allMinutes, allSeconds));

            // The distance is divided by 1000 for the km label, so 2500 is shown as "2.50 km".
            rootView.<TextView>findViewById(R.id.distanceText).setText(
                    String.format(Locale.ENGLISH, "%.2f km", taximeterData.getDistance() / 1000f));

            // Shows the stop count with the speed rounded to whole km/h, for example "3 (42
            // km/h)".
            rootView.<TextView>findViewById(R.id.stopPauseText)
                    .setText(String.format(Locale.ENGLISH, "%d (%.0f km/h)",
                            taximeterData.getStopTime(), taximeterData.getSpeed()));

            final TextView discountText = rootView.<TextView>findViewById(R.id.discountText);
            discountText.setText(taximeterData.getDescription());
            // The description line is hidden when it is blank.
            discountText.setVisibility(CommonUtils.isBlank(discountText.getText()) ? View.GONE : View.VISIBLE);

            // The format strings come from resources, so their placeholders must match the cost
            // values passed here.
            rootView.<TextView>findViewById(R.id.distanceCostText).setText(String.format(getString(R.string.km_label), taximeterData.getDistanceCost()));
            rootView.<TextView>findViewById(R.id.standCostText).setText(String.format(getString(R.string.stand_label), taximeterData.getStandCost()));

            final Button btnStandActivate = rootView.<Button>findViewById(R.id.standActivateButton);
            // The stand button appears only when stand time is not running and no stop time has
            // been counted.
            btnStandActivate.setVisibility(!taximeterData.isStandTimeActive() &&
                    taximeterData.getStopTime() == 0 ? View.VISIBLE : View.GONE);

            final Button btnPause = rootView.<Button>findViewById(R.id.pauseButton);
            btnPause.setVisibility(pauseEnabled ? View.VISIBLE : View.GONE);

            if (taximeterData.isPaused()) {
                btnPause.setText(R.string.start);
            } else {
                btnPause.setText(R.string.pause);
            }

            final LinearLayout drawer = rootView.findViewById(R.id.backgroundLayout);
            // The background layout is disabled for as long as the taximeter is paused.
            drawer.setEnabled(!taximeterData.isPaused());

            final TextView statusText = rootView.findViewById(R.id.orderStatusText);
            if (null != statusText) {
                // The colour is reset first because only the stand branch sets the note colour;
                // without the reset, that colour would stay after stand time ends.
                statusText.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
                if (taximeterData.isStandTimeActive()) {
                    statusText.setText(R.string.stand);
                    statusText.setTextColor(ThemeUtils.getThemeColor(getContext(), R.attr.noteFontColor));
                } else if (taximeterData.isPaused()) {
                    statusText.setText(R.string.pause);
                } else {
                    statusText.setText(order.getStatusText(getContext()));
                }

                // The status line is hidden when the order returns blank status text.
                statusText.setVisibility(CommonUtils.isBlank(statusText.getText()) ? View.GONE : View.VISIBLE);
            }
        } catch (IllegalStateException ignored) {
            // fragment is not attached
        }
    }

    /**
     * Receives the rate picked in the rate dialog and sends its id to the service; the confirmed
     * rate later arrives through onRateUpdated.
     */
    @Override
    public void onRateSelected(Rate rate) {
        if (!checkServiceAvailable()) {
            return;
        }

        try {
            service.changeRate(rate.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and the listener are created before the base onCreate, so both exist before
        // any later lifecycle step uses them.
        mainHandler = new Handler(requireContext().getMainLooper());
        createTaxometrListener();
        super.onCreate(savedInstanceState);
        // These flags are read only here, so a preference change takes effect only when the
        // fragment is created again.
        pauseEnabled = PrefsReader.readFlag(prefs, "taxometr_pause");
        rateVisible = PrefsReader.readFlag(prefs, "showrate");
        multiTaxometr = PrefsReader.readFlag(prefs, "taxometr_multi");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; click wiring is skipped if it returns no view.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (null != view) {

            RouteToggleView routeView = view.findViewById(R.id.orderRoute);
            // The route view starts in its toggled state on this screen.
            routeView.setToggled(true);

            final Button btnRate = view.findViewById(R.id.rateName);
            // The rate and extras buttons are disabled by their own preference flags, in addition
            // to the check inside changeRate.
            btnRate.setEnabled(!PrefsReader.readFlag(prefs, "no_rate_change"));
            btnRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeRate();
                }
            });

            final Button btnExtras = view.findViewById(R.id.orderExtrasButton);
            btnExtras.setEnabled(!PrefsReader.readFlag(prefs, "no_extras_change"));
            btnExtras.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showExtras();
                }
            });

            final TextView taximeterPriceText = view.findViewById(R.id.taximeterPriceText);
            taximeterPriceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the price opens the billing dialog from the base class.
                    showBillingDialog();
                }
            });

            final Button btnStand = view.findViewById(R.id.standActivateButton);
            btnStand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activateStand();
                }
            });

            final Button btnShowOrderInfo = view.findViewById(R.id.taxShowInfoButton);
            btnShowOrderInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOrderInfo();
                }
            });

            final Button btnStop = view.findViewById(R.id.orderStopButton);
            btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmStop();
                }
            });

            final Button btnPause = view.findViewById(R.id.pauseButton);
            btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePause();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The event subscription is created on the activity each time the fragment resumes.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                serviceEvents.listen("SkatServiceState", 5, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        // Setting the class loader lets the bundle unparcel TaximeterData, a
                        // custom Parcelable.
                        resultData.setClassLoader(TaximeterData.class.getClassLoader());
                        int orderId = resultData.getInt("orderId");

                        // Events for other orders are dropped, and events without data are
                        // ignored.
                        if (orderId != order.getId()) {
                            return;
                        }

                        TaximeterData data = resultData.getParcelable("data");
                        if (data == null) {
                            return;
                        }

                        // The price in hundredths becomes the order's total fare, so 12345 is
                        // stored as 123.45; updateViews and the finish dialog read this value.
                        order.setTotalFare(BigDecimal.valueOf((double) data.getPrice() / 100.0d));
                        updateTaximeter(data);
                    }
                });
            }
        });
    }

    /**
     * Registers the rate listener once the base class reports the service ready; nothing is
     * registered while the service is null.
     */
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        if (null == service) {
            return;
        }

        try {
            service.registerTaximeterListener(taxometrListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unregisters the same listener instance when the service disconnects; a remote failure is
     * only logged.
     */
    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (null == service) {
            return;
        }

        try {
            service.unregisterTaximeterListener(taxometrListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
