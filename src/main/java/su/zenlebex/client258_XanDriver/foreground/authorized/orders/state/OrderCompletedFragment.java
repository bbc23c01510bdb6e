/*
 * Shows a completed order's total fare and currency, and lets the driver request a fiscal receipt
 * or close the order. Preferences read in onCreate decide whether the receipt button appears,
 * whether a cash or card choice is offered, and whether a receipt is requested automatically on
 * each resume. Receipt requests go to the bound service, and results come back through a callback
 * stub that is registered in onServiceReady and unregistered in onServiceDisconnected. Each
 * callback is posted to the main thread before any dialog or toast is shown. Closing asks the
 * service for a follow-up order and opens it, or falls back to the districts screen.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.state;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.AppConfig;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.authorized.orders.BaseOrderFragment;
import su.zenlebex.client258_XanDriver.service.SkatFiscalCallback;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;
import su.zenlebex.client258_XanDriver.util.ReceiptDialogs;

public class OrderCompletedFragment extends BaseOrderFragment {
    /**
     * Each of these four flags is set in onCreate and is true only when its stored preference
     * string is exactly "1".
     */
    boolean askPayMethod;
    boolean checkEnabled;
    boolean checkOnNoncash;
    boolean autoCheck;
    /**
     * Created in onCreate before super.onCreate runs, so it already exists when registration or
     * unregistration with the service happens.
     */
    SkatFiscalCallback.Stub serviceListener;
    /**
     * Bound to the main looper so that service callbacks can touch views and fragment managers on
     * the UI thread.
     */
    Handler mainHandler;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_order_completed;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void updateViews() {
        super.updateViews();

        if (rootView == null) { return; }

        TextView priceText = rootView.findViewById(R.id.orderPrice);
        if (priceText != null) {
            priceText.setText(order.getTotalFare().toString());

            // The text is read back after it is set, so a fare that renders as blank hides the
            // price; the container then copies that visibility so no empty row is left behind.
            priceText.setVisibility(CommonUtils.isBlank(priceText.getText()) ? View.GONE : View.VISIBLE);

            LinearLayout priceContainer = rootView.findViewById(R.id.orderPriceContainer);
            if (priceContainer != null) {
                priceContainer.setVisibility(priceText.getVisibility());
            }
        }

        TextView currencyText = rootView.findViewById(R.id.currencyText);
        if (currencyText != null) {
            currencyText.setText(AppConfig.getInstance(requireContext()).currency);
        }
    }

    public void initServiceListener() {
        serviceListener = new SkatFiscalCallback.Stub() {
            @Override
            public void onFiscalCode(int errorCode) {
                // Stub callbacks can arrive on a binder thread, so the dialog work is posted to
                // the main handler instead of running here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ReceiptDialogs.showResult(requireContext(), getChildFragmentManager(), errorCode);
                    }
                });
            }

            @Override
            public void onFiscalMessage(final int orderId, final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The message must be a JSON object with a string "qrCode"; bad JSON
                            // or a missing key lands in the catch, which logs it and shows an
                            // update error.
                            JSONObject doc = new JSONObject(message);
                            String qrcode = doc.getString("qrCode");

                            ReceiptDialogs.showQrCode(getChildFragmentManager(), orderId, qrcode);
                        } catch (Exception ex) {
                            CrashlyticsLogger.logException("CompletedViewFragment", ex);
                            Toast.makeText(requireContext(), R.string.update_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
    }

    /**
     * closeOrder returns the id of an order to show next; only a positive id opens the order
     * screen. Zero, a negative id, an unavailable service or a RemoteException all fall through to
     * the districts screen.
     */
    public void onCloseOrder() {
        // Пробуем перейти на активный заказ
        if (checkServiceAvailable()) {
            try {
                int orderId = service.closeOrder(order.getId());
                if (orderId > 0) {
                    CrashlyticsLogger.logDebug("CompletedViewFragment", "Show order #" + orderId);
                    Bundle bundle = new Bundle();
                    bundle.putInt("orderId", orderId);
                    navigateTo(R.id.orderFragment, bundle, NavOptionsHelper.optionsFor(navController));
                    return;
                }
            } catch (RemoteException ex) {
                // Do nothing
            }
        }
        navigateTo(R.id.action_orderFragment_to_districtsFragment);
    }

    public void onReceiptClick() {
        if (!checkServiceAvailable()) { return; }

        // Without the pay-method prompt, every receipt is requested as cash.
        if (!askPayMethod) {
            try {
                service.requestReceipt(order.getId(), true);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }

            return;
        }

        final CharSequence[] items = new CharSequence[] {
                requireContext().getString(R.string.cash),
                requireContext().getString(R.string.credit_card)
        };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
        alertDialogBuilder.setTitle(R.string.choice_pay_method);
        alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The index matches the order of items: 0 is cash, 1 is card.
                boolean isCash = (item == 0);

                try {
                    service.requestReceipt(order.getId(), isCash);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
        });
        Dialog optionsDialog = alertDialogBuilder.create();
        optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        optionsDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and listener are built before the base onCreate so both exist before
        // anything the base class starts can use them.
        mainHandler = new Handler(requireContext().getMainLooper());
        initServiceListener();

        super.onCreate(savedInstanceState);

        prefs = App.getPreferences();
        // For example, a stored "1" gives true, while "0", a missing key or "true" give false.
        askPayMethod = Objects.equals(prefs.getString("ask_pay_method", "0"), "1");
        autoCheck = Objects.equals(prefs.getString("auto_check", "0"), "1");
        checkEnabled = Objects.equals(prefs.getString("check_enable", "0"), "1");
        checkOnNoncash = Objects.equals(prefs.getString("check_enable_on_noncash", "0"), "1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) { return view; }

        Button receiptButton = view.findViewById(R.id.receiptButton);
        // For example, with receipts enabled and order id 5 on a noncash order, the button is
        // shown only if receipts on noncash orders are also enabled. An id of 0 or less always
        // hides it.
        if (checkEnabled && order.getId() > 0 && (!order.isNoncash() || checkOnNoncash)) {
            receiptButton.setVisibility(View.VISIBLE);
        } else {
            receiptButton.setVisibility(View.GONE);
        }
        receiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReceiptClick();
            }
        });

        Button closeButton = view.findViewById(R.id.orderCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseOrder();
            }
        });

        TextView priceText = view.findViewById(R.id.orderPrice);
        priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBillingDialog();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so each return to this screen issues another receipt request,
        // or shows the pay-method dialog again.
        if (autoCheck) { onReceiptClick(); }
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();

        try {
            service.registerFiscalListener(serviceListener);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // Unregistering needs a live service reference; without one there is nothing to unregister
        // from.
        if (service == null) { return; }

        try {
            service.unregisterFiscalListener(serviceListener);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
}
