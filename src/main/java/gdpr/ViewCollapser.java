/*
 * Shows and hides views with a 200 ms height animation. collapse and expand measure the view's
 * natural height, then drive its layout-param height through one animator factory, requesting
 * layout on every frame, and run an optional callback at the end. A view already in the target
 * state skips the animation and runs the callback at once. Measuring reads the parent's measured
 * width, so the parent must already have been measured.
 */
package gdpr;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

class ViewCollapser {
    static void collapse(final View v, final Runnable onEnd) {
        if (v.getVisibility() == View.GONE) {
            if (onEnd!=null)
                onEnd.run();
            return;
        }
        // Animates from the natural height down to 0 and then sets GONE; the height param stays at
        // 0 afterwards until expand overrides it.
        final int initialHeight = measureHeight(v);
        ValueAnimator animation = createHeightAnimator(v, initialHeight, 0, new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
                if (onEnd!=null)
                    onEnd.run();
            }
        });
        animation.start();
    }
    static void expand(final View v, final Runnable onEnd) {
        if (v.getVisibility() == View.VISIBLE) {
            if (onEnd!=null)
                onEnd.run();
            return;
        }
        final int targetHeight = measureHeight(v);
        // The height is set before the view becomes visible so that its first layout starts from
        // the animation's start value.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        ValueAnimator animation = createHeightAnimator(v, 1, targetHeight, new Runnable() {
            @Override
            public void run() {
                // Restoring WRAP_CONTENT lets the view resize with later content changes instead
                // of keeping a fixed pixel height.
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (onEnd!=null)
                    onEnd.run();
            }
        });
        animation.start();
    }
    static int dpToPx(int dp) {
        // The result is truncated: 10 dp at density 2.625 gives 26 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
    private static ValueAnimator createHeightAnimator(final View v, final int initialHeight, final int targetHeight, final Runnable onEnd) {
        ValueAnimator animation = ValueAnimator.ofInt(initialHeight, targetHeight);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated height into the layout params, and requestLayout
                // makes the new height take effect.
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}
            @Override
            public void onAnimationEnd(Animator animator) { onEnd.run(); }
            @Override
            public void onAnimationRepeat(Animator animator) {}
            @Override
            public void onAnimationStart(Animator animator) {}
        });
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        return animation;
    }
    private static int measureTextHeight(TextView textView) {
        int measuredWidth = ((View) textView.getParent()).getMeasuredWidth();
        Typeface typeface = textView.getTypeface();
        float textSize = textView.getTextSize();
        int leftPadding = textView.getPaddingLeft();
        CharSequence text = textView.getText();

        TextPaint measurePaint = new TextPaint();

        measurePaint.setAntiAlias(true);
        measurePaint.setTypeface(typeface);
        measurePaint.setTextSize(textSize);
        // Wraps the text at the parent's measured width using the view's typeface and size. The
        // left padding is passed as extra line spacing and also switches on font padding when it
        // is non-zero.
        StaticLayout staticLayout = new StaticLayout(text, measurePaint, measuredWidth, Layout.Alignment.ALIGN_NORMAL , 1.0f, leftPadding, leftPadding != 0);
        return staticLayout.getHeight();
    }
    static void hide(View v) {
        v.setVisibility(View.GONE);
    }
    static void show(View v) {
        v.setVisibility(View.VISIBLE);
    }
    private static int measureHeight(View v) {
        int targetHeight = 0;
        // Buttons are TextViews too but are excluded here, so they are measured like all other
        // views, with an exact parent width and an unbounded height.
        if (v instanceof TextView && !(v instanceof Button)) {
            targetHeight = measureTextHeight((TextView)v);

        } else {
            int width = ((View) v.getParent()).getMeasuredWidth();
            v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            targetHeight = v.getMeasuredHeight();
        }
        return targetHeight;
    }
}
