package adpresenter;

import ads.view.EndCardPresenter;

/**
 * Stand-in for the ad SDK's end-card presenter type (not rebuilt) that ads.view.EndCardView binds:
 * the project's own EndCardPresenter under the SDK's name.
 */
public interface EndCardItem extends EndCardPresenter {
}
