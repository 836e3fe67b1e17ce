/*
 * Robolectric test that creates MainActivity through its full startup and checks that the decor
 * view is shown with a nonzero size. It then draws the view into a PNG under target so it can be
 * inspected. Native graphics mode is what makes the drawing produce real pixels.
 */
package com.renlarix.client;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as its launcher does and saves a picture of its window (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void mainActivityShowsItsWindow() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the size check has to pass first.
        assertTrue(window.isShown() && window.getWidth() > 0 && window.getHeight() > 0);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/main-activity.png").getAbsoluteFile();
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("MainActivity's window: " + file);
    }
}
