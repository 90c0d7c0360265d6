package com.sytetor.snapcheats.wordchums;

import android.app.Activity;

import com.sytetor.snapcheats.common.advertising.AdManager;
import com.sytetor.snapcheats.common.advertising.MaxAdManager;

import app.SolverApplication;
import billing.PermissionChecker;
import fenravik.WordValidator;
import gdpr.AdManager2;
import permissions.AppState;
import store.AppTheme;
import update.UpdateInfo;

/**
 * The application: owns the solver and the app-wide managers.
 */
public class SnapAssistWordChumsApplication extends SolverApplication {
    private static final String GDPR_VERSION = "1";
    private static final int INTERSTITIAL_AD_FREQUENCY = 3;
    private static final long MAX_REWARDED_ADS_PER_DAY = 3;

    private WordValidator wordValidator;
    private AdManager adManager;
    private AppState appState;
    /** The store flavour of this run (system property app.theme, else GOOGLE_OVERLAY); every screen reads it through getAppTheme. */
    private AppTheme appTheme;

    @Override
    public void onCreate() {
        super.onCreate();
        // An unknown name in app.theme makes valueOf throw IllegalArgumentException, and startup
        // fails.
        appTheme = AppTheme.valueOf(System.getProperty("app.theme", AppTheme.GOOGLE_OVERLAY.name()));
        wordValidator = new WordValidator(this);
        PermissionChecker.init(this);
        appState = new AppState(this);
        // The instance is not kept here; it reads and writes the "gdpr" preferences.
        new AdManager2(getSharedPreferences("gdpr", MODE_PRIVATE), this, null, GDPR_VERSION);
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
        // Activities that do not implement UpdateListener are told nothing.
        if (activity instanceof UpdateListener) {
            ((UpdateListener) activity).onAppUpdateComplete(false);
        }
    }

    /** Installs a downloaded update; with no update service nothing is ever downloaded. */
    public void completeAppUpdate() {
    }

    /**
     * Null until createAdManager or setAdManager has run.
     */
    public AdManager getAdManager() {
        return adManager;
    }

    public void setAdManager(AdManager adManager) {
        this.adManager = adManager;
    }

    /**
     * Builds the ad manager on this activity and starts the first interstitial and rewarded loads.
     */
    public void createAdManager(Activity activity) {
        // Rebuilding replaces any earlier manager. INTERSTITIAL_AD_FREQUENCY and
        // MAX_REWARDED_ADS_PER_DAY are both 3.
        adManager = new MaxAdManager(activity, "YOUR_MAX_BANNER_AD_UNIT_ID", "YOUR_APS_BANNER_SLOT_ID",
                "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", "YOUR_APS_INTERSTITIAL_SLOT_ID", INTERSTITIAL_AD_FREQUENCY,
                "YOUR_MAX_REWARDED_AD_UNIT_ID", MAX_REWARDED_ADS_PER_DAY);
        adManager.loadInterstitialAd();
        adManager.loadRewardedAd();
    }

    /**
     * The permission and setup state of the switch to the game.
     */
    public AppState getPermissionManager() {
        return appState;
    }

    /**
     * The activity in front, on which the permission dialogs show; null while none of ours is.
     */
    public void setCurrentActivity(Activity activity) {
        appState.setActivity(activity);
    }

    public AppTheme getAppTheme() {
        return appTheme;
    }
}
