package com.sytetor.snapcheats.wordchums;

import app.SolverApplication;
import fenravik.WordValidator;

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
}
