/*
 * Presenter for video views, adding mute, duration, progress, start and finish callbacks and a URL
 * check.
 */
package ads.view;

public interface VideoPresenter extends AdPresenter<VideoView2>{
    void onMuteChanged(boolean isMuted);
    void updateDuration(int duration, float videoLength);
    void updateProgress(int position, float videoLength);
    void onVideoFinished();
    void onVideoStarted();
    boolean isUrlAllowed(String url);
}
