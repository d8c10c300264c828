/*
 * Runs one GIF through the activity for manual inspection, printing its title, the last toast and
 * whether it is finishing.
 */
package com.melrolia.gif;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays -Dgif=FILE in FihGifPlayerActivity under Robolectric, handed over as a file://
 * URI, or with -Dvia=media or -Dvia=mms as a content URI served by FileContentProvider, and saves
 * the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws Exception {
        File file = new File(System.getProperty("gif")).getAbsoluteFile();
        // Any value other than file becomes the provider's authority.
        String via = System.getProperty("via", "file");
        Uri uri = Uri.fromFile(file);
        if (!via.equals("file")) {
            Robolectric.setupContentProvider(FileContentProvider.class, via).file = file;
            // media gets a media-store row path, any other authority an mms part path.
            uri = Uri.parse("content://" + via + (via.equals("media") ? "/external/images/media/1" : "/part/1"));
        }
        ActivityController<FihGifPlayerActivity> controller =
                Robolectric.buildActivity(FihGifPlayerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // About two seconds of 50 ms sleeps, idling the main looper each time so the decode and
        // the first frames have time to show.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        FihGifPlayerActivity activity = controller.get();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("title: " + activity.getTitle());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finished: " + activity.isFinishing());
        // Ended by hand since this class has no @After.
        controller.pause().stop().destroy();
    }
}
