/*
 * A JUnit method used as a launcher. It starts server.Backend, builds SplashActivity, and advances
 * the main looper until the splash finishes or 50 rounds pass. It then builds whichever activity
 * the splash started, using the same intent. It draws that activity's window, plus any showing
 * dialog centred over a dimmed backdrop, into one bitmap and saves it as target/start.png.
 */
package ltd.hyct.examaia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import ltd.hyct.examaia.activity.SplashActivity;

/**
 * The start command's host (README): starts the stand-in backend, runs App and the launcher
 * activity past the splash, prints the activity that shows and saves its window as target/start.png.
 * Not a test; run with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        server.Backend.start();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most 50 rounds of 100 ms each, so the splash gets up to 5 s of looper time; the real
        // 20 ms sleep lets backend threads answer between rounds.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // If the splash started nothing, the splash itself is what gets drawn.
        if (next != null) {
            // The class is loaded by name from the intent's component and built with that intent,
            // so its extras reach the new activity.
            activity = Robolectric.buildActivity(Activity.class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("Dialog over it: " + dialog.getClass().getName());
            // A black fill at alpha 128 dims the activity by half before the dialog is drawn
            // centred on top.
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
