/*
 * Starts the test backend and launches MainActivity under Robolectric. If MainActivity started an
 * activity for result, that activity is built from the recorded intent and becomes the screen. The
 * front screen is then measured, laid out and drawn into a bitmap at the display size, and written
 * as a PNG. Its visible texts are printed by a depth-first walk of the view tree.
 */
package com.cyteria.home.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyteria.home.companion.presentation.IntroActivity;
import com.cyteria.home.companion.presentation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README "Start"), not part of the test run: boots the backend stand-in,
 * launches the app from MainActivity, follows the screen it starts, saves a screenshot of the first
 * screen to target/start-screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition holds at once, so this only idles the main looper one time, which runs
        // what the launch posted.
        TestBackend.waitFor(() -> true);
        // Robolectric records started activities without launching them; null means MainActivity
        // stayed in front.
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        if (next != null) {
            // MainActivity runs the intro for result; it is the activity in front.
            Intent intent = next.intent;
            screen = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
            TestBackend.waitFor(() -> true);
        }
        View root = screen.getWindow().getDecorView();
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out by hand at the display size so that draw has
        // bounds; the configured qualifiers give 360 by 640 dp at xhdpi, which is 720 by 1280
        // pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + ", screenshot " + file.getAbsolutePath());
        printTexts(root);
    }

    /**
     * isShown is false when the view or any ancestor is not visible, so a hidden subtree is
     * skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // A TextView with empty text matches no branch and prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  [page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
