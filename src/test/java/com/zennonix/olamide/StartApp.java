/*
 * Starts the media host, launches the app through AppHost and waits for playlist rows with SAVED
 * status. It then prints the action bar title and each row, and measures, lays out and draws the
 * decor view into a PNG file; the host is stopped in finally.
 */
package com.zennonix.olamide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mediahost.MediaHost;

/**
 * The README's start: runs the stubs/ media host on localhost:8765, launches the app as a
 * launcher does, does the host's part until the playlist is shown, then prints the screen's title
 * and rows and saves target/screen.png. Not a test: run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer host = MediaHost.start(8765, new File("stubs/mediahost/media"));
        try {
            AppHost appHost = new AppHost();
            Activity activity = appHost.launch();
            // The result of pump is not checked, so the printing and screenshot go ahead even if
            // the playlist never reaches SAVED.
            appHost.pump(() -> AppHost.rows(activity).size() > 0
                    && PlaylistStatus.SAVED == Audio334366_PlaylistManager.getStatus(activity));
            System.out.println("Title: " + activity.getActionBar().getTitle());
            for (String row : AppHost.rows(activity)) {
                System.out.println("Row: " + row);
            }
            View root = activity.getWindow().getDecorView();
            // The pixel size comes from the @Config qualifiers: 360 by 640 dp at xhdpi gives 720
            // by 1280.
            int w = root.getResources().getDisplayMetrics().widthPixels;
            int h = root.getResources().getDisplayMetrics().heightPixels;
            // The view tree gets exact sizes before draw, since drawing into a bitmap does not
            // measure or lay out the views.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            // With NATIVE graphics mode, drawing fills the bitmap with rendered pixels.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        } finally {
            host.stop(0);
        }
    }
}
