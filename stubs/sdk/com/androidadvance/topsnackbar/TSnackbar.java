package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

/**
 * Stand-in for TopSnackbar (com.androidadvance:topsnackbar), which needs Material's resources that
 * Debian's aapt cannot compile; it builds on the Snackbar stand-in. A small working replacement
 * with only the members the app calls. A bar with a message at the top of the screen, gone after
 * a while (every duration is the long one).
 */
public class TSnackbar {
    static final int LONG_MS = 2750;

    /** The bar itself; it holds the message. */
    public static class SnackbarLayout extends LinearLayout {
        SnackbarLayout(Context context) {
            super(context);
        }
    }

    private final ViewGroup parent;
    private final SnackbarLayout view;
    private final TextView text;

    private TSnackbar(ViewGroup parent, CharSequence message) {
        Context context = parent.getContext();
        this.parent = parent;
        view = new SnackbarLayout(context);
        view.setBackgroundColor(0xFF323232);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setPadding(24, 24, 24, 24);
        text.setText(message);
        view.addView(text);
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(Snackbar.findParent(view), text);
    }

    /** Sets the action's text colour; this bar has no action button, so its message takes it. */
    public TSnackbar setActionTextColor(int color) {
        text.setTextColor(color);
        return this;
    }

    public View getView() {
        return view;
    }

    /** Shows the bar. */
    public void show() {
        // Each bar is added directly to the parent, without a queue, so bars shown close together
        // overlap. TopSnackbar shows one at a time.
        parent.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        view.postDelayed(() -> parent.removeView(view), LONG_MS);
    }
}
