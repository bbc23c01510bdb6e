/*
 * A singleton builder that renders QR codes into black-and-white bitmaps with ZXing. Callers set
 * content, error correction level and margin through chained setters; build then encodes and
 * copies the module matrix into an ARGB pixel array. The single instance keeps these settings
 * between calls, so any value not set again carries over from the previous build.
 */
package su.zenlebex.client258_XanDriver.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrCodeGenerator {

    /**
     * Created once, so width and height come from the first Context's display and are never
     * updated.
     */
    private static QrCodeGenerator instance;
    private String content;
    private int margin;
    private int height, width;
    private ErrorCorrectionLevel errorCorrectionLevel;

    private QrCodeGenerator(Context context) {
        // Example: a 1080x1920 display gives height 1920 / 2.4 = 800 and width 1080 / 1.3,
        // truncated to 830.
        height = (int) (context.getResources().getDisplayMetrics().heightPixels / 2.4D);
        width = (int) (context.getResources().getDisplayMetrics().widthPixels / 1.3D);
        CrashlyticsLogger.logError("Dimension = %s", "" + height);
        CrashlyticsLogger.logError("Dimension = %s", "" + width);
    }

    private Bitmap renderBitmap() {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Hints request UTF-8 so non-ASCII content encodes, plus the chosen correction level and
        // quiet-zone margin.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
        hints.put(EncodeHintType.MARGIN, margin);

        try {
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bm = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // Row-major layout: module (x, y) goes to index y * width + x; set modules become
            // opaque black and the rest opaque white.
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bm.get(x, y))
                        pixels[y * width + x] = 0xff000000;
                    else
                        pixels[y * width + x] = 0xffffffff;
                }
            }

            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static QrCodeGenerator getInstance(Context context) {
        if (instance == null) {
            instance = new QrCodeGenerator(context);
        }

        return instance;
    }

    public Bitmap build() {
        return renderBitmap();
    }

    public QrCodeGenerator setContent(String content) {
        this.content = content;
        return this;
    }

    public QrCodeGenerator setErrorCorrectionLevel(ErrorCorrectionLevel errorCorrectionLevel) {
        this.errorCorrectionLevel = errorCorrectionLevel;
        return this;
    }

    public QrCodeGenerator setMargin(int margin) {
        this.margin = margin;
        return this;
    }
}
