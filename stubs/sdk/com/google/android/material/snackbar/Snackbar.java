package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetor.snapcheats.wordchums.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Material Components' Snackbar (com.google.android.material:material), whose
 * resources Debian's aapt cannot compile: a small working replacement with only the members the
 * app calls. A bar with a message and an optional action at the bottom
 * of the screen, gone after LENGTH_LONG or, for LENGTH_INDEFINITE, when its action is pressed.
 */
public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_LONG = 0;
    static final int LONG_MS = 2750;
    private static final int DISMISS_EVENT_ACTION = 1;
    private static final int DISMISS_EVENT_TIMEOUT = 2;

    /** The bar itself; it holds the message (R.id.snackbar_text) and the action button. */
    public static class SnackbarLayout extends LinearLayout {
        SnackbarLayout(Context context) {
            super(context);
        }
    }

    /**
     * Has no onShown, unlike Material's Callback.
     */
    public static class Callback {
        public void onDismissed(Snackbar transientBottomBar, int event) {
        }
    }

    private final ViewGroup parent;
    private final SnackbarLayout view;
    private final Button action;
    private final int duration;
    private final List<Callback> callbacks = new ArrayList<>();
    private final Runnable timeout = () -> dismiss(DISMISS_EVENT_TIMEOUT);

    private Snackbar(ViewGroup parent, CharSequence message, int duration) {
        Context context = parent.getContext();
        this.parent = parent;
        this.duration = duration;
        view = new SnackbarLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        TextView text = new TextView(context);
        text.setId(R.id.snackbar_text);
        text.setTextColor(Color.WHITE);
        text.setPadding(24, 24, 24, 24);
        text.setText(message);
        view.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(context);
        action.setVisibility(View.GONE);
        view.addView(action);
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        return new Snackbar(findParent(view), text, duration);
    }

    public static Snackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }

    public Snackbar setAction(int resId, View.OnClickListener listener) {
        action.setText(resId);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss(DISMISS_EVENT_ACTION);
        });
        return this;
    }

    /** Sets the action's text colour. */
    public Snackbar setActionTextColor(int color) {
        action.setTextColor(color);
        return this;
    }

    /** The bar, a SnackbarLayout. */
    public View getView() {
        return view;
    }

    /** Adds a callback that is told when the bar goes. */
    public Snackbar addCallback(Callback callback) {
        callbacks.add(callback);
        return this;
    }

    /** Shows the bar. */
    public void show() {
        // Each bar is added directly to the parent, without Material's queue, so bars shown close
        // together overlap.
        parent.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Any duration other than LENGTH_INDEFINITE times out after LONG_MS here. Material honours
        // a custom duration in ms.
        if (duration != LENGTH_INDEFINITE) {
            view.postDelayed(timeout, LONG_MS);
        }
    }

    private void dismiss(int event) {
        view.removeCallbacks(timeout);
        parent.removeView(view);
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onDismissed(this, event);
        }
    }

    /**
     * The screen's content frame above the view, else the nearest frame above it. TopSnackbar's
     * stand-in, which builds on this one, places its bar the same way.
     */
    public static ViewGroup findParent(View view) {
        // Unlike Material's search, a CoordinatorLayout on the way up is not chosen.
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                if (fallback == null) {
                    fallback = (ViewGroup) view;
                }
            }
            ViewParent next = view.getParent();
            view = next instanceof View ? (View) next : null;
        }
        return fallback;
    }
}
