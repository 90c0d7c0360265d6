package us.feras.ecogallery;

import android.view.View;
import android.widget.Adapter;

/**
 * Stand-in for EcoGallery's adapter-view type (us.feras.ecogallery, a retired library no registry
 * serves), under the short name the app calls it by, with its two listener types: f for selection
 * (b: an item is selected, a: nothing is) and d_2 for a click on an item (a).
 */
public interface a_2<T extends Adapter> {
    interface f {
        void b(a_2<?> parent, View view, int position, long id);

        void a(a_2<?> parent);
    }

    interface d_2 {
        void a(a_2<?> parent, View view, int position, long id);
    }
}
