/*
 * Full-screen camera scanner that returns the text of the first decoded barcode to its caller. The
 * camera starts in onResume only after the CAMERA permission is granted and stops in onPause, so
 * it runs only while the activity is in front. A decoded result is put in the "data" extra with
 * RESULT_OK before the activity finishes; a denied permission finishes it without a result, which
 * the caller sees as a cancel.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.Result;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class QRScannerActivity extends Activity
    implements ZXingScannerView.ResultHandler
{
    private ZXingScannerView scannerView;

    /**
     * Logs the text and the barcode format before returning the text to the caller.
     */
    @Override
    public void handleResult(Result result) {
        CrashlyticsLogger.logDebug("skat", result.getText());
        CrashlyticsLogger.logDebug("skat", result.getBarcodeFormat().toString());

        Intent data = new Intent();
        data.putExtra("data", result.getText());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a permission revoked while the activity was away is caught
        // again; the result handler is attached only after the permission is granted.
        Permissions.check(
            this,
            Manifest.permission.CAMERA,
            null,
            new PermissionHandler() {
                @Override
                public void onGranted() {
                    scannerView.setResultHandler(QRScannerActivity.this);
                    scannerView.setAutoFocus(true);
                    scannerView.startCamera();
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    Toast.makeText(
                        QRScannerActivity.this,
                        getString(R.string.insufficient_permissions),
                        Toast.LENGTH_LONG
                    ).show();
                    // Finishing without setResult leaves RESULT_CANCELED, which the caller treats
                    // as a failed scan.
                    finish();
                }
            }
        );
    }
}
