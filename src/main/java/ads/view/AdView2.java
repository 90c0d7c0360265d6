/*
 * Declares what an ad view must offer its presenter: closing, dialogs, URL opening, loading and
 * overlay states, the end card, asset loading, and playback position and orientation control.
 */
package ads.view;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import adcore.AdConfigItem;

/**
 * T ties each view to the presenter type that setPresenter accepts, mirroring the bound on
 * AdPresenter.
 */
public interface AdView2<T extends AdPresenter> {
    void setPresenter(@NonNull T presenter);

    void close();

    void showCallToAction();

    void showDialog(@Nullable String title, @Nullable String message, @NonNull String positiveButton,
                    @NonNull String negativeButton, @Nullable DialogInterface.OnClickListener callback);

    void openUrl(@NonNull String url);

    void showLoading();

    String getWebsiteUrl();

    void showOverlay();

    void showEndCard();

    void loadAsset(String url, @NonNull String identity, com.vungle.warren.utility.a_2.f errorImpl, AdConfigItem adConfigItem);

    void resumeAd();

    void setVideoPosition(long endPosition);

    void restartAd();

    void setOrientation(int orientation);

    boolean isPlaybackActive();
}
