/*
 * Runs MainActivity through its full lifecycle, starts a ConnectionService for each service start
 * it queues, and saves its drawn window as a PNG.
 */
package com.bellatra.pet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: MainActivity through its real lifecycle, the services it starts
 * run as Android would run them, and its screen saved to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each queued start builds a new ConnectionService, created and then started with that
        // intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(ConnectionService.class, intent).create().startCommand(0, 1);
        }
        // Idling runs posted work so the window is drawn in its settled state.
        shadowOf(activity.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Under native graphics mode drawing the decor view renders real pixels, and the bitmap
        // matches the view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
