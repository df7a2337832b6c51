/*
 * The dialog's state lives in static fields that newInstance fills, so the fragment carries no
 * arguments of its own. onCreateDialog builds a grid whose adapter reads those fields and whose
 * click handler reports the tapped index to the listener. newInstance must run before the dialog
 * is shown, and after reset() the grid shows no items.
 */
package com.brirato.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.common.image.BitmapLoader;

/**
 * A dialog of the thumbnails of some image assets; a tap on one tells the listener its index.
 * The listener, the assets and their thumbnails are kept between uses until reset().
 */
public class ImagePickerDialog extends DialogFragment {

    /**
     * Passed with every pick, so the listener can tell this picker's results from other requests
     * it handles.
     */
    public static final int REQUEST_CODE = 4000;

    private static ImagePickerListener listener;
    private static String[] assets;
    private static Bitmap[] thumbs;
    private static String title;

    public static ImagePickerDialog newInstance(ImagePickerListener listener, String[] assets, String title) {
        ImagePickerDialog.listener = listener;
        ImagePickerDialog.assets = assets;
        ImagePickerDialog.title = title;
        // Each newInstance starts a fresh cache sized to the new list, so thumbnails of an earlier
        // list are never shown for this one.
        thumbs = new Bitmap[assets.length];
        return new ImagePickerDialog();
    }

    /** Forgets the listener, the assets and their thumbnails. */
    public static void reset() {
        listener = null;
        assets = null;
        thumbs = null;
        title = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One 72 dp square, in pixels, serves as the column width, the cell size and the bound the
        // thumbnails are decoded to fit.
        final int size = (int) DisplayUtils.dpToPx(72, getResources());
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setAdapter(new BaseAdapter() {
            // Checking for null lets the grid be built empty after reset() instead of failing.
            @Override public int getCount() { return assets == null ? 0 : assets.length; }
            @Override public Object getItem(int position) { return assets[position]; }
            @Override public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = convertView != null ? (ImageView) convertView : new ImageView(getActivity());
                iv.setLayoutParams(new GridView.LayoutParams(size, size));
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each thumbnail is decoded on first display and then reused from thumbs. A failed
                // load stays null, shows no image and is tried again the next time the cell is
                // drawn.
                if (thumbs[position] == null)
                    thumbs[position] = BitmapLoader.loadAsset(getActivity(), assets[position], size, size, Bitmap.Config.RGB_565);
                iv.setImageBitmap(thumbs[position]);
                return iv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After reset() the listener is null and taps do nothing.
                if (listener != null) listener.onImagePicked(position, REQUEST_CODE);
            }
        });
        return new AlertDialog.Builder(getActivity()).setTitle(title).setView(grid).create();
    }
}
