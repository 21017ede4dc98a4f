/*
 * Inflates every layout that exists in the app's own layout directory, using an inflater from a
 * started activity, and collects each failure so that one run reports all broken layouts together.
 */
package com.cyteria.home.companion;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cyteria.home.companion.presentation.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout of the app (not the libraries') inflates in an activity under the app's theme. */
    @Test
    public void everyLayoutInflates() throws Exception {
        // setup drives the activity to resumed, so an inflater from its context resolves themed
        // attributes against the activity's theme.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        FrameLayout parent = new FrameLayout(activity);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            // R.layout also lists library layouts, so only names with a file under this path,
            // which is relative to the working directory, are inflated.
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue;
            }
            count++;
            try {
                // Passing the parent with attachToRoot false resolves the root's layout params
                // without adding the view to the parent.
                inflater.inflate(field.getInt(null), parent, false);
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // With a wrong working directory no file matches and count stays 0, so this check fails
        // instead of passing with nothing inflated.
        assertTrue("no layouts found", count > 50);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
