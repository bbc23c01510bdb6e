/*
 * Shows a dialog where the driver confirms or edits the final price of an order. showFinishDialog
 * builds it through newInstance and adds it by tag. onCreate reads the order id and initial price
 * back from the arguments, and onCreateView pre-fills the price field and wires the buttons.
 * Pressing OK calls onClick, which dismisses the dialog and sends the entered price to the
 * inherited service; if the text is not a number, it finishes the order by its id instead.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.h;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseDialogFragment;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class OrderFinishFragment extends BaseDialogFragment implements View.OnClickListener {
    View dialogView;
    int orderId;
    double initialPrice;

    public static OrderFinishFragment newInstance(int orderId, double initialPrice) {
        OrderFinishFragment fragment = new OrderFinishFragment();
        Bundle args = new Bundle();
        args.putInt("orderId", orderId );
        args.putDouble("initialPrice", initialPrice );
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The transaction adds the fragment without a container view, so it appears only as a dialog;
     * commit schedules it rather than running it at once.
     */
    public static void showFinishDialog(FragmentManager fragmentManager, int orderId, double initialPrice) {
        OrderFinishFragment dialogFragment = OrderFinishFragment.newInstance(orderId, initialPrice);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add( dialogFragment, "OrderFinishDialogFragment" );
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        orderId = args.getInt("orderId");
        initialPrice = args.getDouble("initialPrice");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.fragment_order_finish_dialog, container, false);
        EditText orderPriceEdit = dialogView.findViewById(R.id.orderPrice);
        // String.valueOf of a double always has a decimal part, so 350 appears as "350.0";
        // parseDouble in onClick reads that form back.
        orderPriceEdit.setText(String.valueOf(initialPrice));

        Button btn = dialogView.findViewById(R.id.cancelButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderFinishFragment.this.dismiss();
            }
        });
        btn = dialogView.findViewById(R.id.okButton);
        btn.setOnClickListener(this);

        return dialogView;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the price is read; this works because the field is
        // reached through the dialogView field.
        dismiss();

        EditText orderPriceEdit = dialogView.findViewById(R.id.orderPrice);

        // If the service is unavailable, the click only closes the dialog and nothing is sent.
        if ( checkServiceAvailable() == false) {
            return;
        }

        try {
            // An empty field or text such as "12,5" throws NumberFormatException and takes the
            // order-id path below.
            double price = Double.parseDouble(orderPriceEdit.getText().toString());
            service.finishCurrentOrder(price, false);
        } catch (NumberFormatException e) {
            // Price could not be parsed: finish the order by its id instead
            try {
                service.finishOrder(orderId);
            } catch (RemoteException ee) {
                CrashlyticsLogger.logException("OrderFinishDialogFragment", ee);
            }
        } catch (RuntimeException t) {
            // Unchecked exceptions are rethrown as they are, a RemoteException from
            // finishCurrentOrder is wrapped so it also propagates, and only other checked
            // exceptions are logged.
            throw t;
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            CrashlyticsLogger.logException("OrderFinishDialogFragment", e);
        }
    }
}
