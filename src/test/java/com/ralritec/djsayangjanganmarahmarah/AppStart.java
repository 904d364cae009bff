/*
 * A manual check of the running app with output a person can look at: track titles on standard
 * output and an image file of the player window.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric: launches the player screen, does the host's part, prints the titles
 * that the screen lists and writes its screenshot to target/screenshot.png. Not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The audio cache is bound through the host before the activity is built and set up.
        host.bindCache();
        Audioplayer_1606349919_98f775e4c9 activity = Robolectric.buildActivity(Audioplayer_1606349919_98f775e4c9.class).setup().get();
        // Runs the host's queued work after setup, so the list is read only once that work is
        // done.
        host.run();
        RecyclerView playlist = activity.findViewById(R.id.playlist);
        // Only the rows the RecyclerView has laid out as children are printed, not every track in
        // its adapter.
        for (int i = 0; i < playlist.getChildCount(); i++) {
            System.out.println(((TextView) playlist.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view after layout; NATIVE graphics mode lets drawing produce real
        // pixels rather than an empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolved against the working directory; FileOutputStream throws when
        // target does not exist.
        File file = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
