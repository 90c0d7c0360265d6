/*
 * Declares the presenter side of an ad screen. A presenter gets an optional event listener and a
 * view of type T with an optional config, then receives viewing, orientation, config, progress and
 * readiness calls.
 */
package ads.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import adcore.AdEventSource.VideoEventListener;
import app.ads.AdConfig;

public interface AdPresenter<T extends AdView2> extends VideoEventListener {
    void bindView(@Nullable AdEventListener listener);
    void attachView(@NonNull T adView2, @Nullable AdConfig adConfig);

    void onAdViewed();

    void onOrientationChange(int newOrientation);

    void onConfigReady(@Nullable AdConfig config);

    void onVideoProgress(int playTime);

    void start();
    void onAdReady(@Nullable AdConfig config);
    boolean canPlay();

    /**
     * The presenter reports user actions and errors to this callback.
     */
    interface AdEventListener {
        void onEvent(@NonNull String action, @Nullable String type, @Nullable String url);

        void onErrorOccurred(@NonNull com.vungle.warren.error.VungleException error, @Nullable String type);
    }
}
