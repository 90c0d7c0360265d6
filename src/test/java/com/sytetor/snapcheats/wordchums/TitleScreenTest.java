/*
 * Drives the title activity under Robolectric by clicking its buttons, pressing buttons in the
 * dialogs it shows, and feeding back the answers that the permission screen and the settings would
 * give. After each step the tests check what the activity started next: a permission request, a
 * settings screen, another activity or the overlay service. The helpers share the application's
 * shadow, whose queues of started activities and services are drained one entry per read. Each
 * assertion therefore sees what was started since the previous read. Work posted to the main
 * looper runs only when it is idled, so every click or result is followed by idle() before
 * anything is checked.
 */
package com.sytetor.snapcheats.wordchums;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sytetor.snapcheats.common.R.id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/**
 * J1, the title screen: what it asks for before switching to the game and what the answers do,
 * and what it hands on when the overlay or the share sheet comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {
    /**
     * The application whose shadow records every activity and service the title activity starts,
     * read by the helpers below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs every task queued on the main looper, so clicks, dialog dismissals and posted results
     * take effect before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the AppState dialog shown under the tag; the dialog must be showing. */
    static void answer(Activity host, String tag, int button) {
        // The lookup gives null when no dialog is showing under that tag, and the assertion then
        // names the tag in its message.
        DialogFragment dialog = (DialogFragment) host.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        // The button is looked up in the dialog's own view hierarchy; idling afterwards lets its
        // click handler and the dismissal run.
        dialog.getDialog().findViewById(button).performClick();
        idle();
    }

    /** The system's answer to the last permission request, as the permission screen gives it. */
    private void answerRequest(Activity host, String permission, int result) {
        // A permission request is started as an activity, so it is the next entry in the
        // application's started-activity queue; reading it removes it, which keeps later reads in
        // step.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Checks that the last request asked for exactly one permission, the expected one.
        assertArrayEquals(new String[]{permission}, shadowOf(host).getLastRequestedPermission().requestedPermissions);
        // The grant is recorded before the result is delivered, so a check made while the result
        // is handled already sees it; a denial leaves the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        // The answer travels in the result array, so RESULT_OK is given even for a denial, with
        // the names and results under the extras the permission screen uses.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    /**
     * Gives null when no service is queued, which means nothing was started since the previous
     * read.
     */
    private String nextService() {
        Intent service = shadowOf(app).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    @Test
    public void snapToGameAsksForEachMissingPermissionThenLaunchesTheOverlay() {
        // setup() takes the activity through create, start and resume, so its buttons can be
        // clicked at once.
        ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
        TitleActivity title = controller.get();

        title.findViewById(R.id.txtSnapToGame).performClick();
        idle();
        // The first click finds image reading missing and explains it in a dialog, whose OK leads
        // to the request.
        answer(title, "storage_permissions_dialog", id.c);
        answerRequest(title, Manifest.permission.READ_MEDIA_IMAGES, PackageManager.PERMISSION_GRANTED);
        // Only storage is granted so far, so no service may have started; the next click must turn
        // to the next missing permission.
        assertNull(nextService());

        // Drawing over apps: the dialog's OK opens the system's setting; allowed there, the return
        // to the title screen launches the overlay.
        title.findViewById(R.id.txtSnapToGame).performClick();
        idle();
        answer(title, "overlay_permissions_dialog", id.c);
        // The setting is opened for a result, so it is read from the activity's own record of such
        // starts.
        Intent setting = shadowOf(title).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
        // The pause and resume take the place of leaving for the setting and coming back; the
        // permission is switched on in between, so the resume finds it granted and starts the
        // overlay.
        controller.pause();
        ShadowSettings.setCanDrawOverlays(true);
        controller.resume();
        assertEquals(OverlayService.class.getName(), nextService());

        // Notifications: explained once, then asked; the overlay launches whatever the answer.
        title.findViewById(R.id.txtSnapToGame).performClick();
        idle();
        answer(title, "notification_permissions_dialog", id.c);
        // The overlay starts even though notifications were refused.
        answerRequest(title, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
        assertEquals(OverlayService.class.getName(), nextService());
        // On the second click the explanation dialog is not shown again and the request goes
        // straight to the system.
        title.findViewById(R.id.txtSnapToGame).performClick();
        idle();
        assertNull(title.getFragmentManager().findFragmentByTag("notification_permissions_dialog"));
        answerRequest(title, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        assertEquals(OverlayService.class.getName(), nextService());
    }

    @Test
    public void storageRefusedForGoodOffersTheAppsSettings() {
        // The gallery import asks for image reading through a dialog under its own tag.
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        title.findViewById(R.id.txtImportScreenshot).performClick();
        idle();
        answer(title, "storage_permissions_gallery_dialog", id.c);
        answerRequest(title, Manifest.permission.READ_MEDIA_IMAGES, PackageManager.PERMISSION_DENIED);

        // After a refusal the activity offers its settings in a further dialog, whose OK opens the
        // app's details page.
        answer(title, "app_settings", id.c);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page is addressed by a package URI, so its scheme-specific part is the
        // package name.
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void handsOnWhatTheOverlayAndTheShareSheetBringBack() {
        ActivityController<TitleActivity> controller = Robolectric.buildActivity(TitleActivity.class).setup();
        // newIntent delivers the intent to the running activity; the screenshot extra must be
        // passed on under the assist screen's own key.
        controller.newIntent(new Intent(app, TitleActivity.class).putExtra("screenshot_key", "content://media/external/images/media/7"));
        Intent assist = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), assist.getComponent().getClassName());
        assertEquals("content://media/external/images/media/7", assist.getStringExtra(AssistActivity.SCREENSHOT_URI_KEY));

        // A shared image arrives the same way and is forwarded whole as a parcelable extra, so its
        // stream URI survives.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
        controller.newIntent(share);
        assist = shadowOf(app).getNextStartedActivity();
        Intent forwarded = assist.getParcelableExtra(AssistActivity.SHARE_INTENT_KEY);
        assertEquals(Uri.parse("content://media/external/images/media/8"), forwarded.getParcelableExtra(Intent.EXTRA_STREAM));

        // The overlay's upgrade button: the upgrade screen, and back from it the overlay again.
        ShadowSettings.setCanDrawOverlays(true);
        // A new activity started with the upgrade flag opens the upgrade screen for a result
        // straight away and, with overlays allowed, starts no overlay until that screen returns.
        controller = Robolectric.buildActivity(TitleActivity.class, new Intent(app, TitleActivity.class).putExtra("upgrade_intent", true)).setup();
        Intent upgrade = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(VipUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertNull(nextService());
        // The overlay starts on the resume after the upgrade screen's result, even a cancelled
        // one; the later pause and resume start nothing, so the return is acted on once.
        controller.pause();
        shadowOf(controller.get()).receiveResult(upgrade, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(OverlayService.class.getName(), nextService());
        controller.pause().resume();
        assertNull(nextService());
    }
}
