package us.feras.ecogallery;

import android.view.View;
import android.widget.Adapter;

/**
 * Stand-in for EcoGallery's adapter-view type (us.feras.ecogallery, a retired library no registry
 * serves), with its two listener types: OnItemSelectedListener (onItemSelected: an item is
 * selected, onNothingSelected: nothing is) and OnItemClickListener for a click on an item
 * (onItemClick).
 */
public interface EcoGalleryAdapterView<T extends Adapter> {
    interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }

    interface OnItemClickListener {
        void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
    }
}
