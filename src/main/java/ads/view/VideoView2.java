/*
 * Video view with presenter type AdItem, adding pause, play-from-file, control visibility and
 * playback-state queries.
 */
package ads.view;

import java.io.File;

import adpresenter.AdItem;

public interface VideoView2 extends AdView2<AdItem> {
    void pauseVideo();

    void playVideo(File file, boolean showEndCard, int startPos);

    void setControlsVisible(boolean visible, boolean shouldAnimate);
    boolean isMuted();

    int getCurrentPosition();

    boolean isVideoPlaying();
}
