/*
 * Manages a report's photo files in an app-specific external pictures folder, keeping one file per
 * step index in the files list. getTempFile returns the file for an index or reserves a new unique
 * .jpg path. compressImage rewrites that file in place as a downscaled, upright JPEG. The folder
 * can be emptied at construction or later through clearTempDir.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class TempFileManager {
    public static String TAG = "TempFilesHelper";
    /**
     * The position in the list is the step index; an entry is replaced when its index is reused
     * and is never removed, not even by clearTempDir.
     */
    public List<File> files = new ArrayList<>();
    private File tempDir;

    public TempFileManager(boolean deleteOldFiles, Context context) {
        // Only clearTempDir creates this subfolder, so with deleteOldFiles false the subfolder
        // must already exist, or File.createTempFile will fail with an IOException.
        this.tempDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_report");
        if (deleteOldFiles) {
            clearTempDir();
        }
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the requested
     * size. Example: 4000x3000 against 1024x1024 halves to 2000x1500; at 1 both halves reach 1024,
     * so the size becomes 2; then 1500/2 is 750 and the loop stops, giving 2 and a decode of about
     * 2000x1500. An image already within bounds gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Maps EXIF orientation values 3, 6 and 8 to clockwise degrees; a missing tag defaults to 1,
     * which, like the mirrored values, gives 0.
     */
    private static int readExifRotation(Uri photo) throws IOException {
        ExifInterface exif = new ExifInterface(photo.getPath());
        switch (exif.getAttributeInt("Orientation", 1)) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    // Downscales the photo, applies its EXIF rotation and overwrites the file as JPEG
    public void compressImage(ContentResolver resolver, int index) {
        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;
        FileOutputStream stream = null;
        try {
            File photoFile = getTempFile(index);
            int rotation = readExifRotation(Uri.fromFile(photoFile));
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so inSampleSize is chosen before any pixel
            // memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);
            options.inSampleSize = calculateInSampleSize(options, 1024, 1024);
            // RGB_565 uses two bytes per pixel instead of four, which halves memory; JPEG output
            // has no alpha to lose.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

            Matrix matrix = new Matrix();
            if (rotation != 0) {
                matrix.postRotate(rotation);
            }
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            // The stream is opened only after decoding, because opening it truncates the file that
            // was just read.
            stream = new FileOutputStream(photoFile);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (Exception exc) {
            CrashlyticsLogger.logInfo(TAG, "Ошибка сжатия изображения: " + exc.getLocalizedMessage());
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (rotatedBitmap != null) {
                rotatedBitmap.recycle();
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exc) {
                    CrashlyticsLogger.logInfo(TAG, "Ошибка закрытия файла: " + exc.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * File.createTempFile makes an empty, uniquely named file, and deleting it keeps only the
     * unique path, so nothing exists there until something writes to it. add(index, ...) throws
     * IndexOutOfBoundsException when index is greater than the list size, so new indices must be
     * created in order from 0.
     */
    public File createTempFile(int index, String suffix) throws Exception {
        File photoFile = File.createTempFile("photo_sender_" + Integer.toString(index), suffix, this.tempDir);
        photoFile.delete();
        if (index < this.files.size()) {
            this.files.set(index, photoFile);
        } else {
            this.files.add(index, photoFile);
        }
        return photoFile;
    }

    /**
     * Reuses the path already stored for index, or else reserves a new .jpg path; either way it
     * does not check that the file exists.
     */
    public File getTempFile(int index) throws Exception {
        if (this.files.size() > index) {
            return this.files.get(index);
        }
        return createTempFile(index, ".jpg");
    }

    /**
     * Deletes only the folder's direct children, so subfolders that are not empty remain. A
     * missing folder is created instead; mkdir makes a single level, so its parent must exist.
     */
    public void clearTempDir() {
        if (!this.tempDir.exists()) {
            this.tempDir.mkdir();
            return;
        }
        try {
            String[] children = this.tempDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(this.tempDir, children[i]).delete();
            }
        } catch (Exception exc) {
            CrashlyticsLogger.logInfo(TAG, "Ошибка очистки временной директории: " + exc.getLocalizedMessage());
        }
    }
}
