/*
 * Runs the app once for a person to look at and asserts nothing: it logs in through AppHarness,
 * lets the loopers run for three seconds, prints the window's text and renders the decor view into
 * a bitmap saved as a PNG. The NATIVE graphics mode makes Robolectric draw real pixels, and the
 * qualifiers fix the window size and density from which the bitmap takes its width and height.
 */
package ssd.android;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The start command (README): `mvn test -Dtest=StartApp`. Starts the backend stand-in with stubs/backend/routes.txt
 * and the app in its host, Robolectric, as a configured phone holds it; prints what the screen shows and saves
 * target/screenshots/start.png. Not part of the test suite (the pom excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        try {
            FSDriverActivity activity = app.startLoggedIn();
            AppHarness.pump(3_000);
            View screen = activity.getWindow().getDecorView();
            System.out.println("=== screen (" + activity.getTitle() + ") ===");
            System.out.print(AppHarness.screenText(screen));
            Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bmp));
            File out = new File("target/screenshots/start.png");
            // Creates target/screenshots on a clean checkout; the return value is ignored, so an
            // existing folder is fine.
            out.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + out.getAbsolutePath());
        } finally {
            // Runs even if drawing or writing fails, so what the harness started is released.
            app.close();
        }
    }
}
