package com.sytetor.snapcheats.wordchums;

import update.UpdateInfo;

/**
 * An activity that runs the app-update flow: it starts an offered update and shows how it ended.
 */
public interface UpdateListener {
    /**
     * Only implementers of this interface hear back from the application's startAppUpdate.
     */
    void startAppUpdate(UpdateInfo appUpdateInfo, int updateType);

    /**
     * The application's startAppUpdate always passes false here.
     */
    void onAppUpdateComplete(boolean success);
}
