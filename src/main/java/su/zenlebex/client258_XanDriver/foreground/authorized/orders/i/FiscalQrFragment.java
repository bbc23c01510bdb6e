/*
 * Shows a dialog with a QR code image of a string passed as a fragment argument. onCreate reads
 * the string and starts a QrCodeTask, which builds the bitmap on a background thread and passes it
 * to showQrBitmap. Because the task may finish before or after the view exists, the bitmap is kept
 * in qrBitmap. onCreateView applies it if it is already there, and otherwise showQrBitmap sets it
 * on the dialog's image view.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.i;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseDialogFragment;
import su.zenlebex.client258_XanDriver.util.QrCodeGenerator;

public class FiscalQrFragment extends BaseDialogFragment {
    String qrData;
    /**
     * Null until the task delivers its result.
     */
    Bitmap qrBitmap;

    public FiscalQrFragment() {
        super();
    }

    public static FiscalQrFragment newInstance(String qr) {
        FiscalQrFragment fragment = new FiscalQrFragment();
        Bundle args = new Bundle();
        args.putString("qrData", qr);
        fragment.setArguments( args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        qrData = args.getString("qrData");

        QrCodeTask task = new QrCodeTask(this);
        // The task runs on every onCreate, so a recreated fragment builds the code again.
        task.execute(qrData);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fiscal_qr_dialog, container, false);
        if ( qrBitmap != null ) {
            ImageView imgView = view.findViewById(R.id.qrImageView);
            imgView.setImageBitmap(qrBitmap);
        }

        return view;
    }

    public void showQrBitmap(Bitmap theBitmap) {
        qrBitmap = theBitmap;
        Dialog dialog = getDialog();
        if ( dialog == null) {
            // With no dialog yet, the stored bitmap is picked up later by onCreateView.
            return;
        }

        ImageView imgView = dialog.findViewById(R.id.qrImageView);
        if ( imgView != null ) {
            imgView.setImageBitmap(qrBitmap);
        }
    }

    /**
     * A static nested class keeps no hidden outer reference; the fragment is passed in and held
     * explicitly.
     */
    public static class QrCodeTask extends AsyncTask<String, Void, Bitmap> {
        FiscalQrFragment fragment;

        public QrCodeTask(FiscalQrFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // requireContext throws IllegalStateException if the fragment is no longer attached
            // when the background work starts.
            QrCodeGenerator qr = QrCodeGenerator.getInstance( fragment.requireContext() );

            qr.setContent(strings[0]);
            // Level Q lets a scanner recover roughly a quarter of damaged code data.
            qr.setErrorCorrectionLevel(ErrorCorrectionLevel.Q);
            qr.setMargin(2);

            return qr.build();
        }

        @Override
        protected void onPostExecute(Bitmap theBitmap) {
            // onPostExecute runs on the main thread, so showQrBitmap may touch views.
            fragment.showQrBitmap(theBitmap);
        }
    }
}
