package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Stand-in for EcoGallery (us.feras.ecogallery), a retired horizontal gallery no registry serves:
 * android.widget.Gallery does its work, and the app's EcoGalleryAdapterView.OnItemSelectedListener /
 * EcoGalleryAdapterView.OnItemClickListener are handed on to Gallery's selection and click listeners.
 */
public class EcoGallery extends Gallery implements EcoGalleryAdapterView<SpinnerAdapter> {
    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null here, unlike in EcoGallery, installs a wrapper that throws on the next selection.
     */
    public void setOnItemSelectedListener(EcoGalleryAdapterView.OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(EcoGallery.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(EcoGallery.this);
            }
        });
    }

    public void setOnItemClickListener(EcoGalleryAdapterView.OnItemClickListener listener) {
        super.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(this, view, position, id));
    }
}
