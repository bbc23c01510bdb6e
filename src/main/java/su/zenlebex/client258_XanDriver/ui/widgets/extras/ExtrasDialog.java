/*
 * Dialog for editing an order's extras through an ExtrasAdapter list. On OK it sends the selection
 * through ISkatService and stores the returned list on the order. The adapter is built in the
 * constructor, onCreate wires the list and buttons, and show reseeds the adapter from the order
 * every time. Cancel closes without touching the order.
 */
package su.zenlebex.client258_XanDriver.ui.widgets.extras;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.model.OrderExtra;
import su.zenlebex.client258_XanDriver.service.ISkatService;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class ExtrasDialog extends AlertDialog {

    public Order order;

    public ExtrasAdapter adapter;
    private ISkatService skatService;
    private Context context;

    public ExtrasDialog(Context context, ISkatService skatService, Order order) {
        super(context);
        this.skatService = skatService;
        this.context = context;
        this.order = order;
        adapter = new ExtrasAdapter(this.context, order);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_extras);
        ListView list = (ListView) findViewById(R.id.extras_list);
        list.setAdapter(adapter);
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtrasDialog.this.cancel();
            }
        });
        Button ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's live selection is set on the order first, then replaced by what
                // updateExtras returns. On RemoteException a toast appears and the dialog stays
                // open, with the order already holding the local selection. A null order or
                // service only logs a warning, and the dialog still closes.
                List<OrderExtra> changedExtras = ExtrasDialog.this.adapter.getSelectedExtras();
                if (ExtrasDialog.this.order != null) {
                    order.setExtras(changedExtras);
                    if (skatService != null) {
                        try {
                            ExtrasDialog.this.order.setExtras(skatService.updateExtras(changedExtras));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Extras could not be sent", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        CrashlyticsLogger.logWarning("ExtrasDialog", "Extras is not set because skatService is null");
                    }
                } else {
                    CrashlyticsLogger.logWarning("ExtrasDialog", "Extras is not set because order is null");
                }
                ExtrasDialog.this.dismiss();
            }
        });
    }

    /**
     * The adapter's lists are restored only when the bundle's "ExtrasDialog_shown" flag is true.
     * Neither the flag nor the lists are written in this class.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CrashlyticsLogger.logDebug("ExtrasDialog", "onRestoreInstanceState");
        if (savedInstanceState.getBoolean("ExtrasDialog_" + "shown")) {
            adapter.restoreState(savedInstanceState);
        }
    }

    /**
     * super.show runs first so the window exists. setOrder then resets the selection from the
     * order, so choices left from an earlier showing are dropped. Clearing the not-focusable flags
     * lets the window take keyboard focus, and the input mode asks for the soft keyboard.
     */
    @Override
    public void show() {
        super.show();
        adapter.setOrder(order);
        if (getWindow() != null) {
            TypedValue background = new TypedValue();
            if (context.getTheme().resolveAttribute(R.attr.backColor, background, true)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(background.data));
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
}
