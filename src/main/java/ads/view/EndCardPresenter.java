/*
 * Presenter for end-card views, adding countdown, close, visibility and shown callbacks.
 */
package ads.view;

public interface EndCardPresenter extends AdPresenter<EndCardView> {
    void onCountdown(int time, float videoLength);

    void onCloseClicked();

    void onVisibilityChanged(boolean isVisible);

    void onEndCardShown();
}
