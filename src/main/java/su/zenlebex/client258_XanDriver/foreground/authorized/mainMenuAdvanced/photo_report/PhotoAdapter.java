/*
 * Backs the photo report grid by keeping each PhotoItem next to a square thumbnail decoded from
 * its file, and draws both with an upload spinner and progress text. The items and bitmaps lists
 * run in parallel, one entry per position. Every method that adds, replaces or clears touches both
 * lists, and getView reads the bitmap at the same index as the item. Thumbnails come from a full
 * MediaStore decode, falling back to a subsampled BitmapFactory decode when that fails, and both
 * paths end in cropToSquare. The progress methods change the item's UploadState in place and call
 * notifyDataSetChanged so that getView redraws it.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class PhotoAdapter extends BaseAdapter {

    public static String TAG = "GridAdapter";
    private Context context;
    private List<PhotoItem> items;
    /**
     * Parallel to items. An entry is null when decoding was skipped or both decode paths failed,
     * which leaves that grid cell without an image.
     */
    private List<Bitmap> bitmaps;

    public PhotoAdapter(Context context) {
        super();
        this.context = context;
        this.items = new ArrayList<>();
        this.bitmaps = new ArrayList<>();
    }

    /**
     * With decodeBitmap false a null thumbnail is stored, so the cell stays empty until
     * replaceItem decodes the file.
     */
    public void addItem(PhotoItem photoItem, boolean decodeBitmap) {
        items.add(photoItem);
        Bitmap bm = null;
        if(decodeBitmap) {
            try {
                Uri uri = Uri.fromFile(photoItem.file);
                bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                bm = cropToSquare(bm);

            } catch (NullPointerException | IOException | OutOfMemoryError e) {
                CrashlyticsLogger.logWarning(TAG, e.toString());
                try {
                    bm = decodeSampled(photoItem.file);
                } catch (Exception | OutOfMemoryError e2) {
                    CrashlyticsLogger.logError(TAG, e2.toString());
                    String mess = "Не удалось создать уменьшенную копию изображения: " + e.getMessage();
                    Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
                    bm = null;
                }
            }
        }
        bitmaps.add(bm);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        this.bitmaps.clear();
        notifyDataSetChanged();
    }

    public PhotoItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Decodes the file scaled down to about 512 px on its longer side, then crops it to a square.
     */
    private Bitmap decodeSampled(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        // Sample size is the longer side divided by 512, floored and never below 1. For example,
        // 4000x3000 asks for 7, while 400x300 gives 0 and is raised to 1.
        opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 512);
        opts.inJustDecodeBounds = false;
        return cropToSquare(BitmapFactory.decodeFile(file.getAbsolutePath(), opts));
    }

    // Уменьшает до 512 px по большей стороне и обрезает по центру до квадрата
    public Bitmap cropToSquare(Bitmap bitmap){
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = 512;
        int newHeight = 512;

        // Scaling keeps the aspect ratio with the longer side at 512. For example, 4000x3000
        // becomes 512x384, since newHeight = 3000*512/4000 = 384. A square larger than 512 takes
        // the else branch and ends at 512x512.
        if (width > 512 || height > 512) {

            if (width > height) {
                newHeight = (height * newWidth) / width;
            } else {
                newWidth = (width * newHeight) / height;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            System.gc();
        }

        // Takes the centred square whose side is the shorter dimension. Continuing the example,
        // 512x384 is cut at x = 256 - 192 = 64 to a 384x384 square, so the result can be smaller
        // than 512 on a side.
        if(bitmap.getWidth() >= bitmap.getHeight()){

            bitmap = Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );

        }else{

            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
        return bitmap ;
    }

    public List<PhotoItem> getItems() {
        return items;
    }

    /**
     * Turns off the spinner and text for one position. getItemAt throws if the position is outside
     * the list.
     */
    public void resetProgress(int step) {
        PhotoItem item = getItemAt(step);
        item.state.uploading = false;
        item.state.progressText = "";
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        PhotoItem item = getItemAt(position);

        PhotoAdapter.ViewHolder holder;
        // Recycles rows: a new view stores its holder as the tag, and a reused view reads it back
        // instead of looking up its children again.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_photo, null);
            holder = createHolder(view);
            view.setTag(holder);
        } else {
            holder = (PhotoAdapter.ViewHolder) view.getTag();
        }
        if (holder != null) {
            holder.image.setImageBitmap(bitmaps.get(position));
            // Both branches set the spinner and the text, so a recycled view never keeps another
            // position's values.
            if (item.state.uploading) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressText.setText(item.state.progressText);
            } else {
                holder.progressBar.setVisibility(View.GONE);
                holder.progressText.setText("");
            }
        }
        return view;
    }

    public static class ViewHolder {
        ImageView image;
        ProgressBar progressBar;
        TextView progressText;
    }

    private ViewHolder createHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.image = v.findViewById(R.id.grid_item_image);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.progressBar = v.findViewById(R.id.image_progressBar);
        holder.progressText = v.findViewById(R.id.progress_text);
        return holder;
    }

    public void markUploading(int position) {
        PhotoItem item = getItemAt(position);
        item.state.uploading = true;
        item.state.progressText = "";
        notifyDataSetChanged();
    }

    public void setProgressText(int step, String text) {
        PhotoItem item = getItemAt(step);
        item.state.progressText = text;
        notifyDataSetChanged();
    }

    /**
     * Unlike addItem, this always decodes the file. The position must already exist, since both
     * lists use set. The new PhotoItem brings a fresh UploadState, so the spinner is off unless
     * markUploading follows.
     */
    public void replaceItem(PhotoItem file, int position) {
        items.set(position, file);
        Bitmap bm = null;

        try {
            Uri uri = Uri.fromFile(file.file);
            bm = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            bm = cropToSquare(bm);

        } catch (NullPointerException | IOException | OutOfMemoryError e) {
            CrashlyticsLogger.logWarning(TAG, e.toString());
            try {
                bm = decodeSampled(file.file);
            } catch (Exception | OutOfMemoryError e2) {
                CrashlyticsLogger.logError(TAG, e2.toString());
                String mess = "Не удалось создать уменьшенную копию изображения: " + e.getMessage();
                Toast.makeText(context, mess, Toast.LENGTH_LONG).show();
                bm = null;
            }
        }

        bitmaps.set(position, bm);
        notifyDataSetChanged();
    }
}
