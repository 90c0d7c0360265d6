/*
 * Web view contract that adds page display and a visibility toggle.
 */
package ads.view;

public interface WebView extends AdView2<WebPresenter> {
    void showPage();

    void setVisibility(boolean isVisible);
}
