/*
 * Shows the images held by GalleryImageStore as a grid of square cells and sends the tapped one to
 * AssistActivity as a uri string. The column count comes from AppPreferences and fixes the cell
 * side, which the adapter uses both for the view size and for the decode size.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

import analytics.Analytics;
import app.tiles.ImageTools;
import com.sytetor.snapcheats.wordchums.gallery.GalleryImage;
import com.sytetor.snapcheats.wordchums.gallery.GalleryImageStore;

/**
 * The pictures on the device, newest first, in as many columns as the gallery width setting says;
 * tapping one hands it to AssistActivity.
 */
public class GalleryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Analytics.logScreen(this, "GalleryActivity");

        GalleryImageStore.garbageCollect(this);
        final List<GalleryImage> images = GalleryImageStore.getImages();
        final int columns = AppPreferences.getGalleryColumns(this);
        // Integer division sets the square side: a 1080-pixel-wide screen with 4 columns gives
        // 270, and with 7 columns gives 154, leaving 2 pixels over. A column count of 0 would make
        // this division throw.
        final int side = getResources().getDisplayMetrics().widthPixels / columns;

        GridView grid = (GridView) findViewById(R.id.gallery_grid);
        grid.setNumColumns(columns);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return images.size();
            }

            public Object getItem(int position) {
                return images.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled views are reused, but size, scale type and bitmap are set again each
                // time, because a reused view still shows the image of its previous position.
                ImageView view = convertView == null ? new ImageView(GalleryActivity.this) : (ImageView) convertView;
                view.setLayoutParams(new AbsListView.LayoutParams(side, side));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Decodes on the UI thread for every bound cell, sampled toward side by side.
                view.setImageBitmap(ImageTools.decodeSampledBitmap(GalleryActivity.this, images.get(position).getUri(), side, side));
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, AssistActivity.class);
            intent.putExtra(AssistActivity.SCREENSHOT_URI_KEY, images.get(position).getUri().toString());
            startActivity(intent);
            // Finishing here means leaving AssistActivity does not return to the gallery.
            finish();
        });
    }
}
