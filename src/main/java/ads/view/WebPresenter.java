/*
 * Presenter for web views, adding loading-state and touch-event callbacks.
 */
package ads.view;

import android.view.MotionEvent;

public interface WebPresenter extends AdPresenter<WebView> {
    void setLoading(boolean isLoading);
    void onTouch(MotionEvent event);
}
