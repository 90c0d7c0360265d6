package com.sytetor.snapcheats.wordchums;

import app.SolverApplication;
import fenravik.WordValidator;
import store.AppTheme;

/**
 * The application: owns the solver and the app-wide managers.
 */
public class SnapAssistWordChumsApplication extends SolverApplication {
    /** The store flavour of this build; every screen reads it through getAppTheme. */
    private static final AppTheme APP_THEME = AppTheme.GOOGLE_OVERLAY;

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

    public AppTheme getAppTheme() {
        return APP_THEME;
    }
}
