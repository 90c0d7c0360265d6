package com.sytetor.snapcheats.wordchums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: the app on a phone-sized screen under Robolectric, as the device's host would run it.
 * It starts TitleActivity as a launcher tap does; with -Dimage=PATH it shares that picture to
 * TitleActivity as the share sheet does (ACTION_SEND, image/*, EXTRA_STREAM). Every activity that
 * comes to the front is saved as target/start/&lt;Activity&gt;.png and its visible text printed.
 *
 *     mvn -q test -Dtest=StartApp [-Dimage=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A launcher tap, unless -Dimage is given.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String image = System.getProperty("image");
        if (image != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
        }
        // Share or launch, the intent goes to TitleActivity.
        intent.setClass(app, TitleActivity.class);

        ActivityController<? extends Activity> front = null;
        while (intent != null) {
            if (front != null) {
                // The old front is paused and stopped, and destroyed only if it finished itself,
                // as on a device where activities stay on the back stack.
                front.pause().stop();
                if (front.get().isFinishing()) {
                    front.destroy();
                }
            }
            front = Robolectric.buildActivity(activityClass(intent), intent).setup();
            settle();
            show(front.get());
            // Null ends the run: nothing more of this app was started.
            intent = nextOwnActivity(app);
        }
    }

    /**
     * The next activity started in this app; those of other apps (the game, the system's screens)
     * are only named.
     */
    private static Intent nextOwnActivity(Application app) {
        Intent next;
        // The queue is drained; intents for other packages, or with no component, are printed and
        // skipped.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return next;
            }
            System.out.println("(outside the app: " + next + ")");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The component must name a class on the test classpath, or this throws.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Lets time pass until the main thread and the background tasks are done.
     */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // At most 600 rounds of 100 ms, 60 s of looper time; it ends after 5 quiet rounds in a
        // row.
        for (int quiet = 0, i = 0; quiet < 5 && i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Busy means a pool thread working, a task queued or a main-thread message due.
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            // The real sleep gives the pool's threads time to run; it is longer while busy.
            Thread.sleep(busy ? 50 : 10);
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality value does not change it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printText(root);
    }

    private static void printText(View view) {
        // isShown() also checks the ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
