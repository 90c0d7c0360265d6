package com.sytetor.snapcheats.wordchums;

import android.app.Activity;

import app.SolverApplication;
import fenravik.WordValidator;
import update.UpdateInfo;

/**
 * The application: owns the solver and the app-wide managers.
 */
public class SnapAssistWordChumsApplication extends SolverApplication {
    private WordValidator wordValidator;

    @Override
    public void onCreate() {
        super.onCreate();
        wordValidator = new WordValidator(this);
    }

    @Override
    public WordValidator getSolver() {
        return wordValidator;
    }

    public WordValidator getWordValidator() {
        return wordValidator;
    }

    /**
     * The app store's in-app update service is not part of this build: an update cannot be
     * started, and the activity is told that it failed.
     */
    public void startAppUpdate(UpdateInfo updateInfo, int updateType, Activity activity) {
        if (activity instanceof UpdateListener) {
            ((UpdateListener) activity).onAppUpdateComplete(false);
        }
    }

    /** Installs a downloaded update; with no update service nothing is ever downloaded. */
    public void completeAppUpdate() {
    }
}
