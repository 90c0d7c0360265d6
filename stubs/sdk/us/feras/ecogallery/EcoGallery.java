package us.feras.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Stand-in for EcoGallery (us.feras.ecogallery), a retired horizontal gallery no registry serves:
 * android.widget.Gallery does its work, and the app's a_2.f / a_2.d_2 listeners are handed on to
 * Gallery's selection and click listeners.
 */
public class EcoGallery extends Gallery implements a_2<SpinnerAdapter> {
    public EcoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedListener(a_2.f listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.b(EcoGallery.this, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.a(EcoGallery.this);
            }
        });
    }

    public void setOnItemClickListener(a_2.d_2 listener) {
        super.setOnItemClickListener((parent, view, position, id) -> listener.a(this, view, position, id));
    }
}
