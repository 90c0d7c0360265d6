/*
 * Checks Snackbar, TSnackbar and EcoGallery inside a bare Activity: each is given text or items
 * and must show them, dismiss on time or on its action, and pass on selections and clicks. JUnit
 * builds a new instance for every test, so each test gets its own activity, content frame, inner
 * layout and events list. The bars are made on inner, which each test adds to content, and are
 * expected to attach to content. Time is moved forward by idling the main looper, not by sleeping.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

/** The outside widgets of the result screen (stand-ins in stubs/sdk) show what they are given. */
@RunWith(RobolectricTestRunner.class)
public class ResultWidgetsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout content = activity.findViewById(android.R.id.content);
    private final LinearLayout inner = new LinearLayout(activity);
    private final List<Integer> events = new ArrayList<>();

    /**
     * This advances the main looper's clock, so timed dismissals run without any real waiting.
     */
    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void snackbarShowsItsTextUntilItsTimeOrItsAction() {
        content.addView(inner);
        Snackbar bar = Snackbar.make(inner, "Screenshot kept", Snackbar.LENGTH_LONG);
        bar.show();
        bar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                events.add(event);
            }
        });
        assertSame(content, bar.getView().getParent());
        assertEquals("Screenshot kept", ((TextView) bar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        wait(3);
        assertNull(bar.getView().getParent());
        // The only event recorded is 2, Snackbar's DISMISS_EVENT_TIMEOUT, after LENGTH_LONG has
        // run out.
        assertEquals(List.of(2), events);

        Snackbar lasting = Snackbar.make(inner, "Updated", Snackbar.LENGTH_INDEFINITE);
        lasting.setAction(android.R.string.ok, v -> events.add(0));
        lasting.show();
        // After ten seconds the indefinite bar must still be attached.
        wait(10);
        ViewGroup layout = (ViewGroup) lasting.getView();
        assertSame(content, layout.getParent());
        // Child 1 of the layout is taken as the action view; clicking it runs the action, which
        // adds 0, and removes the bar. No callback is added to this bar, so nothing more is
        // recorded.
        layout.getChildAt(1).performClick();
        assertNull(layout.getParent());
        assertEquals(List.of(2, 0), events);
    }

    @Test
    public void topSnackbarShowsItsTextForAWhile() {
        content.addView(inner);
        TSnackbar bar = TSnackbar.make(inner, "Rate us", Snackbar.LENGTH_LONG);
        bar.setActionTextColor(Color.WHITE);
        bar.show();
        // Child 0 of the bar's view is its text.
        TextView text = (TextView) ((ViewGroup) bar.getView()).getChildAt(0);
        assertSame(content, bar.getView().getParent());
        assertEquals("Rate us", text.getText().toString());
        wait(3);
        assertNull(bar.getView().getParent());
    }

    @Test
    public void ecoGalleryShowsItsItemsAndHandsOnSelectionAndClicks() {
        EcoGallery gallery = new EcoGallery(activity, null);
        gallery.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"QUIZ", "JAM", "OX"}));
        gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                assertSame(gallery, parent);
                events.add(position);
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
                events.add(-1);
            }
        });
        // Clicks record 10 plus the position, so they stay apart from selections (0 to 2, or -1)
        // in one list.
        gallery.setOnItemClickListener((EcoGalleryAdapterView.OnItemClickListener) (parent, view, position, id) -> events.add(10 + position));
        content.addView(gallery, new FrameLayout.LayoutParams(600, 200));
        // Idling lets the gallery lay out and select its first item.
        wait(1);
        assertEquals("QUIZ", ((TextView) gallery.getSelectedView()).getText().toString());

        gallery.setSelection(2);
        wait(1);
        assertEquals("OX", ((TextView) gallery.getSelectedView()).getText().toString());
        gallery.performItemClick(gallery.getSelectedView(), 2, 2);
        // Gallery may tell a selection again once it settles.
        assertEquals(0, (int) events.get(0));
        // Earlier selections may repeat, so only the last two events are pinned down: the
        // selection of 2, then the click on 2, recorded as 12.
        assertEquals(List.of(2, 12), events.subList(events.size() - 2, events.size()));
    }
}
