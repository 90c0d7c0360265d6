package adpresenter;

import ads.view.VideoPresenter;

/**
 * Stand-in for the ad SDK's video-ad presenter type (not rebuilt) that ads.view.VideoView2 binds:
 * the project's own VideoPresenter under the SDK's name.
 */
public interface AdItem extends VideoPresenter {
}
