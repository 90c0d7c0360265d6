/*
 * Turns a shared or imported game screenshot into a solved board. ParseScreenshotTask reads the
 * image into board and rack squares on a background thread, and the user is asked to fill in any
 * unreadable tiles. SolveBoardTask then runs the word solver, and the results appear in a gallery
 * whose selected word is previewed on the board. For non-VIP users the leading results stay masked
 * until they watch a rewarded ad or upgrade, and the screen also runs banner, interstitial and
 * rewarded ads, rating prompts, purchases and the switch to the game overlay. UI work from
 * callbacks and tasks is routed by message ID through a pausable handler, and the member flags
 * carry the state these paths share.
 */
package com.sytetor.snapcheats.wordchums;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RecoverableSecurityException;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.androidadvance.topsnackbar.TSnackbar;
import com.sytetor.snapcheats.common.advertising.AdManager;
import com.sytetor.snapcheats.common.advertising.IAdListener;
import com.sytetor.snapcheats.common.advertising.RewardedAdListener;
import com.sytetor.snapcheats.common.solver.Word;
import com.sytetor.snapcheats.wordchums.gallery.GalleryImageStore;
import com.sytetor.snapcheats.wordchums.screenshot.UnknownTile;
import com.sytetor.snapcheats.wordchums.ui.BoardView;
import com.sytetor.snapcheats.wordchums.ui.RackView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.tiles.ImageTools;
import app.tiles.ScreenParser;
import app.tiles.ScreenshotErrorDialog;
import app.tiles.StatusBarInfo;
import app.tiles.TileResolvedListener;
import app.tiles.UnknownTileDialog;

import store.AppTheme;

import app.board.GameState;
import app.board.Square;

import dictionary.ui.DefinitionDialogFragment;
import dictionary.ui.WordListener;

import app.dialog.AlertDialogFragment;
import app.dialog.PausableHandler;

import analytics.Analytics;
import tools.MediaStoreHelper;

import billing.BillingFactory;
import billing.BillingInterface;
import billing.InitListener;
import billing.PermissionChecker;
import billing.ProductType;
import billing.PurchaseResult;

import app.ocr.WordBreakerOcrTask;

import local.Binarizer;
import app.board2.WordChumsRecognizer;

import stats.SolveStats;

import app.dialogs.ConsentDialogFragment;
import app.dialogs.GalleryDialogFragment;
import app.dialogs.GalleryListener;
import app.dialogs.InfoDialogFragment;
import app.dialogs.LimitDialogFragment;
import app.dialogs.RateAppDialogFragment;
import app.dialogs.RateDialogFragment;
import app.dialogs.ScoreDialogFragment;
import app.dialogs.UpgradeDialogFragment;
import dialogs.RackLettersDialog;

import permissions.AppState;
import permissions.OverlayLauncher;

import update.UpdateInfo;

import fenravik.CustomDictionary;
import fenravik.WordValidator;

import org.json.JSONException;
import org.json.JSONObject;

import us.feras.ecogallery.EcoGallery;

/**
 * Lifecycle callbacks, dialog buttons, dictionary and tile-resolution callbacks, ad listeners and
 * the two AsyncTasks all meet here and coordinate through the member flags below, so a change to
 * one flag's meaning has to be checked against every place that reads it.
 */
public class AssistActivity extends OrientationAwareActivity
        implements GameController, AlertDialogFragment.ButtonPressListener, WordListener, TileResolvedListener, UpdateListener
{
    /**
     * Fragment tags let dialogs be found again through the fragment manager, for example after
     * recreation, when onRestoreInstanceState rebinds the unknown-tile dialog and
     * onSaveInstanceState checks for the screenshot error dialog.
     */
    public static final String SCREENSHOT_ERROR_DIALOG_KEY = "screenshot_error_dialog_key";
    public static final String UNKNOWN_TILE_DIALOG_KEY = "unknown_tile_dialog_key";
    private static final String IS_IN_EDIT_MODE_KEY = "is_in_edit_mode";
    public static final String WORD_DISABLED_DIALOG_TAG = "word_disabled_dialog";
    public static final String DISABLE_WORD_CONFIRMATION_DIALOG_KEY = "disable_word_confirmation_dialog";
    public static final String FEEDBACK_DIALOG_KEY = "feedback_dialog_key";
    public static final String EDIT_TILE_DIALOG_KEY = "edit_tile_dialog_key";
    private static final String CURRENT_WORD_TO_BE_MODIFIED_STRING = "current_word_to_be_modified";
    /**
     * Saved while the screenshot error dialog is visible; its presence in the bundle stops
     * onCreate from parsing the screenshot a second time after recreation.
     */
    private static final String SCREENSHOT_ERROR_KEY = "screenshot_error_key";
    private static final String SCREENSHOT_ERROR_NOT_SUNNY_KEY = "screenshot_error_not_sunny";
    public static final String SHARE_INTENT_KEY = "share_intent";
    public static final String SCREENSHOT_URI_KEY = "screenshot_key";
    private static final String RACK_LETTERS_KEY = "rack_letters_key";
    public static final String DEFINITION_DIALOG_KEY = "definition_dialog_key";
    private static final String DEFINITION_WORD_KEY = "definition_word_key";
    public static final String NO_MOVES_DIALOG_KEY = "no_moves_dialog_key";
    public static final String OVERLAY_EXPIRATION_DIALOG_KEY = "overlay_expired_dialog_key";
    public static final String OVERLAY_INTRO_DIALOG_KEY = "overlay_intro_dialog_key";
    public static final String PROGRESS_DIALOG_KEY = "progress_dialog";
    public static final String UPGRADE_STATUS_DIALOG_KEY = "upgrade_status_dialog";
    public static final String RACK_LETTERS_DIALOG_KEY = "rack_letters_dialog_key";
    /**
     * Serves as the request code for the system delete-consent intent started in deleteScreenshot,
     * and is also checked in onRequestPermissionsResult; onActivityResult retries the delete when
     * a result arrives with it.
     */
    public static final int DELETE_SCREENSHOT_PERMISSION_INTENT = 103;
    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; when BOARD_STATE_KEY is
     * present, onCreate treats the launch as a restore and does not parse again.
     */
    private static final String BOARD_STATE_KEY = "board_state_key";
    private static final String RESULTS_STATE_KEY = "results_state_key";
    private static final String SELECTED_RESULT_STATE_KEY = "selected_result_state_key";
    private static final String WATCHED_AD_STATE_KEY = "watched_ad_state_key";
    private static final String SOLVING_STATE_KEY = "solving_state_key";
    /**
     * A parse counts as usable only with fewer unreadable tiles than this: one to three unknown
     * tiles go to the unknown-tile dialog, and four or more take the failure path in
     * ParseScreenshotTask.onPostExecute.
     */
    private static final int UNKNOWN_TILE_SUCCESS_THRESHOLD = 4;
    /**
     * Message what codes handled by ActivityMessageHandler.onDispatch; two equal values would not
     * compile as case labels in its switch, so a new code needs a value unused among these IDs.
     */
    private static final int RACK_LETTERS_DIALOG_ID = 3;
    /**
     * The animated try-edit hint appears on the 10th, 11th and 12th solve while the edit tutorial
     * dialog has not yet been shown.
     */
    private static final int NUMBER_OF_SOLVES_TO_SHOW_EDIT_TUTORIAL = 10;
    private static final int SHOW_DELETE_FAILED_ID = 12;
    private static final int SCREENSHOT_ERROR_DIALOG_ID = 1;
    private static final int UNKNOWN_TILE_DIALOG_ID = 2;
    /**
     * Outcome codes kept in ParseScreenshotTask.parseResult; they form their own set, separate
     * from the message IDs, even where the numbers coincide.
     */
    private static final int SCREENSHOT_PARSING_SUCCESS = 1;
    private static final int SCREENSHOT_PARSING_FAILURE = 2;
    private static final int SCREENSHOT_PARSING_NOT_SUNNY = 3;
    private static final int SWITCH_TRAINING_ID = 4;
    private static final int NO_MOVES_ID = 5;
    private static final int DEFINITION_ID = 6;
    private static final int ENABLE_SERVER_OCR_ID = 7;
    private static final int SHOW_JPEG_WARNING_DIALOG_ID = 9;
    private static final int SHOW_JPEG_WARNING_SNACKBAR_ID = 10;
    private static final int SHOW_RATE_SNACKBAR_ID = 11;
    private static final int SHOW_REWARDED_AD_ID = 17;
    private static final int REWARDED_AD_FAILED_TO_SHOW = 18;
    private static final int SCREENSHOT_ERROR_NOT_SUNNY_DIALOG_ID = 19;
    private static final int SHOW_UPGRADE_SNACKBAR_ID = 14;
    private static final int SHOW_UPGRADE_DIALOG_ID = 15;
    /**
     * Also passed as the request code to startActivityForResult in openVIPActivity, so
     * onActivityResult can forward the upgrade screen's result as a message with this same ID.
     */
    private static final int PURCHASE_COMPLETE_ID = 16;
    /**
     * checkShowRateView counts down from this value between rating prompts; after an in-app review
     * request it restarts from GOOGLE_RATE_COUNTER_RESET_MAX instead.
     */
    public static final int RATE_COUNTER_MAX = 10;
    public static final int GOOGLE_RATE_COUNTER_RESET_MAX = 50;
    /**
     * App-private file that holds the binarized debug-mode background, written in parseScreenshot
     * and read back in onRestoreInstanceState.
     */
    private static final String SAVED_BOARD_BACKGROUND_FILE = "saved_board_background.png";
    private static final String PURCHASE_RESULT_KEY = "purchase_result_key";
    private static final String PURCHASE_FEATURE_KEY = "purchase_feature_key";
    public static final String JPEG_WARNING_DIALOG_KEY = "jpeg_warning_dialog";
    public static final String REWARDED_AD_FAILED_DIALOG_KEY = "rewarded_ad_failed_dialog";
    public static final String REMOVE_ADS_DIALOG_KEY = "remove_ads_dialog";
    public static final String IMPORT_SCREENSHOT_DIALOG_KEY = "import_screenshot_dialog";
    public static final String EDIT_TILE_TUTORIAL_DIALOG_KEY = "edit_tile_tutorial_dialog_key";
    private static final String ANALYTICS_NAME = "AssistActivity";

    /**
     * Current board and rack. It is built from the parser's output, rebuilt from JSON on restore
     * and edited in place by the tile listeners and onResolvedTile; SolveBoardTask reads it on its
     * background thread.
     */
    private GameState mBoard;
    /**
     * URI of the screenshot being parsed. mScreenshotFilename holds the provider's display name
     * when one exists, otherwise the URI text, and is read only by the JPEG check.
     */
    private Uri mScreenshotPath;
    private String mScreenshotFilename;
    /**
     * Latest solver results, shared with the gallery adapter; a leading run of entries may carry
     * isHidden for non-VIP users.
     */
    private List<Word> mResults;
    private ResultsAdapter	 mAdapter;
    /**
     * Replaced on the parse task's background thread for each parse, then read on the UI thread
     * for unknown tiles, the board's screen position and the error dialog.
     */
    private ScreenParser mScreenParser;
    /**
     * Routes UI work posted from callbacks and background tasks to the activity. Messages are sent
     * through the handler so that those posted while paused wait until resume; onDispatch is
     * also called directly in places to run at once.
     */
    private static class ActivityMessageHandler extends PausableHandler
    {
        /**
         * Null before the first onResume and after onDestroy, while onDispatch drops messages.
         */
        private AssistActivity activity;

        /**
         * Maps each message ID to one activity method and ignores IDs it does not list; it runs
         * for queued messages and also when callers invoke it directly to skip the queue.
         */
        @Override
        protected void onDispatch(Message msg)
        {
            if (this.activity == null)
                return;

            switch (msg.what)
            {
                case SCREENSHOT_ERROR_DIALOG_ID:
                    activity.showScreenshotErrorDialog();
                    break;
                case SCREENSHOT_ERROR_NOT_SUNNY_DIALOG_ID:
                    activity.showNotSunnyDialog();
                    break;
                case UNKNOWN_TILE_DIALOG_ID:
                    activity.showUnknownTileDialog();
                    break;
                case RACK_LETTERS_DIALOG_ID:
                    // Rack letters attached by ParseScreenshotTask in debug mode.
                    String rackLetters = msg.getData().getString(RACK_LETTERS_KEY);
                    activity.showRackDebugDialog(rackLetters);
                    break;
                case SWITCH_TRAINING_ID:
                    activity.showSwitchUserTrainingPopup();
                    break;
                case NO_MOVES_ID:
                    activity.showNoMovesDialog();
                    break;
                case DEFINITION_ID:
                    String definitionWord = msg.getData().getString(DEFINITION_WORD_KEY);
                    activity.lookupDefinition(definitionWord);
                    break;
                case ENABLE_SERVER_OCR_ID:
                    activity.enableServerOCR();
                    break;
                case SHOW_JPEG_WARNING_DIALOG_ID:
                    activity.showJpegWarningDialog();
                    break;
                case SHOW_JPEG_WARNING_SNACKBAR_ID:
                    activity.showJpegWarningSnackbar();
                    break;
                case SHOW_RATE_SNACKBAR_ID:
                    activity.checkShowRateView();
                    break;
                case SHOW_DELETE_FAILED_ID:
                    activity.showDeleteFailedSnackbar();
                    break;
                case SHOW_UPGRADE_SNACKBAR_ID:
                    activity.showUpgradeSnackBar();
                    break;
                case SHOW_UPGRADE_DIALOG_ID:
                    activity.openVIPActivity();
                    break;
                case PURCHASE_COMPLETE_ID:
                    // The upgrade screen's extras carry enum constant names under these keys, and
                    // valueOf turns them back into ProductType and PurchaseResult.
                    ProductType productType = ProductType.valueOf(msg.getData().getString(PURCHASE_FEATURE_KEY));
                    PurchaseResult purchaseResult = PurchaseResult.valueOf(msg.getData().getString(PURCHASE_RESULT_KEY));

                    activity.onFeaturePurchased(productType, purchaseResult);
                    break;
                case SHOW_REWARDED_AD_ID:
                    activity.showRewardedAd();
                    break;
                case REWARDED_AD_FAILED_TO_SHOW:
                    activity.showRewardedAdDidNotShowDialog();
                    break;
            }
        }

        @Override
        protected boolean shouldQueue(Message message)
        {
            // Answers true for every message, so only the paused state decides whether a message
            // waits.
            return true;
        }

        /**
         * Set in onResume and cleared in onDestroy.
         */
        final void setActivity(AssistActivity pActivity)
        {
            activity = pActivity;
        }
    };

    /**
     * Word named in the disable-word confirmation; it is saved across recreation so onButtonPress
     * can still act on the user's answer.
     */
    private String mWordToBeModified;
    /**
     * Exists from construction so callbacks can post to it early; messages reach the activity only
     * after setActivity in onResume.
     */
    private ActivityMessageHandler mAsyncHandler = new ActivityMessageHandler();
    private AppState permissionManager = null;
    /**
     * Kept so onDestroy can cancel the tasks and onSaveInstanceState can tell whether a solve was
     * still running.
     */
    private ParseScreenshotTask mParseScreenshotTask;
    private SolveBoardTask mSolveBoardTask;
    /**
     * Busy flag set from parseScreenshot until SolveBoardTask finishes, or until the parse error
     * path clears it. While set it blocks another parse, the edit toggle, the overlay launch and
     * the import dialog in onResume.
     */
    private boolean mIsParsingScreenshot = false;
    /**
     * One-shot flag set before the user is sent to another screen or system UI (purchase, ads,
     * review, permissions, delete consent); the next onResume skips the import dialog and clears
     * it.
     */
    private boolean mShouldNotDisplayImportDialog = false;
    /**
     * Toggled by onEditStateSwitched; while it is true the results gallery is hidden and selection
     * changes don't preview.
     */
    private boolean mIsEditMode = false;
    /**
     * True once a freshly parsed or resolved board is solved, and false after an edit; together
     * with mIsJpeg it decides whether onAdClosed shows the JPEG snackbar.
     */
    private boolean mImageChanged = false;
    /**
     * Set by the JPEG check from the screenshot's file name.
     */
    private boolean mIsJpeg = false;
    /**
     * While true, showJpegWarningSnackbar does nothing, so the two custom snackbars never sit on
     * top of each other.
     */
    private boolean mIsShowingDeleteSnackbar = false;
    /**
     * Set just before the menu's switch to the game so the next onResume leaves the overlay
     * services running; onResume clears it again.
     */
    private boolean mIsSwitchingToGame = false;
    /**
     * Makes the next parse use WordBreakerOcrTask instead of WordChumsRecognizer; the parse error
     * path sets it back to false.
     */
    private boolean mAttemptServer = false;
    /**
     * Makes the interstitial callbacks finish this screen and open TitleActivity; set by
     * onBackPressed when it shows an ad on the way out.
     */
    private boolean closeActivityAfterAd = false;
    /**
     * Set by a completed rewarded ad and restored with the state; it makes getFirstFreeAnswer
     * return 0. Each new parse clears it.
     */
    private boolean mHasWatchedAdToSeeAnswers = false;
    /**
     * True while the ad manager still allows a rewarded ad today. With mHasRewardedAdAvailable and
     * mRewardedAdFailedToLoad it chooses the prompt ResultsAdapter shows on a selected hidden
     * tile.
     */
    private boolean mIsInWatchAdState = false;
    private boolean mHasRewardedAdAvailable = false;
    private boolean mRewardedAdFailedToLoad = false;
    private ViewGroup mAdLayout;
    /**
     * Forwards billing setup results to onInitResult.
     */
    private InitListener mInitListener = (boolean success) -> { onInitResult(success); };
    private BillingInterface mBillingInterface;

    private static void onInitResult(boolean success)
    {
        // Nothing to do when billing has been initialized.
    }

    /**
     * On Android 10 (Q) and later the screenshot view is hidden before the overlay starts, and
     * onResume shows it again when the user comes back.
     */
    private void onSwitchToGameConfirmed(Bundle boardBundle, boolean notificationMode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            View screenshotView = findViewById(R.id.assist_screenshot_view);

            if (screenshotView != null)
            {
                screenshotView.setVisibility(View.INVISIBLE);
            }
        }

        OverlayLauncher.launch(this, boardBundle, notificationMode);
    }

    /**
     * Draws the board view into a full-size ARGB bitmap and scales it to 256 by 256 for the
     * overlay bundle, ignoring aspect ratio; a 1080 by 1200 view, for example, gets scales of
     * 0.237 and 0.213. The full-size copy is recycled once the scaled copy exists, and the method
     * returns null when there is no board view.
     */
    private Bitmap getBoardBitmap()
    {
        Bitmap boardBitmap = null;
        BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);

        if (boardView != null)
        {
            Bitmap fullCaptureBitmap = Bitmap.createBitmap(boardView.getWidth(), boardView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(fullCaptureBitmap);
            boardView.draw(canvas);

            float xScale = 256f/fullCaptureBitmap.getWidth();
            float yScale = 256f/fullCaptureBitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(xScale, yScale);

            boardBitmap = Bitmap.createBitmap(fullCaptureBitmap, 0, 0, fullCaptureBitmap.getWidth(), fullCaptureBitmap.getHeight(), matrix, true);

            fullCaptureBitmap.recycle();
        }

        return boardBitmap;
    }

    /**
     * Returns how many leading results to hide. VIP users and users who watched an ad get 0.
     * Otherwise the scan starts at index 3 and returns the first index whose priority differs from
     * the first result's: priorities 50, 48, 45, 40 give 3, and 50, 50, 50, 50, 45 give 4. Fewer
     * than four results, or a tie with the first result throughout the first 250, gives 0. For a
     * non-empty list the value is below its size, so callers can use it as a selection index.
     */
    private int getFirstFreeAnswer(List<Word> results)
    {
        if (PermissionChecker.isVip(this) || mHasWatchedAdToSeeAnswers)
        {
            return 0;
        }

        // An empty list gives a score line of 0, and the loop below never runs.
        int desiredScoreLine = (results.size() > 0 ? results.get(0).priority : 0);

        for (int i = 0; i < Math.min(results.size(), 250); i++)
        {
            Word w = results.get(i);

            if (i >= 3)
            {
                if (w.priority != desiredScoreLine)
                {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Stops the bobbing animation and removes the instruction text; it is called on every edit
     * toggle.
     */
    private void hideAndCancelEditInstructionsAnimation()
    {
        TextView rotateScreenshotView = (TextView) findViewById(R.id.rotate_screenshot_text);
        rotateScreenshotView.clearAnimation();
        rotateScreenshotView.setVisibility(View.GONE);
    }

    /**
     * Attaches both ad listeners and refreshes the rewarded-ad flags from the manager's daily
     * limit and whether an ad is loaded.
     */
    private void onAdManagerReady(IAdListener interstitialAdListener, RewardedAdListener rewardedAdListener, AdManager adManager)
    {
        adManager.setInterstitialAdListener(interstitialAdListener);
        adManager.setRewardedAdListener(rewardedAdListener);

        mIsInWatchAdState = adManager.hasNotSeenMaxNumberOfDailyRewardedAds(this);

        if (mIsInWatchAdState)
        {
            mHasRewardedAdAvailable = adManager.hasRewardedAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_assist, menu);

        return true;
    }

    /**
     * Builds the screen: it makes sure an ad manager exists, wires the gallery and tile listeners,
     * places and configures ads, and starts a parse when the intent brings a screenshot and no
     * saved state replaces it. Billing starts here and is released in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist);

        // The application holds a single AdManager, and onDestroy clears it, so a screen created
        // after another one was destroyed creates it again here.
        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
        AdManager ads = app.getAdManager();

        if (ads == null)
        {
            app.createAdManager(this);
            ads = app.getAdManager();
        }

        super.configActionBar();
        View backView = findViewById(R.id.assist_back_button);
        if (backView != null)
        {
            backView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "back_button");

                    onBackPressed();
                }
            });
        }

        mBillingInterface = BillingFactory.create();
        mBillingInterface.setSetupListener(mInitListener);
        mBillingInterface.initialize(this);


        // The rack stays hidden until edit mode shows it.
        final RackView tileRack = (RackView) findViewById(R.id.assist_rack_view);
        tileRack.setVisibility(View.INVISIBLE);

        final BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);
        final EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);

        // The adapter starts empty; SolveBoardTask and onRestoreInstanceState give it words.
        mAdapter = new ResultsAdapter(this);
        resultsGallery.setAdapter(mAdapter);
        // Selecting a word previews it on the board, or shows the upgrade snackbar when it is
        // hidden; in edit mode only the tiles are refreshed. notifyDataSetChanged redraws the
        // items so the selected-item styling follows the selection.
        resultsGallery.setOnItemSelectedListener(new us.feras.ecogallery.EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(us.feras.ecogallery.EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                boardView.refreshTiles();

                if (mResults != null && mResults.size() > 0 && (position < mResults.size()) && !mIsEditMode)
                {
                    Word w = mResults.get(position);

                    if (w.isHidden)
                    {
                        showUpgradeSnackBar();
                    }
                    else
                    {
                        boardView.setPreviewWord(w);
                    }

                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(us.feras.ecogallery.EcoGalleryAdapterView<?> parent) {
            }
        });

        // A tap acts only when it lands on the item that is already selected and hidden. It offers
        // the rewarded ad while one is loaded and still allowed today, and otherwise opens the
        // upgrade screen for non-VIP users who haven't watched an ad.
        resultsGallery.setOnItemClickListener(new us.feras.ecogallery.EcoGalleryAdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(us.feras.ecogallery.EcoGalleryAdapterView<?> parent, View v, int position, long id) {
                int selectedPos = resultsGallery.getSelectedItemPosition();
                Word w = mResults.get(selectedPos);

                if (selectedPos == position && w.isHidden)
                {
                    if (mIsInWatchAdState && mHasRewardedAdAvailable)
                    {
                        showRewardedAd();
                    }
                    else if (!PermissionChecker.isVip(AssistActivity.this) && !mHasWatchedAdToSeeAnswers)
                    {
                        Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "go_vip");
                        openVIPActivity();
                    }
                }
            }
        });

        // A long press opens the upgrade screen for a hidden word and the definition for a visible
        // one, both through the handler so nothing opens while paused; returning true consumes the
        // press.
        resultsGallery.setOnItemLongClickListener((parent, view, position, id) -> {
            Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "result_long_press");

            if (mResults != null && position >= 0 && position < mResults.size())
            {
                if (mResults.get(position).isHidden)
                {
                    Message msg = new Message();
                    msg.what = SHOW_UPGRADE_DIALOG_ID;
                    mAsyncHandler.sendMessage(msg);
                }
                else
                {
                    lookupDefinitionRequest(mResults.get(position).text);
                }
            }

            return true;
        });

        final ImageView editView = (ImageView) findViewById(R.id.assist_edit_view);
        // Ignored while parsing or solving, so the board can't be switched into edit mode under a
        // running task.
        editView.setOnClickListener((v) -> {
            if (!mIsParsingScreenshot)
            {
                onEditStateSwitched();
            }
        });

        // Board edits arrive as a flat index, with row = index / n and column = index % n, where n
        // is the number of rows; index 37 on an 11-row board gives row 3, column 4. The new
        // letters are solved only when edit mode is left.
        CharInputListener boardTileListener = new CharInputListener()
        {
            @Override
            public void onLetterSelected(int selectedTileIndex, char selectedChar, boolean isWild)
            {
                Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "board_tile_changed");

                Square[][] letterSquares = mBoard.getBoard();
                int row = selectedTileIndex / letterSquares.length;
                int column = selectedTileIndex % letterSquares.length;

                // Replaces the square, then writes the board back and redraws it.
                letterSquares[row][column] = new Square(selectedChar, isWild);
                mBoard.setBoard(letterSquares);
                boardView.setLetters(letterSquares);
            }
        };
        boardView.setTileChangedCallback(boardTileListener);
        boardView.setEditModeEnabledListener(new BoardView.EditModeEnabledListener()
        {
            @Override
            public void onEditRequested()
            {
                onEditStateSwitched();
            }
        });

        // Rack edits replace the square at the given rack index the same way.
        CharInputListener rackTileListener = new CharInputListener()
        {
            @Override
            public void onLetterSelected(int selectedTileIndex, char selectedChar, boolean isWild)
            {
                Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "rack_tile_changed");

                Square[] rackSquares = mBoard.getRack();

                rackSquares[selectedTileIndex] = new Square(selectedChar, isWild);
                mBoard.setRack(rackSquares);
                tileRack.setLetters(rackSquares);
            }
        };
        tileRack.setTileChangedCallback(rackTileListener);

        // The banner view comes from the shared AdManager and may still sit in an earlier layout,
        // so its old parent is emptied first; Android refuses to add a view that already has a
        // parent.
        View banner = ads.getBannerAd();
        ViewGroup parent = (ViewGroup) banner.getParent();

        if (parent != null)
        {
            parent.removeAllViews();
        }

        mAdLayout = (ViewGroup) findViewById(R.id.assist_ad_layout);
        mAdLayout.addView(banner);

        // VIP users get no banner. For others the ad area is sized to the banner height times the
        // display density, rounded up, so 50 × 2.75 = 137.5 becomes 138 pixels.
        if (PermissionChecker.isVip(this))
        {
            mAdLayout.setVisibility(View.GONE);
        }
        else
        {
            ads.loadBannerAd();
            float density = getResources().getDisplayMetrics().density;
            mAdLayout.getLayoutParams().height = (int) Math.ceil(ads.getBannerAdHeight() * density);

            // A rewarded ad whose earlier load failed is requested again.
            if (mRewardedAdFailedToLoad)
            {
                ads.loadRewardedAd();
            }

            // After a back-press ad the interstitial callbacks close to TitleActivity. Otherwise
            // the rate prompt, and the JPEG snackbar for a fresh JPEG screenshot, run at once
            // through onDispatch instead of waiting in the handler queue.
            IAdListener listener = new IAdListener()
            {
                @Override
                public void onAdClosed()
                {
                    Analytics.logEvent(AssistActivity.this, "assist_activity", "ad_closed", "close_after: " + closeActivityAfterAd);

                    if (closeActivityAfterAd)
                    {
                        finish();
                        startActivity(new Intent(AssistActivity.this, TitleActivity.class));
                    }
                    else if (mAsyncHandler != null)
                    {
                        mAsyncHandler.onDispatch(Message.obtain(mAsyncHandler, SHOW_RATE_SNACKBAR_ID));

                        // We want to show the warning dialog after the interstitial
                        if (mIsJpeg && mImageChanged)
                        {
                            mAsyncHandler.onDispatch(Message.obtain(mAsyncHandler, SHOW_JPEG_WARNING_SNACKBAR_ID));
                        }
                    }
                }

                @Override
                public void onAdFailedToShow()
                {
                    // A failed back-press ad still closes the screen, so the back press is not
                    // lost.
                    Analytics.logEvent(AssistActivity.this, "assist_activity", "ad_failed_to_show", "close_after: " + closeActivityAfterAd);

                    if (closeActivityAfterAd)
                    {
                        finish();
                        startActivity(new Intent(AssistActivity.this, TitleActivity.class));
                    }
                }
            };

            // Rewarded-ad callbacks keep the three ad flags in step and call setWords again, so
            // the hidden tiles show the prompt that matches.
            RewardedAdListener rewardedListener = new RewardedAdListener()
            {
                @Override
                public void onRewardedAdLoaded()
                {
                    Analytics.logEvent(AssistActivity.this, "rewarded_ad", "load", "rewarded_ad_loaded");

                    mHasRewardedAdAvailable = true;
                    mRewardedAdFailedToLoad = false;

                    if (mIsInWatchAdState)
                    {
                        if (mResults != null)
                        {
                            mAdapter.setWords(mResults);
                        }
                    }
                }

                @Override
                public void onRewardedAdFailedToLoad()
                {
                    Analytics.logEvent(AssistActivity.this, "rewarded_ad", "load", "rewarded_ad_failed_to_loaded");

                    mHasRewardedAdAvailable = false;
                    mRewardedAdFailedToLoad = true;

                    if (mIsInWatchAdState)
                    {
                        if (mResults != null)
                        {
                            mAdapter.setWords(mResults);
                        }
                    }
                }

                @Override
                public void onRewardedAdFailedToShow()
                {
                    Analytics.logEvent(AssistActivity.this, "rewarded_ad", "show", "failed");

                    // Posted rather than dispatched, so the dialog waits while the activity is
                    // paused.
                    Message message = new Message();
                    message.what = REWARDED_AD_FAILED_TO_SHOW;
                    mAsyncHandler.sendMessage(message);
                }

                @Override
                public void onRewardedAdClosed()
                {
                    // Closing without earning the reward rechecks the daily limit; once the limit
                    // is reached, mHasRewardedAdAvailable is forced false and no watch prompt
                    // appears.
                    Analytics.logEvent(AssistActivity.this, "rewarded_ad", "show", "closed_early");

                    AdManager adManager = app.getAdManager();
                    mIsInWatchAdState = adManager.hasNotSeenMaxNumberOfDailyRewardedAds(AssistActivity.this);

                    if (mIsInWatchAdState)
                    {
                        mHasRewardedAdAvailable = adManager.hasRewardedAd();
                    }
                    else
                    {
                        mHasRewardedAdAvailable = false;
                    }

                    mAdapter.setWords(mResults);
                }

                @Override
                public void onRewardedAdCompleted()
                {
                    // A completed ad unhides every masked result and leaves the watch state.
                    Analytics.logEvent(AssistActivity.this, "rewarded_ad", "show", "completed");

                    showAllResults();

                    mIsInWatchAdState = false;
                }
            };

            ads.setInterstitialAdListener(listener);
            ads.setRewardedAdListener(rewardedListener);
        }

        // A screenshot arrives either as a SCREENSHOT_URI_KEY string extra or as an ACTION_SEND
        // image stream; a forwarded share intent is handled in place of the launching one.
        Intent intent = getIntent();

        // Use the forwarded share intent if one was passed along.
        if (intent.hasExtra(SHARE_INTENT_KEY))
        {
            Intent shareIntent = intent.getParcelableExtra(SHARE_INTENT_KEY);

            if (shareIntent != null)
            {
                intent = shareIntent;
            }
        }

        String action = intent.getAction();
        String type = intent.getType();

        // Don't parse again when state is being restored.
        boolean parseAgain = savedInstanceState == null || (!savedInstanceState.containsKey(BOARD_STATE_KEY) && !savedInstanceState.containsKey(SCREENSHOT_ERROR_KEY) && getFragmentManager().findFragmentByTag(UNKNOWN_TILE_DIALOG_KEY) == null);

        // parseAgain is true on a first start, or when the saved state holds neither a board nor
        // the error flag and no unknown-tile dialog survived; otherwise the restored state is
        // shown instead of parsing again.
        if (intent.hasExtra(SCREENSHOT_URI_KEY))
        {
            if (parseAgain)
            {
                // Fetch the status bar offset and save it
                StatusBarInfo offset = StatusBarInfo.fromActivity(this);
                // The status bar's edge and size are measured on the UI thread and kept in a
                // shared instance that the parsers read later on the background thread.
                StatusBarInfo.setInstance(offset);

                Bundle extras = intent.getExtras();
                String encodedUri = extras.getString(SCREENSHOT_URI_KEY);

                parseScreenshot(encodedUri);
            }
        }
        else if (Intent.ACTION_SEND.equals(action) && type != null && parseAgain)
        {
            if (type.startsWith("image/"))
            {
                // Fetch the status bar offset and save it
                StatusBarInfo offset = StatusBarInfo.fromActivity(this);
                StatusBarInfo.setInstance(offset);

                Uri screenshotUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (screenshotUri != null)
                {
                    parseScreenshot(screenshotUri.toString());
                }
            }
        }

        permissionManager = app.getPermissionManager();
    }

    @Override
    protected void onDestroy()
    {
        // Background tasks end with the instance; after a configuration change the new instance
        // parses again, or solves again when a solve was running.
        mAsyncHandler.setActivity(null);

        // cancel(true) keeps onPostExecute from running against this destroyed instance.
        if (mParseScreenshotTask != null)
        {
            mParseScreenshotTask.cancel(true);
        }

        if (mSolveBoardTask != null)
        {
            mSolveBoardTask.cancel(true);
        }

        if (mBillingInterface != null)
        {
            mBillingInterface.onDestroy();
        }

        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
        AdManager adManager = app.getAdManager();

        // The ad manager is destroyed and removed from the application so the next onCreate builds
        // a fresh one; its listeners are cleared because they capture this activity.
        if (adManager != null)
        {
            adManager.destroy();
            adManager.setInterstitialAdListener(null);
            adManager.setRewardedAdListener(null);
            app.setAdManager(null);
        }

        BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);
        boardView.release();

        RackView rackView = (RackView) findViewById(R.id.assist_rack_view);
        rackView.release();

        super.onDestroy();
    }

    /**
     * Takes in a new screenshot the same way onCreate does, but without the restore check;
     * parseScreenshot ignores it while another parse or solve is running.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String action = intent.getAction();
        String type = intent.getType();

        if (intent.hasExtra(SCREENSHOT_URI_KEY))
        {
            // Fetch the status bar offset and save it
            StatusBarInfo offset = StatusBarInfo.fromActivity(this);
            StatusBarInfo.setInstance(offset);

            String encodedUri = intent.getStringExtra(SCREENSHOT_URI_KEY);

            parseScreenshot(encodedUri);
        }
        else if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if (type.startsWith("image/"))
            {
                // Fetch the status bar offset and save it
                StatusBarInfo offset = StatusBarInfo.fromActivity(this);
                StatusBarInfo.setInstance(offset);

                Uri screenshotUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (screenshotUri != null)
                {
                    parseScreenshot(screenshotUri.toString());
                }
            }
        }
    }

    /**
     * Non-VIP users may see an interstitial on the way out when the manager reports an earlier
     * failed show and has an ad ready; the ad callbacks then finish and open TitleActivity, and
     * otherwise that happens at once.
     */
    @Override
    public void onBackPressed()
    {
        AdManager ads = ((SnapAssistWordChumsApplication) getApplicationContext()).getAdManager();

        if (!PermissionChecker.isVip(this) && ads != null && ads.interstitialAdFailedToShow() && ads.hasInterstitialAd())
        {
            closeActivityAfterAd = true;
            ads.showFullScreenAd(this);
        }
        else
        {
            finish();
            startActivity(new Intent(this, TitleActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();

        if (itemId == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        // Switching to the game first creates the notification channel on Android 13 (TIRAMISU)
        // and later if it is missing, and skips the import dialog on return. Non-VIP users get the
        // intro dialog once, then the expiry dialog once when the pro counter is 0, and only
        // otherwise does the switch itself run.
        if (itemId == R.id.action_switch_to_game)
        {
            Analytics.logEvent(this, "user_action", "button_press", "switch_to_game");

            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            String name = getString(R.string.notifications_channel_name);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                if (notificationManager.getNotificationChannel(name) == null)
                {
                    mShouldNotDisplayImportDialog = true;

                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    NotificationChannel mChannel = new NotificationChannel(name, name, importance);

                    mChannel.setDescription(name);
                    mChannel.setSound(null, null);
                    mChannel.enableLights(false);
                    mChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(mChannel);
                }
            }

            SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
            AppTheme theme = app.getAppTheme();

            // Each intro or expiry dialog turns its own preference off as it is shown, so a later
            // tap goes on to the next branch.
            if (!PermissionChecker.isVip(this) && AppPreferences.shouldShowTraceIntro(this))
            {
                showNotificationIntroDialog();
                AppPreferences.setShowTraceIntro(this, false);
            }
            else if (!PermissionChecker.isVip(this) && AppPreferences.shouldShowTraceExpired(this) && AppPreferences.getProCounter(this) == 0)
            {
                showNotificationExpirationDialog();
                AppPreferences.setShowTraceExpired(this, false);
            }
            else
            {
                // Otherwise, switch to the game with the results.
                mIsSwitchingToGame = true;
                switchToGame();
            }

            return true;
        }

        // Looks up the definition of the selected word; a hidden word opens the upgrade screen
        // instead.
        if (itemId == R.id.action_definition_lookup)
        {
            Analytics.logEvent(this, "user_action", "button_press", "definition_lookup");

            EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
            int selectedPos = resultsGallery.getSelectedItemPosition();

            if (mResults != null && selectedPos >= 0 && selectedPos < mResults.size())
            {
                if (mResults.get(selectedPos).isHidden)
                {
                    Message msg = new Message();
                    msg.what = SHOW_UPGRADE_DIALOG_ID;
                    mAsyncHandler.sendMessage(msg);
                }
                else
                {
                    String word = mResults.get(selectedPos).text;
                    lookupDefinitionRequest(word);
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Counter-driven rating prompt that stops once the app is rated. A stored counter from -2 to 0
     * triggers a prompt: the AMAZON theme shows the rating snackbar, and other themes start the
     * in-app review and restart at GOOGLE_RATE_COUNTER_RESET_MAX. The counter is then decremented,
     * or reset to RATE_COUNTER_MAX at -2 or below. Under AMAZON, 10 counts down to 0, prompts at
     * 0, -1 and -2 with different texts, then restarts at 10; elsewhere a prompt at 0 stores 49.
     */
    public void checkShowRateView()
    {
        if (AppPreferences.isAppRated(this))
        {
            return;
        }

        int rateCounter = AppPreferences.getRateCounter(this);


        if (rateCounter <= 0 && rateCounter >= -2)
        {
            SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
            AppTheme theme = app.getAppTheme();

            if (theme == AppTheme.AMAZON)
            {
                showRatingSnackbar(rateCounter);
            }
            else
            {
                showGoogleInAppReview();

                // Wait longer before asking again.
                rateCounter = GOOGLE_RATE_COUNTER_RESET_MAX;
            }
        }

        // Only the AMAZON path gets here with -2; the review path has already set 50.
        if (rateCounter <= -2)
        {
            rateCounter = RATE_COUNTER_MAX;
            AppPreferences.setRateCounter(this, rateCounter);
        }
        else
        {
            rateCounter -= 1;
            AppPreferences.setRateCounter(this, rateCounter);
        }
    }

    /**
     * Runs once every unknown tile has a letter: it closes the dialog, deletes the screenshot if
     * that preference is on, marks the image as fresh and solves.
     */
    @Override
    public void onResolvedComplete()
    {
        UnknownTileDialog dialog = (UnknownTileDialog) getFragmentManager().findFragmentByTag(UNKNOWN_TILE_DIALOG_KEY);

        if (dialog != null)
        {
            dialog.dismiss();
        }

        if (AppPreferences.isDeleteScreenshots(this))
        {
            deleteScreenshot(true);
        }

        mImageChanged = true;
        solveBoard();
    }

    /**
     * Fills in one unknown tile in place. On the board the blank flag takes isUnplayable, while a
     * rack tile is always stored as not blank; both views are redrawn in either case.
     */
    @Override
    public void onResolvedTile(UnknownTile tile, char letter, boolean isUnplayable)
    {
        BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);
        RackView rackView = (RackView) findViewById(R.id.assist_rack_view);

        // Board tiles are addressed by row and column; rack tiles use only the column field as the
        // rack index.
        if (tile.isOnBoard)
        {
            Square[][] letterSquares = mBoard.getBoard();
            Square[] rackSquares = mBoard.getRack();

            Square sq = letterSquares[tile.row][tile.column];
            sq.letter = letter;
            sq.blank = isUnplayable;

            mBoard.setBoard(letterSquares);

            boardView.setLetters(letterSquares);
            rackView.setLetters(rackSquares);
        }
        else
        {
            Square[][] letterSquares = mBoard.getBoard();
            Square[] rackSquares = mBoard.getRack();

            Square sq = rackSquares[tile.column];
            sq.letter = letter;
            sq.blank = false;

            mBoard.setRack(rackSquares);

            boardView.setLetters(letterSquares);
            rackView.setLetters(rackSquares);
        }
    }
    /**
     * Routes results by request code: the delete-consent result, the upgrade screen's result, and
     * everything else to billing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns from the delete-consent screen. The retry passes enforced false, so a second
        // refusal reports failure instead of prompting again.
        if (requestCode == DELETE_SCREENSHOT_PERMISSION_INTENT)
        {
            deleteScreenshot(false);
        }
        else if (requestCode == PURCHASE_COMPLETE_ID && resultCode == RESULT_OK && data != null)
        {
            // The upgrade screen's result carries the product and the purchase result.
            Message message = Message.obtain(mAsyncHandler, PURCHASE_COMPLETE_ID);
            message.setData(data.getExtras());
            mAsyncHandler.sendMessage(message);
        }
        else
        {
            // Results this activity doesn't handle go to billing.
            mBillingInterface.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Remembers the word and asks for confirmation; onButtonPress then removes it from the custom
     * dictionary if the user confirms.
     */
    @Override
    public void disableWord(String word)
    {
        mWordToBeModified = word;

        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(getString(R.string.disable_word_prompt_title));
        builder.setMessage(String.format(getString(R.string.disable_word_prompt_body), word));
        builder.setPositiveButton(getString(R.string.action_yes_disable));
        builder.setNegativeButton(getString(R.string.action_cancel));

        AlertDialogFragment dialog = builder.create();
        dialog.show(getFragmentManager(), DISABLE_WORD_CONFIRMATION_DIALOG_KEY);
    }

    /**
     * Saves nothing about the board before the first parse builds mBoard. Results are capped at
     * the first 500 and copied into an ArrayList, because subList returns a view of the original
     * list.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (mBoard != null)
        {
            outState.putString(BOARD_STATE_KEY, mBoard.toJson().toString());
            outState.putString(CURRENT_WORD_TO_BE_MODIFIED_STRING, mWordToBeModified);
            outState.putBoolean(IS_IN_EDIT_MODE_KEY, mIsEditMode);
            outState.putBoolean(WATCHED_AD_STATE_KEY, mHasWatchedAdToSeeAnswers);
            // A solve that is running at save time is started again by onRestoreInstanceState,
            // since onDestroy cancels it.
            outState.putBoolean(SOLVING_STATE_KEY, mSolveBoardTask != null && mSolveBoardTask.getStatus() == AsyncTask.Status.RUNNING);

            if (mResults != null)
            {
                EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
                outState.putParcelableArrayList(RESULTS_STATE_KEY, new ArrayList<Word>(mResults.subList(0, Math.min(500, mResults.size()))));
                outState.putInt(SELECTED_RESULT_STATE_KEY, resultsGallery.getSelectedItemPosition());
            }
        }

        Fragment fragment = getFragmentManager().findFragmentByTag(SCREENSHOT_ERROR_DIALOG_KEY);

        // This flag also stops onCreate from parsing again after recreation.
        if (fragment != null && !fragment.isHidden())
        {
            outState.putBoolean(SCREENSHOT_ERROR_KEY, true);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds board, rack, results, selection and edit mode from the bundle. A bad JSON string
     * leaves mBoard null and the views as created.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(BOARD_STATE_KEY))
        {
            BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);
            RackView rackView = (RackView) findViewById(R.id.assist_rack_view);
            EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
            String stateString = savedInstanceState.getString(BOARD_STATE_KEY);

            try
            {
                mBoard = GameState.fromJson(new JSONObject(stateString));
                boardView.setLetters(mBoard.getBoard());
                rackView.setLetters(mBoard.getRack());
            } catch (JSONException ignored)
            {}

            if (savedInstanceState.containsKey(RESULTS_STATE_KEY))
            {
                mResults = savedInstanceState.getParcelableArrayList(RESULTS_STATE_KEY);
                // The watched-ad flag is restored before getFirstFreeAnswer runs, so a user who
                // watched an ad keeps every result visible.
                mHasWatchedAdToSeeAnswers = savedInstanceState.getBoolean(WATCHED_AD_STATE_KEY);

                int firstFreeAnswer = getFirstFreeAnswer(mResults);

                for (int i = 0; i < firstFreeAnswer; i++)
                {
                    mResults.get(i).isHidden = true;
                }

                mAdapter.setWords(mResults);
                int itemPosition = savedInstanceState.getInt(SELECTED_RESULT_STATE_KEY);

                // A saved position of 0 or out of range selects and previews the first result.
                if (mResults.size() > 0)
                {
                    if (itemPosition > 0 && itemPosition < mResults.size())
                    {
                        resultsGallery.setSelection(itemPosition);
                        boardView.setPreviewWord(mResults.get(itemPosition));
                    }
                    else
                    {
                        resultsGallery.setSelection(0);
                        boardView.setPreviewWord(mResults.get(0));
                    }
                }
            }

            // Restarts the solve that onDestroy cancelled.
            if (savedInstanceState.getBoolean(SOLVING_STATE_KEY))
            {
                solveBoard();
            }

            mWordToBeModified = savedInstanceState.getString(CURRENT_WORD_TO_BE_MODIFIED_STRING);
            // Edit mode comes back with its UI: the bordered edit button, hidden results and the
            // visible rack.
            mIsEditMode = savedInstanceState.getBoolean(IS_IN_EDIT_MODE_KEY);
            boardView.setEditMode(mIsEditMode);

            if (mIsEditMode)
            {
                ImageView editView = (ImageView) findViewById(R.id.assist_edit_view);
                editView.setBackgroundResource(R.drawable.button_border);
                resultsGallery.setVisibility(View.INVISIBLE);
                rackView.setVisibility(View.VISIBLE);

                boardView.refreshTiles();
            }

            // Only debug-mode parses write this file; a missing or unreadable file leaves the
            // board background as it is.
            try
            {
                FileInputStream fis = openFileInput(SAVED_BOARD_BACKGROUND_FILE);
                Bitmap savedBackground = BitmapFactory.decodeStream(fis);
                fis.close();

                boardView.setBackgroundDrawable(new BitmapDrawable(getResources(), savedBackground));
            }
            catch (Exception e)
            {
                // Do nothing here.
            }
        }

        // The recreated unknown-tile dialog gets this new instance as its listener, so resolved
        // tiles reach the current board.
        UnknownTileDialog ut = (UnknownTileDialog) getFragmentManager().findFragmentByTag(UNKNOWN_TILE_DIALOG_KEY);

        if (ut != null)
        {
            ut.setListener(this);
        }
    }

    /**
     * The handler is attached and resumed before anything below posts, so messages queued while
     * paused reach this instance.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            View screenshotView = findViewById(R.id.assist_screenshot_view);

            if (screenshotView != null)
            {
                screenshotView.setVisibility(View.VISIBLE);
            }
        }

        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
        app.setCurrentActivity(this);

        mAsyncHandler.setActivity(this);
        mAsyncHandler.resume();

        Analytics.logScreen(this, ANALYTICS_NAME);

        // The overlay services are stopped unless this resume follows the menu's switch to the
        // game.
        if (!mIsSwitchingToGame)
        {
            stopService(new Intent(this, OverlayService.class));
            stopService(new Intent(this, NiceOverlayService.class));
        }

        mIsSwitchingToGame = false;

        if (mBillingInterface != null)
        {
            mBillingInterface.onResume();
        }

        final NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the app's notifications whenever the screen returns.
        notificationManager.cancelAll();

        // The pending overlay-launch flag is used up whether or not the launch happens; the launch
        // is skipped while parsing.
        if (permissionManager.shouldLaunchOverlay())
        {
            if (!mIsParsingScreenshot)
            {
                OverlayLauncher.launch(this, null, false);
            }
        }

        permissionManager.setShouldLaunchOverlay(false);

        // Coming back from the overlay or service permission screen retries the switch, which then
        // checks the next step in its permission chain.
        if (permissionManager.isRequestingOverlayPermission() || permissionManager.isRequestingServicePermission())
        {
            switchToGame();
            permissionManager.setRequestingOverlayPermission(false);
            permissionManager.setRequestingServicePermission(false);
        }

        // Custom snackbar views left visible from before the pause are hidden; hiding the
        // delete-failed one also clears its flag.
        View jpegNoticeView = findViewById(R.id.jpeg_notice_view);

        if (jpegNoticeView != null && jpegNoticeView.getVisibility() == View.VISIBLE)
        {
            jpegNoticeView.setVisibility(View.INVISIBLE);
        }

        View rateView = findViewById(R.id.rate_snackbar_view);

        if (rateView != null && rateView.getVisibility() == View.VISIBLE)
        {
            rateView.setVisibility(View.INVISIBLE);
        }

        View facebookView = findViewById(R.id.fb_layout);

        if (facebookView != null && facebookView.getVisibility() == View.VISIBLE)
        {
            facebookView.setVisibility(View.INVISIBLE);
            mIsShowingDeleteSnackbar = false;
        }

        View upgradeView = findViewById(R.id.upgrade_notice_view);

        if (upgradeView != null && upgradeView.getVisibility() == View.VISIBLE)
        {
            upgradeView.setVisibility(View.INVISIBLE);
        }

        AdManager adManager = app.getAdManager();

        // A purchase made elsewhere shows up here: the banner goes away and all results are
        // revealed.
        if (PermissionChecker.isVip(this))
        {
            mAdLayout.setVisibility(View.GONE);
            mIsInWatchAdState = false;
            showAllResults();
        }
        else
        {
            // For non-VIP users, a rewarded ad whose load failed is requested again on each
            // resume.
            if (adManager != null && adManager.didRewardedAdFailToLoad())
            {
                adManager.loadRewardedAd();
            }
        }

        AppState appState = app.getPermissionManager();

        // Showing the storage dialog also skips the import dialog on this resume.
        if (appState.needsStoragePermission())
        {
            if (!appState.isPermissionDialogShowing() && !mIsParsingScreenshot)
            {
                mShouldNotDisplayImportDialog = true;
                appState.showPermissionDialog("storage_permissions_gallery_dialog");
            }
        }

        // On an ordinary resume a new import dialog replaces any leftover one; a suppressed resume
        // only clears the one-shot flag.
        if (!mIsParsingScreenshot && !mShouldNotDisplayImportDialog)
        {
            DialogFragment dialog = (GalleryDialogFragment) getFragmentManager().findFragmentByTag(IMPORT_SCREENSHOT_DIALOG_KEY);

            if (dialog!=null)
            {
                dialog.dismiss();
            }

            showImportScreenshotDialog();
        }
        else
        {
            mShouldNotDisplayImportDialog = false;
        }
    }

    /**
     * Pausing the handler makes posted UI work wait; the import dialog is dismissed here, and
     * onResume shows a fresh one.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
        app.setCurrentActivity(null);

        mAsyncHandler.pause();

        if (mBillingInterface != null)
        {
            mBillingInterface.onPause();
        }

        DialogFragment dialog = (GalleryDialogFragment) getFragmentManager().findFragmentByTag(IMPORT_SCREENSHOT_DIALOG_KEY);

        if (dialog!=null)
        {
            dialog.dismiss();
        }
    }

    /**
     * Hands the update to the application, which reports back through onAppUpdateComplete.
     */
    @Override
    public void startAppUpdate(UpdateInfo appUpdateInfo, int updateType)
    {
        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
        app.startAppUpdate(appUpdateInfo, updateType, this);
    }

    /**
     * Shows a snackbar that stays until pressed. On success its action completes the update; on
     * failure the action only dismisses it.
     */
    @Override
    public void onAppUpdateComplete(boolean success)
    {
        Snackbar snackbar = null;

        if (success)
        {
            snackbar = Snackbar.make(findViewById(R.id.assist_screenshot_view), R.string.app_update_success_prompt, Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction(R.string.button_ok, (View view) -> {
                SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
                app.completeAppUpdate();
            });
        }
        else
        {
            snackbar = Snackbar.make(findViewById(R.id.assist_screenshot_view), R.string.app_update_failure_prompt, Snackbar.LENGTH_INDEFINITE);

            snackbar.setAction(R.string.label_ok, (View view) -> {

            });
        }

        snackbar.setActionTextColor(getResources().getColor(R.color.primaryColorAdOnTop));
        snackbar.show();
    }

    /**
     * For the delete request, a refusal skips the next import dialog and a grant allows it. Any
     * answer to the notification request retries switchToGame, which moves on through its chain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == DELETE_SCREENSHOT_PERMISSION_INTENT)
        {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                mShouldNotDisplayImportDialog = true;
            }
            else
            {
                mShouldNotDisplayImportDialog = false;
            }
        }
        else if (requestCode == AppState.NOTIFICATION_PERMISSION_REQUEST)
        {
            switchToGame();
        }
    }

    /**
     * Routes dialog buttons by tag. The permission tags go to the permission manager whichever
     * button was pressed; the other tags check the button type where it matters.
     */
    @Override
    public void onButtonPress(String dialogTag, AlertDialogFragment.ButtonType type)
    {
        // Permission dialogs are handled by the permission manager.
        if (dialogTag.equals("storage_permissions_dialog"))
        {
            permissionManager.requestStoragePermission();
        }
        else if (dialogTag.equals("storage_permissions_gallery_dialog"))
        {
            permissionManager.requestGalleryPermission();
        }
        else if (dialogTag.equals("notification_permissions_dialog"))
        {
            permissionManager.requestNotificationPermission();
        }
        else if (dialogTag.equals("app_settings"))
        {
            // The settings-opening flag is cleared before deciding whether to leave for the app's
            // settings page.
            permissionManager.setOpeningAppSettings(false);

            if (type == AlertDialogFragment.ButtonType.POSITIVE_BUTTON)
            {
                Intent settingsIntent = new Intent();
                settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                settingsIntent.setData(packageUri);
                startActivity(settingsIntent);
            }
        }
        else if (dialogTag.equals("overlay_permissions_dialog"))
        {
            // Opens the system overlay permission screen for this package.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 101);
        }
        else if (dialogTag.equals(DISABLE_WORD_CONFIRMATION_DIALOG_KEY))
        {
            if (type == AlertDialogFragment.ButtonType.POSITIVE_BUTTON)
            {
                // Confirming removes mWordToBeModified from the custom dictionary and shows a
                // notice; its OK button is handled under WORD_DISABLED_DIALOG_TAG below.
                Analytics.logEvent(this, "user_interaction", "disable_button_confirmed", mWordToBeModified);

                CustomDictionary dictionary = CustomDictionary.getInstance(this);
                dictionary.removeWord(mWordToBeModified, this);

                AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
                builder.setTitle(getString(R.string.disable_word_prompt_title));
                builder.setMessage(String.format(getString(R.string.disable_word_confirmed_prompt), mWordToBeModified));
                builder.setNeutralButton(getString(R.string.label_ok));
                AlertDialogFragment dialog = builder.create();
                dialog.show(getFragmentManager(), WORD_DISABLED_DIALOG_TAG);
            }
            else
            {
                Analytics.logEvent(this, "user_interaction", "disable_button_cancelled", mWordToBeModified);
            }
        }
        else if (dialogTag.equals(WORD_DISABLED_DIALOG_TAG))
        {
            // Closing the disabled-word notice also closes the definition dialog the request came
            // from.
            DefinitionDialogFragment definitionDialog = (DefinitionDialogFragment) getFragmentManager().findFragmentByTag(DEFINITION_DIALOG_KEY);

            if (definitionDialog != null)
            {
                definitionDialog.dismiss();
            }
        }
        else if (dialogTag.equals(REMOVE_ADS_DIALOG_KEY))
        {
            if (type == AlertDialogFragment.ButtonType.POSITIVE_BUTTON)
            {
                Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "remove_ads");
                openVIPActivity();
            }
            else
            {
                Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "remove_ads_negative");
            }
        }
    }

    /**
     * Builds the overlay bundle, then walks a permission chain and stops at the first missing
     * step: storage, overlay drawing for themes other than GOOGLE, the service notice, the
     * notification dialog, then notification permission. Each stop comes back here later through
     * onResume or onRequestPermissionsResult. Below Android 6 (M) only the service notice is
     * checked.
     */
    @Override
    public void switchToGame()
    {
        Bundle boardBundle = new Bundle();

        // Get status bar offset
        StatusBarInfo offset = StatusBarInfo.fromActivity(this);
        StatusBarInfo.setInstance(offset);

        EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
        int selectedPos = resultsGallery.getSelectedItemPosition();

        // The bundle carries the selected visible word, the board's screen rectangle and a
        // 256-pixel board picture; without such a word it is null and the overlay starts without
        // one.
        if (mResults != null && selectedPos >= 0 && selectedPos < mResults.size() && !mResults.get(selectedPos).isHidden)
        {
            boardBundle.putParcelable("overlay_word", mResults.get(selectedPos));

            if (mScreenParser != null)
            {
                // When the status bar is at the top edge, its height is taken off the parsed board
                // Y, so 420 − 63 gives 357.
                int y = mScreenParser.getBoardY();
                if (offset.getEdge() == StatusBarInfo.Edge.TOP)
                {
                    y -= offset.getHeight();
                }

                boardBundle.putInt("overlay_x_position", mScreenParser.getBoardX());
                boardBundle.putInt("overlay_y_position", y);
                boardBundle.putInt("overlay_width", mScreenParser.getBoardWidth());
                boardBundle.putInt("overlay_height", mScreenParser.getBoardHeight());
                boardBundle.putBoolean("overlay_is_fast_play", mScreenParser.isFastPlay());
            }

            Bitmap boardBitmap = getBoardBitmap();
            boardBundle.putParcelable("overlay_board_bitmap", boardBitmap);
        }
        else
        {
            boardBundle = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
            final AppTheme theme = app.getAppTheme();

            if (permissionManager.needsStoragePermission())
            {
                permissionManager.showPermissionDialog("storage_permissions_dialog");
            }
            else if (theme != AppTheme.GOOGLE && !android.provider.Settings.canDrawOverlays(getApplicationContext()))
            {
                if (!permissionManager.isRequestingOverlayPermission())
                {
                    permissionManager.requestOverlayPermission();
                }
            }
            else if (AppPreferences.shouldShowNotice(this) && !OverlayService.isRunning())
            {
                permissionManager.requestServicePermission();
            }
            else if (permissionManager.needsNotificationPermission() && !permissionManager.hasShownNotificationPermissionDialog())
            {
                permissionManager.showNotificationPermissionDialog();
            }
            else if (permissionManager.needsNotificationPermission())
            {
                permissionManager.requestNotificationPermission();
            }
            else
            {
                onSwitchToGameConfirmed(boardBundle, false);
            }
        }
        else
        {
            if (AppPreferences.shouldShowNotice(this) && !OverlayService.isRunning())
            {
                permissionManager.requestServicePermission();
            }
            else
            {
                onSwitchToGameConfirmed(boardBundle, false);
            }
        }
    }

    /**
     * Clears the purchase view and any progress dialog, then reports the result. SUCCESS and
     * ALREADY_OWNED mark the product purchased and hide the banner, a cancel is only logged, and
     * any other result shows a failure dialog except under the AMAZON theme.
     */
    private void onFeaturePurchased(ProductType purchasedFeature, PurchaseResult purchaseResult)
    {
        mBillingInterface.setPurchaseView(null);

        AlertDialogFragment progressDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_KEY);

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // A missing product falls back to the one ProductType.fromContext picks.
        if (purchasedFeature == null)
        {
            purchasedFeature = ProductType.fromContext(this, false);
        }

        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setImage(R.drawable.ic_vip_icon);

        switch (purchaseResult)
        {
            case SUCCESS:
            {
                Analytics.logEvent(this, "upgrade", "purchase_result", "success");

                builder.setTitleRes(R.string.purchase_complete_title);
                builder.setMessageRes(R.string.purchase_complete_prompt);
                builder.setCancelable(true);
                builder.setDismissButton(getString(R.string.action_ok));

                AlertDialogFragment dialog = builder.create();
                dialog.show(getFragmentManager(), AssistActivity.UPGRADE_STATUS_DIALOG_KEY);

                PermissionChecker.setPurchased(purchasedFeature, true);
                mAdLayout.setVisibility(View.GONE);
                break;
            }
            case ALREADY_OWNED:
            {
                Analytics.logEvent(this, "upgrade", "purchase_result", "already_owned");

                builder.setTitleRes(R.string.purchase_complete_title);
                builder.setMessageRes(R.string.purchase_complete_already_owned);
                builder.setCancelable(true);
                builder.setDismissButton(getString(R.string.action_ok));

                AlertDialogFragment dialog = builder.create();
                dialog.show(getFragmentManager(), AssistActivity.UPGRADE_STATUS_DIALOG_KEY);

                PermissionChecker.setPurchased(purchasedFeature, true);
                mAdLayout.setVisibility(View.GONE);

                break;
            }
            case USER_CANCELLED:
            {
                Analytics.logEvent(this, "upgrade", "purchase_result", "cancelled");
                break;
            }
            default:
            {
                Analytics.logEvent(this, "upgrade", "purchase_result", "failure");

                SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
                AppTheme theme = app.getAppTheme();

                if (theme != AppTheme.AMAZON)
                {
                    builder.setTitleRes(R.string.purchase_failed_title);
                    builder.setMessageRes(R.string.purchase_failed_prompt);
                    builder.setCancelable(true);
                    builder.setDismissButton(getString(R.string.action_ok));

                    AlertDialogFragment dialog = builder.create();
                    dialog.show(getFragmentManager(), AssistActivity.UPGRADE_STATUS_DIALOG_KEY);
                }

                break;
            }
        }
    }

    /**
     * Posts the lookup so the definition dialog opens only while the activity is resumed.
     */
    private void lookupDefinitionRequest(String word)
    {
        Message msg = new Message();
        msg.what = DEFINITION_ID;
        Bundle data = new Bundle();
        data.putString(DEFINITION_WORD_KEY, word);
        msg.setData(data);

        mAsyncHandler.sendMessage(msg);
    }

    /**
     * The dialog gets this activity as its WordListener, which is how disableWord is reached.
     */
    private void lookupDefinition(String word)
    {
        DefinitionDialogFragment definitionDialog = DefinitionDialogFragment.newInstance(word);
        definitionDialog.setListener(this);
        definitionDialog.show(getFragmentManager(), DEFINITION_DIALOG_KEY);
    }

    /**
     * Hidden entries are only ever set as a leading run, so the loop can stop at the first visible
     * one. The current selection is set and previewed again, and the watched flag keeps
     * getFirstFreeAnswer at 0 on a later restore.
     */
    private void showAllResults()
    {
        if (mResults == null)
        {
            return;
        }

        if (mResults.isEmpty())
        {
            return;
        }

        for (Word w : mResults)
        {
            if (!w.isHidden)
            {
                break;
            }
            
            w.isHidden = false;
        }

        mAdapter.setWords(mResults);

        EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
        int selectedPos = resultsGallery.getSelectedItemPosition();
        BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);

        resultsGallery.setSelection(selectedPos);
        boardView.setPreviewWord(mResults.get(selectedPos));

        mHasWatchedAdToSeeAnswers = true;
    }

    /**
     * Shows a tooltip 45 dp tall, 90 pixels at density 2, just under the switch-to-game action; a
     * tap dismisses it.
     */
    @SuppressLint("InflateParams")
    public void showSwitchUserTrainingPopup()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        int popUpHeightInPx = (int) (density * 45f);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.popup_switch_to_game_training_tooltip, null);
        final PopupWindow popup = new PopupWindow(this);
        popup.setContentView(popUpView);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(popUpHeightInPx);
        popup.setFocusable(false);

        popUpView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                popup.dismiss();
            }
        });

        TextView tooltipText = (TextView) popUpView.findViewById(R.id.switch_to_game_tooltip_view);
        tooltipText.setText(R.string.switch_to_game_tooltip);

        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The tooltip is marked as shown only when the action view is found, so otherwise a later
        // solve tries again.
        View buttonView = findViewById(R.id.action_switch_to_game);

        if (buttonView != null)
        {
            int[] location = new int[2];
            buttonView.getLocationInWindow(location);

            // Show the popup just below the switch button
            popup.showAtLocation(popUpView, Gravity.NO_GRAVITY, location[0], location[1] + buttonView.getHeight());

            AppPreferences.setSwitchTrainingShown(this, true);
        }
    }

    private void promptForFeedback()
    {
        RateDialogFragment dialog = RateDialogFragment.newInstance();
        dialog.setGame(this);
        dialog.show(getFragmentManager(), FEEDBACK_DIALOG_KEY);
    }

    /**
     * Each of these dialogs gets the activity through setGame before it is shown under its tag.
     */
    public void showNotificationIntroDialog()
    {
        LimitDialogFragment dialog = LimitDialogFragment.newInstance();
        dialog.setGame(this);
        dialog.show(getFragmentManager(), OVERLAY_INTRO_DIALOG_KEY);
    }

    public void showNotificationExpirationDialog()
    {
        ConsentDialogFragment dialog = ConsentDialogFragment.newInstance();
        dialog.setGame(this);
        dialog.show(getFragmentManager(), OVERLAY_EXPIRATION_DIALOG_KEY);
    }

    /**
     * Uses the same tag as the notification intro dialog, and the next method shares
     * OVERLAY_EXPIRATION_DIALOG_KEY with the expiry dialog.
     */
    public void showOverlayIntroDialog()
    {
        ScoreDialogFragment dialog = ScoreDialogFragment.newInstance();
        dialog.setGame(this);
        dialog.show(getFragmentManager(), OVERLAY_INTRO_DIALOG_KEY);
    }

    public void showOverlayExpirationDialog()
    {
        UpgradeDialogFragment dialog = UpgradeDialogFragment.newInstance();
        dialog.setGame(this);
        dialog.show(getFragmentManager(), OVERLAY_EXPIRATION_DIALOG_KEY);
    }

    /**
     * Toggles edit mode. Entering hides the results and shows the rack, and the first time it also
     * shows the tutorial dialog with the animated instructions. Leaving hides the rack, marks the
     * image as not fresh and solves the edited board; the gallery reappears when that solve
     * finishes.
     */
    private void onEditStateSwitched()
    {
        mIsEditMode = !mIsEditMode;
        BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);
        boardView.setEditMode(mIsEditMode);
        hideAndCancelEditInstructionsAnimation();

        if (mIsEditMode)
        {
            if (AppPreferences.shouldShowEditTileTutorialDialog(this))
            {
                DialogFragment editTileTutorialDialog = InfoDialogFragment.newInstance();
                editTileTutorialDialog.show(getFragmentManager(), EDIT_TILE_TUTORIAL_DIALOG_KEY);
                AppPreferences.setShowEditTileTutorialDialog(this, false);

                // Keep the edit instructions animating until the board is solved again.
                showAndAnimateEditInstructions(false);
            }
            else
            {
                hideAndCancelEditInstructionsAnimation();
            }

            Analytics.logEvent(this, "user_action", "button_press", "edit_mode_on");

            ImageView editView = (ImageView) findViewById(R.id.assist_edit_view);
            editView.setBackgroundResource(R.drawable.button_border);
            EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
            resultsGallery.setVisibility(View.INVISIBLE);
            RackView rackView = (RackView) findViewById(R.id.assist_rack_view);
            rackView.setVisibility(View.VISIBLE);

            boardView.refreshTiles();
        }
        else
        {
            Analytics.logEvent(this, "user_action", "button_press", "edit_mode_off");

            hideAndCancelEditInstructionsAnimation();

            ImageView editView = (ImageView) findViewById(R.id.assist_edit_view);
            editView.setBackgroundResource(R.drawable.button_no_border);
            RackView rackView = (RackView) findViewById(R.id.assist_rack_view);
            rackView.setVisibility(View.INVISIBLE);

            mImageChanged = false;
            solveBoard();
        }
    }

    /**
     * Starts a 500 ms animation that moves the text 20 pixels down and back with acceleration,
     * repeating until hideAndCancelEditInstructionsAnimation clears it. tryEdit picks the try-edit
     * text over the plain instructions.
     */
    private void showAndAnimateEditInstructions(boolean tryEdit)
    {
        TextView instructionsView = (TextView) findViewById(R.id.rotate_screenshot_text);
        instructionsView.setVisibility(View.VISIBLE);

        if (tryEdit)
        {
            instructionsView.setText(R.string.try_edit_tutorial_edit_screenshot_label);
        }
        else
        {
            instructionsView.setText(R.string.edit_screenshot_instruction_label);
        }

        AccelerateInterpolator inter = new AccelerateInterpolator ();
        Animation animation = new TranslateAnimation (0, 0, 0, 20);
        animation.setDuration (500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator (inter);
        instructionsView.startAnimation(animation);
    }

    /**
     * Its custom layout goes first on a transparent background with the default text hidden. The
     * flag stays set until the snackbar is dismissed, and the JPEG notice is hidden so the two
     * don't stack.
     */
    public void showDeleteFailedSnackbar()
    {
        // Remove JPEG if we're showing it
        mIsShowingDeleteSnackbar = true;
        final View jpegNoticeView = findViewById(R.id.jpeg_notice_view);

        if (jpegNoticeView != null && jpegNoticeView.getVisibility() == View.VISIBLE)
        {
            jpegNoticeView.setVisibility(View.INVISIBLE);
        }

        Snackbar snackbar = Snackbar.make(findViewById(R.id.assist_ad_layout_relative), "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        // Add our custom layout to the snackbar.
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(getLayoutInflater().inflate(R.layout.fb_snackbar, null), 0);
        snackbar.show();

        snackbar.addCallback(new Snackbar.Callback()
        {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event)
            {
                mIsShowingDeleteSnackbar = false;
            }
        });
    }

    /**
     * Shown in place of the JPEG snackbar when the preference allows and the parse did not
     * succeed.
     */
    public void showJpegWarningDialog()
    {
        DialogFragment dialog = RateAppDialogFragment.newInstance();
        dialog.show(getFragmentManager(), JPEG_WARNING_DIALOG_KEY);
    }

    /**
     * Does nothing while the delete-failed snackbar is up; tapping the notice opens the help
     * address stored in resources.
     */
    public void showJpegWarningSnackbar()
    {
        if (mIsShowingDeleteSnackbar)
        {
            return;
        }

        Snackbar snackbar = Snackbar.make(findViewById(R.id.assist_ad_layout_relative), "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        // Add our custom layout to the snackbar.
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(getLayoutInflater().inflate(R.layout.jpeg_snackbar, null), 0);
        snackbar.show();

        layout.findViewById(R.id.jpeg_notice_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.reduce_file_size_url))));
            }
        });
    }

    /**
     * Rating snackbar at the top. A counter of -1 or -2 picks its own text, and other values keep
     * the layout's default. Tapping marks the app as rated, which stops checkShowRateView from
     * prompting again, and opens the store app, falling back to the store's web page when no app
     * handles the link.
     */
    public void showRatingSnackbar(int rateCounter)
    {
        TSnackbar snackbar = TSnackbar.make(findViewById(R.id.rate_snackbar_layout), "", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        TSnackbar.SnackbarLayout layout = (TSnackbar.SnackbarLayout) snackbar.getView();

        // Add our custom layout to the snackbar.
        layout.removeAllViews();
        layout.addView(getLayoutInflater().inflate(R.layout.rate_snackbar, null));

        if (rateCounter == -1)
        {
            TextView bodyTextView = (TextView) layout.findViewById(R.id.rate_snackbar_body_text);
            bodyTextView.setText(R.string.rate_snackbar_string_1);
        }
        else if (rateCounter == -2)
        {
            TextView bodyTextView = (TextView) layout.findViewById(R.id.rate_snackbar_body_text);
            bodyTextView.setText(R.string.rate_snackbar_string_2);
        }

        snackbar.show();
        layout.findViewById(R.id.rate_snackbar_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppPreferences.setAppRated(AssistActivity.this, true);

                Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "rate_snackbar");

                String appPackageName = getApplicationContext().getPackageName();

                SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
                AppTheme theme = app.getAppTheme();

                if (theme == AppTheme.AMAZON)
                {
                    try
                   {
                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
                   }
                   catch (ActivityNotFoundException e)
                   {
                       startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
                   }
                }
                else
                {
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    }
                    catch (ActivityNotFoundException anfe)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            }
        });
    }

    /**
     * Requests a review flow from the Play review library and launches it only when the request
     * succeeds; the one-shot flag keeps the import dialog from appearing on the next resume, and
     * failures are ignored.
     */
    public void showGoogleInAppReview()
    {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener((Task<ReviewInfo> task) ->
        {
            if (task.isSuccessful())
            {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                mShouldNotDisplayImportDialog = true;

                flow.addOnCompleteListener((Task<Void> taskTwo) ->
                {
                });
            }
        });
    }

    /**
     * Its tap posts SHOW_UPGRADE_DIALOG_ID, so the upgrade screen opens only while the activity is
     * resumed.
     */
    public void showUpgradeSnackBar()
    {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.assist_ad_layout_relative), "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView textView = (TextView) layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);

        // Add our custom layout to the snackbar.
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.addView(getLayoutInflater().inflate(R.layout.upgrade_snackbar, null), 0);
        snackbar.show();

        layout.findViewById(R.id.upgrade_notice_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.logEvent(AssistActivity.this, "user_action", "button_press", "upgrade_snackbar");

                Message msg = new Message();
                msg.what = SHOW_UPGRADE_DIALOG_ID;
                mAsyncHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Does nothing for VIP users or outside the watch state. A shown ad skips the next import
     * dialog; a missing manager or a failed show posts the failure dialog.
     */
    private void showRewardedAd()
    {
        if (PermissionChecker.isVip(this) || !mIsInWatchAdState)
        {
            return;
        }

        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
        AdManager adManager = app.getAdManager();

        if (adManager != null && adManager.showRewardedAd())
        {
            Analytics.logEvent(this, "rewarded_ad", "show", "success");

            mShouldNotDisplayImportDialog = true;
        }
        else
        {
            Analytics.logEvent(this, "rewarded_ad", "show", "failed");

            Message message = new Message();
            message.what = AssistActivity.REWARDED_AD_FAILED_TO_SHOW;
            mAsyncHandler.sendMessage(message);
        }
    }

    /**
     * Picking an image passes its URI to GalleryImageStore.exclude, closes the dialog and parses
     * the image; clear only closes the dialog.
     */
    private void showImportScreenshotDialog()
    {
        GalleryDialogFragment dialog = GalleryDialogFragment.newInstance();
        GalleryListener listener = new GalleryListener()
        {
            @Override
            public void exclude(String encodedUri)
            {
                GalleryImageStore.exclude(encodedUri);
                dialog.dismiss();
                parseScreenshot(encodedUri);
            }

            @Override
            public void clear()
            {
                dialog.dismiss();
            }
        };

        dialog.setListener(listener);
        dialog.show(getFragmentManager(), IMPORT_SCREENSHOT_DIALOG_KEY);
    }

    /**
     * Starts a parse unless a parse or solve is already running. It records the URI and display
     * name, resets the board view and the ad state for the new results, then runs
     * ParseScreenshotTask, which replaces mScreenParser and reports back in onPostExecute.
     */
    private void parseScreenshot(String encodedUri)
    {
        if (mIsParsingScreenshot)
        {
            return;
        }

        mIsParsingScreenshot = true;

        mScreenshotPath = Uri.parse(encodedUri);
        mScreenshotFilename = mScreenshotPath.toString();

        // For content URIs the provider's DISPLAY_NAME supplies the name used by the JPEG check;
        // an empty cursor, a missing column or a null value keeps the URI text.
        if (mScreenshotPath.toString().startsWith("content:/"))
        {
            // Look up the display name for content URIs
            Cursor cursor = null;
            try
            {
                cursor = getContentResolver().query(mScreenshotPath, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    // Without a name the URI stays the file name.
                    int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameColumn != -1 && !cursor.isNull(nameColumn))
                    {
                        mScreenshotFilename = cursor.getString(nameColumn);
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);

        boardView.setDebugMode(AppPreferences.isDebugMode(this));
        boardView.reset();
        boardView.refreshTiles();
        boardView.invalidate();

        // In debug mode the binarized screenshot is shown behind the board.
        if (AppPreferences.isDebugMode(this))
        {
            ScreenParser parser = new WordChumsRecognizer(this);
            float density = getResources().getDisplayMetrics().density;

            try
            {
                Bitmap screenshotFile = ImageTools.loadBitmap(mScreenshotPath, this);

                if (screenshotFile != null)
                {
                    int screenWidth = ImageTools.getScreenSize(this).x;
                    Point realDimensions = ImageTools.getRealScreenSize(this);
                    int realWidth = realDimensions.x;
                    Bitmap scaledBitmap;

                    // Trim or scale the screenshot down to the screen size.
                    if (!ImageTools.matchesScreenRatio(screenshotFile) && screenWidth < realWidth)
                    {
                        // A screenshot whose ratio doesn't match the screen, on a device whose
                        // usable width is below the real width, keeps its left screenWidth columns
                        // at full height.
                        scaledBitmap = Bitmap.createBitmap(screenshotFile, 0, 0, screenWidth, screenshotFile.getHeight());
                        screenshotFile.recycle();
                        screenshotFile = scaledBitmap;
                    }
                    else if (realDimensions.x < screenshotFile.getWidth() && realDimensions.y < screenshotFile.getHeight())
                    {
                        // Otherwise a screenshot larger than the real screen in both directions is
                        // resized to exactly the real size, so 1440 by 3040 becomes 1080 by 2280;
                        // smaller images are used as they are.
                        scaledBitmap = Bitmap.createScaledBitmap(screenshotFile, realDimensions.x, realDimensions.y, false);
                        screenshotFile.recycle();
                        screenshotFile = scaledBitmap;
                    }
                }

                // Only the binarized image is shown and saved, and errors in this preview are
                // swallowed so the real parse still runs.
                Bitmap binarizedBitmap = parser.prepareBitmap(screenshotFile, StatusBarInfo.getInstance(), density, false);

                boardView.setBackgroundDrawable(new BitmapDrawable(getResources(), binarizedBitmap));
                onSaveBoardBackground(binarizedBitmap);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            boardView.setBackgroundColor(Color.GRAY);
        }

        // Each new screenshot starts masked again and reads the rewarded-ad state afresh.
        mHasWatchedAdToSeeAnswers = false;
        SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
        AdManager adManager = app.getAdManager();

        if (adManager != null)
        {
            mIsInWatchAdState = adManager.hasNotSeenMaxNumberOfDailyRewardedAds(this);
            mHasRewardedAdAvailable = adManager.hasRewardedAd();
        }
        else
        {
            mIsInWatchAdState = false;
            mHasRewardedAdAvailable = false;
        }

        mParseScreenshotTask = new ParseScreenshotTask();
        mParseScreenshotTask.execute();
    }

    /**
     * Writes the image as lossless PNG into app-private storage, replacing the previous file;
     * write errors are ignored, and then only the restore lacks its background.
     */
    private void onSaveBoardBackground(Bitmap binimg)
    {
        try
        {
            FileOutputStream fos = openFileOutput(SAVED_BOARD_BACKGROUND_FILE, MODE_PRIVATE);
            binimg.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (IOException ioe)
        {}
    }

    public void showNoMovesDialog()
    {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setImage(R.drawable.ic_notification_app_icon);
        builder.setTitleRes(R.string.dialog_no_moves_title);
        builder.setMessageRes(R.string.dialog_no_moves_prompt);
        builder.setCancelable(true);
        builder.setDismissButton(getString(R.string.action_ok));

        AlertDialogFragment dialog = builder.create();
        dialog.show(getFragmentManager(), NO_MOVES_DIALOG_KEY);
    }

    /**
     * The request code makes the upgrade result arrive in onActivityResult as
     * PURCHASE_COMPLETE_ID.
     */
    public void openVIPActivity()
    {
        mShouldNotDisplayImportDialog = true;
        Intent upgradeIntent = new Intent(this, VipUpgradeActivity.class);
        startActivityForResult(upgradeIntent, PURCHASE_COMPLETE_ID);
    }

    /**
     * Records that the OCR choice was made and turned on, then parses the same screenshot again
     * with mAttemptServer set; the busy flag is cleared first because parseScreenshot returns at
     * once while it is set.
     */
    public void enableServerOCR()
    {
        AppPreferences.setUseServerOcrDialogShown(AssistActivity.this, true);
        AppPreferences.setUseServerOcr(this, true);
        mAttemptServer = true;
        mIsParsingScreenshot = false;
        parseScreenshot(mScreenshotPath.toString());
    }

    /**
     * The dialog gets the screenshot and the count of unknown tiles from the last parser.
     */
    public void showScreenshotErrorDialog()
    {
        ScreenshotErrorDialog dialog = ScreenshotErrorDialog.newInstance(mScreenshotPath, mScreenParser.getUnknownTiles().size());
        dialog.show(getFragmentManager(), SCREENSHOT_ERROR_DIALOG_KEY);
    }

    /**
     * The dialog reports back through onResolvedTile for each tile and onResolvedComplete at the
     * end.
     */
    public void showUnknownTileDialog()
    {
        UnknownTileDialog dialog = UnknownTileDialog.newInstance(mScreenParser.getUnknownTiles());
        dialog.setListener(this);
        dialog.show(getFragmentManager(), UNKNOWN_TILE_DIALOG_KEY);
    }

    public void showRackDebugDialog(String rackString)
    {
        RackLettersDialog dialog = RackLettersDialog.newInstance(rackString);
        dialog.show(getFragmentManager(), RACK_LETTERS_DIALOG_KEY);
    }

    public void showRewardedAdDidNotShowDialog()
    {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setTitle(getString(R.string.rewarded_ad_failed_to_show_title));
        builder.setMessage(getString(R.string.rewarded_ad_failed_to_show_body));
        builder.setNeutralButton(getString(R.string.label_ok));
        AlertDialogFragment dialog = builder.create();
        dialog.show(getFragmentManager(), REWARDED_AD_FAILED_DIALOG_KEY);
    }

    public void showNotSunnyDialog()
    {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(this);
        builder.setImage(R.drawable.ic_notification_app_icon);
        builder.setTitleRes(R.string.error_dialog_cloudy_title);
        builder.setMessageRes(R.string.error_dialog_cloudy_message);
        builder.setCancelable(true);
        builder.setNeutralButton(getString(R.string.action_ok));

        AlertDialogFragment dialog = builder.create();
        dialog.show(getFragmentManager(), SCREENSHOT_ERROR_NOT_SUNNY_KEY);
    }

    /**
     * Tries to delete the screenshot through MediaStoreHelper. On Android 10 and later, a
     * RecoverableSecurityException with enforced set launches the system consent screen and counts
     * as success for now, and onActivityResult retries with enforced false. Any other failure,
     * including a refusal on that retry, shows the delete-failed snackbar at once through
     * onDispatch.
     */
    public void deleteScreenshot(boolean enforced)
    {
        boolean deleteOk = false;
        try
        {
            deleteOk = MediaStoreHelper.deleteImage(getApplicationContext(), mScreenshotPath);
        }
        catch (Exception e)
        {
            // In Android 10+, if the file is not owned by this application, we can't delete it directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                deleteOk = false;
            }
            else
            {
                if ((e instanceof RecoverableSecurityException) && enforced)
                {
                    RecoverableSecurityException exception = (RecoverableSecurityException) e;
                    IntentSender intentSender = exception.getUserAction().getActionIntent().getIntentSender();

                    try
                    {
                        deleteOk = true;
                        mShouldNotDisplayImportDialog = true;
                        startIntentSenderForResult(intentSender, DELETE_SCREENSHOT_PERMISSION_INTENT, null, 0, 0, 0);
                    }
                    catch (IntentSender.SendIntentException sendIntentException)
                    {
                        sendIntentException.printStackTrace();
                    }
                }
            }
        }

        if (!deleteOk)
        {
            if (mAsyncHandler != null)
            {
                Analytics.logEvent(this, "user_action", "import_screenshot", "delete_screenshot_failed");
                mAsyncHandler.onDispatch(Message.obtain(mAsyncHandler, SHOW_DELETE_FAILED_ID));
            }
        }
    }

    /**
     * Supplies the gallery from the list it was last given, which is the same list as mResults, so
     * isHidden changes appear after setWords or notifyDataSetChanged. It reads the activity's
     * selection and ad flags to pick the text for hidden items.
     */
    public static class ResultsAdapter extends BaseAdapter {
        private List<Word> words = new ArrayList<>();
        private AssistActivity activity;

        public ResultsAdapter(AssistActivity activity) {
            this.activity = activity;
        }

        /**
         * Replaces the list and redraws every item.
         */
        public void setWords(List<Word> words){
            if (this.words != null) {
                this.words = words;
                this.notifyDataSetChanged();
            }
        }

        public int getCount() {
            return words.size();
        }

        public Object getItem(int position) {
            return words.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when one is given. A hidden word shows its first letter followed by
         * four question marks, so QUIZ appears as Q????. The selected hidden item shows a prompt
         * instead: the upgrade text outside the watch state or after a failed load, the watch-ad
         * text when an ad is loaded, and otherwise the no-ads text, the only case that uses the ad
         * tile style. The score is shown for every item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (activity == null)
            {
                return null;
            }

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridSquare = (convertView == null) ? inflater.inflate(R.layout.assist_result_item, parent, false) : convertView;
            TextView	 textWord = (TextView)  gridSquare.findViewById(R.id.result_item_word);
            TextView	 textScore  = (TextView)  gridSquare.findViewById(R.id.result_item_score);

            if (position < words.size())
            {
                Word w = words.get(position);

                if (w.isHidden)
                {
                    EcoGallery resultsGallery = (EcoGallery) activity.findViewById(R.id.assist_result_gallery);
                    boolean isSelectedPosition = position == resultsGallery.getSelectedItemPosition();

                    // Hidden words are assumed to have at least one letter, since charAt(0) reads
                    // it.
                    String initialLetter = String.valueOf(w.text.charAt(0));
                    final String ellipsis = "????";

                    boolean isStyledAsAdTile = false;

                    if (!activity.mIsInWatchAdState || activity.mRewardedAdFailedToLoad)
                    {
                        if (isSelectedPosition)
                        {
                            textWord.setText(R.string.permanent_upgrade_prompt);
                        }
                        else
                        {
                            textWord.setText(initialLetter + ellipsis);
                        }
                    }
                    else
                    {
                        if (activity.mHasRewardedAdAvailable)
                        {
                            if (isSelectedPosition)
                            {
                                textWord.setText(R.string.watch_ad_to_see_word_prompt);
                            }
                            else
                            {
                                textWord.setText(initialLetter + ellipsis);
                            }
                        }
                        else
                        {
                            isStyledAsAdTile = true;

                            if (isSelectedPosition)
                            {
                                textWord.setText(R.string.no_ads_available_prompt);
                            }
                            else
                            {
                                textWord.setText(initialLetter + ellipsis);
                            }
                        }
                    }

                    styleTile(textWord, isSelectedPosition, isStyledAsAdTile);
                }
                else
                {
                    textWord.setText(w.text);
                    textWord.setBackground(null);
                    textWord.setTextColor(activity.getResources().getColor(R.color.board_tile_text_vip));
                    textWord.setPadding(0,0,0,0);
                }

                textScore.setText(String.valueOf(w.priority));
            }

            return gridSquare;
        }

        /**
         * The selected item gets a border drawable, the ad variant when isOfferingAd is set, and
         * the normal item text colour; other items lose the background, take the plain text colour
         * and get zero padding.
         */
        private void styleTile(TextView textWordToStyle, boolean isSelectedItem, boolean isOfferingAd)
        {
            if (isSelectedItem)
            {
                int tileResourceId = R.drawable.board_item_border_selected;

                if (isOfferingAd)
                {
                    tileResourceId = R.drawable.board_item_border_selected_ad;
                }

                textWordToStyle.setBackground(ContextCompat.getDrawable(activity, tileResourceId));
                textWordToStyle.setTextColor(activity.getResources().getColor(R.color.board_item_text_normal));
            }
            else
            {
                textWordToStyle.setBackground(null);
                textWordToStyle.setTextColor(activity.getResources().getColor(R.color.board_tile_text_vip));
                textWordToStyle.setPadding(0,0,0,0);
            }
        }
    }

    /**
     * Loads and reads the screenshot off the UI thread, writing only mAttemptServer, mScreenParser
     * and parseResult there; onPostExecute then updates views, builds mBoard and posts messages on
     * the UI thread.
     */
    private class ParseScreenshotTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Starts as success, and each failing step below overwrites it.
         */
        private int parseResult = SCREENSHOT_PARSING_SUCCESS;

        @SuppressLint("StaticFieldLeak")
        @Override
        protected Void doInBackground(Void... params)
        {
            // The force preference turns mAttemptServer on for this parse and every later one
            // until the error path resets it.
            if (AppPreferences.isForceServerOcr(AssistActivity.this))
            {
                mAttemptServer = true;
            }

            if (mAttemptServer)
            {
                mScreenParser = new WordBreakerOcrTask(AssistActivity.this);
            }
            else
            {
                mScreenParser = new WordChumsRecognizer(AssistActivity.this);
            }

            if (mScreenshotPath == null)
            {
                Analytics.logEvent(AssistActivity.this, "screenshot", "parsing", "screenshot_path_is_null");

                parseResult = SCREENSHOT_PARSING_FAILURE;
            }
            else
            {
                try
                {
                    Bitmap screenshotFile = ImageTools.loadBitmap(mScreenshotPath, AssistActivity.this);

                    if (screenshotFile != null)
                    {
                        // A screenshot that Binarizer.isSunny rejects stops here as NOT_SUNNY,
                        // before any scaling or parsing.
                        if (!Binarizer.isSunny(screenshotFile))
                        {
                            parseResult = SCREENSHOT_PARSING_NOT_SUNNY;
                            screenshotFile.recycle();
                            return null;
                        }


                        int screenWidth = ImageTools.getScreenSize(AssistActivity.this).x;
                        Point realDimensions = ImageTools.getRealScreenSize(AssistActivity.this);
                        int realWidth = realDimensions.x;
                        float density = getResources().getDisplayMetrics().density;
                        Bitmap scaledBitmap;

                        // Trim or scale the screenshot down to the screen size.
                        if (!ImageTools.matchesScreenRatio(screenshotFile) && screenWidth < realWidth)
                        {
                            // Uses the same trim and resize rules as the debug preview in
                            // parseScreenshot, so both work on images of the same size.
                            scaledBitmap = Bitmap.createBitmap(screenshotFile, 0, 0, screenWidth, screenshotFile.getHeight());
                            screenshotFile.recycle();
                            screenshotFile = scaledBitmap;
                        }
                        else if (realDimensions.x < screenshotFile.getWidth() && realDimensions.y < screenshotFile.getHeight())
                        {
                            scaledBitmap = Bitmap.createScaledBitmap(screenshotFile, realDimensions.x, realDimensions.y, false);
                            screenshotFile.recycle();
                            screenshotFile = scaledBitmap;
                        }

                        try
                        {
                            long start = System.currentTimeMillis();
                            // Timing is logged separately for the two parsers; a parser exception
                            // marks failure, and the bitmap is recycled either way.
                            mScreenParser.parseScreenshot(screenshotFile, StatusBarInfo.getInstance(), density, false);

                            if (mAttemptServer)
                            {
                                Analytics.logTiming(getApplicationContext(), "screenshot", "parsing", "remote_time", (System.currentTimeMillis() - start));
                            }
                            else
                            {
                                Analytics.logTiming(getApplicationContext(), "screenshot", "parsing", "local_time", (System.currentTimeMillis() - start));
                            }
                        }
                        catch (Exception e)
                        {
                            parseResult = SCREENSHOT_PARSING_FAILURE;
                        }
                        finally
                        {
                            screenshotFile.recycle();
                        }
                    }
                    else
                    {
                        Analytics.logEvent(AssistActivity.this, "screenshot", "parsing", "failed_to_load");

                        parseResult = SCREENSHOT_PARSING_FAILURE;
                    }
                }
                catch (Exception e)
                {
                    parseResult = SCREENSHOT_PARSING_FAILURE;
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the progress area with the parsing text and hides the results until the solve
            // finishes.
            LinearLayout solvingLayout = (LinearLayout) findViewById(R.id.solving_layout);
            solvingLayout.setVisibility(View.VISIBLE);
            EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
            resultsGallery.setVisibility(View.GONE);
            TextView solvingTextView = (TextView) findViewById(R.id.solving_text);
            solvingTextView.setText(R.string.solve_state_parsing_progress);
        }

        @Override
        protected void onPostExecute(Void in)
        {
            BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);
            RackView rackView = (RackView) findViewById(R.id.assist_rack_view);

            // Success needs a successful parse, fewer than UNKNOWN_TILE_SUCCESS_THRESHOLD unknown
            // tiles and both square arrays; two unknown tiles, for example, still count as success
            // and go to the dialog, while four fail.
            if (parseResult == SCREENSHOT_PARSING_SUCCESS && mScreenParser.getUnknownTiles().size() < UNKNOWN_TILE_SUCCESS_THRESHOLD && mScreenParser.getBoardSquares() != null && mScreenParser.getRackSquares() != null)
            {
                if (mAttemptServer)
                {
                    Analytics.logEvent(AssistActivity.this, "screenshot", "parsing", "success_remote");
                }
                else
                {
                    Analytics.logEvent(AssistActivity.this, "screenshot", "parsing", "success_local");
                }

                // In debug mode the rack letters that were read are shown in a dialog; isFinishing
                // keeps it from being queued for a closing screen.
                if (AppPreferences.isDebugMode(AssistActivity.this) && !isFinishing())
                {
                    StringBuilder rackLetters = new StringBuilder();
                    Square[] rackSquares = mScreenParser.getRackSquares();
                    for (Square rackSquare : rackSquares)
                    {
                        rackLetters.append(rackSquare.letter);
                    }

                    Message msg = new Message();
                    msg.what = RACK_LETTERS_DIALOG_ID;
                    Bundle bundle = new Bundle();
                    bundle.putString(RACK_LETTERS_KEY, rackLetters.toString());
                    msg.setData(bundle);
                    mAsyncHandler.sendMessage(msg);
                }

                // Without unknown tiles the board is shown, built and solved at once, and the busy
                // flag stays set through the solve.
                if (mScreenParser.getUnknownTiles().size() == 0)
                {
                    boardView.setLetters(mScreenParser.getBoardSquares());
                    rackView.setLetters(mScreenParser.getRackSquares());

                    mBoard = new GameState("",
                            mScreenParser.getRackSquares(),
                            mScreenParser.getBoardSquares(),
                            mScreenParser.isFastPlay(),
                            false,
                            false);

                    // The screenshot is deleted, when the preference is on, after its squares have
                    // been read and before the solve.
                    if (AppPreferences.isDeleteScreenshots(AssistActivity.this))
                    {
                        deleteScreenshot(true);
                    }

                    mImageChanged = true;
                    solveBoard();
                }
                else
                {
                    Analytics.logEvent(AssistActivity.this, "screenshot", "unknown_tile_count", mScreenParser.getUnknownTiles().size() + "");
                    TextView solvingTextView = (TextView) findViewById(R.id.solving_text);
                    solvingTextView.setText(R.string.unknown_tiles_prompt);

                    // With unknown tiles the board is built with those tiles unresolved;
                    // onResolvedTile fills them in before onResolvedComplete solves it.
                    mBoard = new GameState("",
                            mScreenParser.getRackSquares(),
                            mScreenParser.getBoardSquares(),
                            mScreenParser.isFastPlay(),
                            false,
                            false);

                    Message msg = new Message();
                    msg.what = UNKNOWN_TILE_DIALOG_ID;
                    mAsyncHandler.sendMessage(msg);
                }
            }
            else
            {
                // On the first failure while the OCR choice is still open, ENABLE_SERVER_OCR_ID
                // turns it on and parses again, returning before the JPEG check.
                if (!AppPreferences.isUseServerOcrDialogShown(AssistActivity.this) && !AppPreferences.isUseServerOcr(AssistActivity.this))
                {
                    Message msg = new Message();
                    msg.what = ENABLE_SERVER_OCR_ID;
                    mAsyncHandler.sendMessage(msg);

                    return;
                }

                // If we haven't tried the server, try it and if that fails, show the error dialog.
                // If we have tried the server and it fails badly, bail out with the error.
                if (parseResult == SCREENSHOT_PARSING_NOT_SUNNY || mAttemptServer || !AppPreferences.isUseServerOcr(AssistActivity.this))
                {
                    // The error path is taken for a NOT_SUNNY result, a failed attempt with
                    // mAttemptServer set, or the OCR preference turned off; the analytics action
                    // separates local, remote and forced remote failures.
                    String errorAction = "screenshot_error_remote";

                    if (mAttemptServer)
                    {
                        if (AppPreferences.isForceServerOcr(AssistActivity.this))
                        {
                            errorAction = "screenshot_error_remote_force";
                        }
                    }
                    else
                    {
                        errorAction = "screenshot_error_local";
                    }

                    Analytics.logEvent(AssistActivity.this, "screenshot", "parsing", errorAction);
                    // Cleared so the next screenshot starts with the local parser unless forced.
                    mAttemptServer = false;

                    ProgressBar progress = (ProgressBar) findViewById(R.id.solving_progress);
                    progress.setVisibility(View.INVISIBLE);

                    TextView solvingTextView = (TextView) findViewById(R.id.solving_text);
                    solvingTextView.setText(R.string.error_dialog_cloudy_title);

                    Message msg = new Message();
                    msg.what = (parseResult == SCREENSHOT_PARSING_NOT_SUNNY ? SCREENSHOT_ERROR_NOT_SUNNY_DIALOG_ID : SCREENSHOT_ERROR_DIALOG_ID);
                    mAsyncHandler.sendMessage(msg);

                    if (mResults != null)
                    {
                        mResults.clear();
                    }

                    // The busy flag is cleared here because no solve follows; the board and rack
                    // are then replaced with empty squares sized by the views' maximum board and
                    // rack sizes.
                    mIsParsingScreenshot = false;

                    int rackSquareLength = rackView.getMaxRackSize(); 
                    int boardSquareWidth = boardView.getMaxBoardSize();
                    int boardSquareHeight = boardView.getMaxBoardSize();

                    Square[] rackSquares = new Square[rackSquareLength];
                    Square[][] boardSquares = new Square[boardSquareWidth][boardSquareHeight];

                    for (int i = 0; i < rackSquareLength; ++i)
                    {
                        rackSquares[i] = new Square();
                    }

                    for (int i = 0; i < boardSquares.length; ++i)
                    {
                        for (int j = 0; j < boardSquares[i].length; ++j)
                        {
                            boardSquares[i][j] = new Square();
                        }
                    }

                    // Set the empty squares
                    mBoard = new GameState("",
                            rackSquares,
                            boardSquares,
                            false,
                            false,
                            false);

                    boardView.setLetters(mBoard.getBoard());
                    rackView.setLetters(mBoard.getRack());
                }
                else
                {
                    // With the preference on and the local parser having failed, the same
                    // screenshot is parsed once more with mAttemptServer set; the busy flag is
                    // cleared first so parseScreenshot accepts the call.
                    mAttemptServer = true;
                    mIsParsingScreenshot = false;
                    parseScreenshot(mScreenshotPath.toString());

                    return;
                }
            }

            // The JPEG check runs after success and ordinary failure alike, but not after
            // NOT_SUNNY.
            if (parseResult != SCREENSHOT_PARSING_NOT_SUNNY)
            {
                String filename = mScreenshotFilename;
                // Only the part after the last separator is tested, so content/.../Screenshot.jpg
                // matches as Screenshot.jpg.
                int separatorPos = filename.lastIndexOf(File.separator);

                if (separatorPos != -1)
                {
                    filename = filename.substring(separatorPos + 1);
                }

                if (filename.endsWith("jpg") || filename.endsWith("jpeg"))
                {
                    mIsJpeg = true;

                    Message msg = new Message();

                    // The dialog appears only when its preference allows and the parse did not
                    // succeed; otherwise the snackbar is posted.
                    if (AppPreferences.shouldShowJpegDialog(AssistActivity.this) && parseResult != SCREENSHOT_PARSING_SUCCESS)
                    {
                        msg.what = SHOW_JPEG_WARNING_DIALOG_ID;

                    }
                    else
                    {
                        msg.what = SHOW_JPEG_WARNING_SNACKBAR_ID;
                    }

                    mAsyncHandler.sendMessage(msg);
                }
                else
                {
                    mIsJpeg = false;
                }
            }
        }
    }

    /**
     * Runs the application's shared WordValidator on mBoard off the UI thread; onPostExecute reads
     * the results back from the validator instead of receiving them as a return value.
     */
    private class SolveBoardTask extends 	AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
            WordValidator validator = app.getWordValidator();
            SolveStats stats = new SolveStats();
            long start = System.currentTimeMillis();
            // Fills the validator's results and stats for the current board; the timing covers
            // only this call.
            validator.solve(mBoard, stats);
            Analytics.logTiming(getApplicationContext(), "assist_activity", "solve_board", "timing", System.currentTimeMillis() - start);

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            LinearLayout solvingLayout = (LinearLayout) findViewById(R.id.solving_layout);
            solvingLayout.setVisibility(View.VISIBLE);
            TextView solvingTextView = (TextView) findViewById(R.id.solving_text);
            solvingTextView.setText(R.string.solve_state_solving_progress);
            // Sets the busy flag, which also covers solves started from edit mode, tile resolution
            // and restore.
            mIsParsingScreenshot = true;
        }

        @Override
        protected void onPostExecute(Void in)
        {
            // The solve counter goes up before the try-edit check, so that check counts this
            // solve.
            AppPreferences.incrementNumberOfSolves(AssistActivity.this);
            LinearLayout solvingLayout = (LinearLayout) findViewById(R.id.solving_layout);
            solvingLayout.setVisibility(View.GONE);
            EcoGallery resultsGallery = (EcoGallery) findViewById(R.id.assist_result_gallery);
            resultsGallery.setVisibility(View.VISIBLE);

            showTryEditInstructionsIfShould();

            SnapAssistWordChumsApplication app = (SnapAssistWordChumsApplication) getApplicationContext();
            WordValidator validator = app.getWordValidator();
            List<Word> results = validator.getResults();

            // Masks the leading results for non-VIP users, then selects the first visible one, so
            // with three hidden the gallery opens at index 3.
            int firstFreeAnswer = getFirstFreeAnswer(results);

            for (int i = 0; i < firstFreeAnswer; i++)
            {
                results.get(i).isHidden = true;
            }

            // Stored before the adapter and the selection see the new list, so the selection
            // listener previews from the same results.
            mResults = results;
            mAdapter.setWords(results);

            BoardView boardView = (BoardView) findViewById(R.id.assist_board_view);

            // An empty result list, or a null first entry, posts the no-moves dialog instead.
            if (results.size() > 0 && results.get(0) != null)
            {
                resultsGallery.setSelection(firstFreeAnswer);
                boardView.setPreviewWord(results.get(firstFreeAnswer));
            }
            else
            {
                Message msg = new Message();
                msg.what = NO_MOVES_ID;
                mAsyncHandler.sendMessage(msg);
            }

            // Show training popup if we should.
            if (!AppPreferences.isSwitchTrainingShown(AssistActivity.this))
            {
                // Posted, so the tooltip is placed only while the activity is resumed.
                Message msg = new Message();
                msg.what = SWITCH_TRAINING_ID;
                mAsyncHandler.sendMessage(msg);
            }

            // Show an interstitial ad, or the rate prompt when none was shown
            if (!PermissionChecker.isVip(AssistActivity.this))
            {
                AdManager adManager = app.getAdManager();
                boolean shouldRate = false;

                if (adManager != null)
                {
                    // A shown interstitial moves the rate prompt to onAdClosed and skips the next
                    // import dialog; without one the prompt runs at once.
                    if (adManager.showFullScreenAdAndRotateBanner(AssistActivity.this))
                    {
                        mShouldNotDisplayImportDialog = true;
                    }
                    else
                    {
                        shouldRate = true;
                    }
                }
                else
                {
                    shouldRate = true;
                }

                if (shouldRate)
                {
                    mAsyncHandler.onDispatch(Message.obtain(mAsyncHandler, SHOW_RATE_SNACKBAR_ID));
                }
            }
            else
            {
                mAsyncHandler.onDispatch(Message.obtain(mAsyncHandler, SHOW_RATE_SNACKBAR_ID));
            }

            // The busy flag is cleared last.
            mIsParsingScreenshot = false;
        }
    }

    /**
     * While the edit tutorial is still pending, the 10th, 11th and 12th solves show the animated
     * try-edit hint.
     */
    private void showTryEditInstructionsIfShould()
    {
        if (AppPreferences.shouldShowEditTileTutorialDialog(this))
        {
            int solveCounter = AppPreferences.getNumberOfSolves(this);

            if (solveCounter >= NUMBER_OF_SOLVES_TO_SHOW_EDIT_TUTORIAL && solveCounter <= NUMBER_OF_SOLVES_TO_SHOW_EDIT_TUTORIAL+2)
            {
                showAndAnimateEditInstructions(true);
            }
        }
    }

    /**
     * Starts a new task each time and keeps it for onDestroy and onSaveInstanceState.
     */
    private void solveBoard()
    {
        mSolveBoardTask = new SolveBoardTask();
        mSolveBoardTask.execute();
    }
}
