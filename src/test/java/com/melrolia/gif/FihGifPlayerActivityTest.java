/*
 * Robolectric tests of FihGifPlayerActivity opened through ACTION_VIEW intents, either with file
 * URIs to GIFs on the test classpath or with content URIs under the media and mms authorities
 * answered by FileContentProvider. Each test builds its activity through open, which records the
 * controller so the @After method can end every one. Playback is judged by drawing the GIF view
 * until its centre turns red, refusals by the toasts shown and isFinishing. The heap limit is
 * driven through the shadowed ActivityManager's memory class.
 */
package com.melrolia.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FihGifPlayerActivityTest {

    private final List<ActivityController<FihGifPlayerActivity>> mStarted = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (ActivityController<FihGifPlayerActivity> controller : mStarted) {
            // Runs even when a test fails, so no activity is left mid-lifecycle for the next test.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playsFileUri() throws Exception {
        FihGifPlayerActivity activity = open(Uri.fromFile(file("two.gif")));
        awaitFrame(activity);
        // For a file URI the title is the file name.
        assertEquals("two.gif", activity.getTitle());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void playsMediaStoreRow() throws Exception {
        // Registered under authority media, the provider answers the row query with the file's
        // path.
        Robolectric.setupContentProvider(FileContentProvider.class, "media").file = file("two.gif");
        FihGifPlayerActivity activity = open(Uri.parse("content://media/external/images/media/7"));
        awaitFrame(activity);
        assertEquals("two.gif", activity.getTitle());
    }

    @Test
    public void playsMmsAttachmentStream() throws Exception {
        Robolectric.setupContentProvider(FileContentProvider.class, "mms").file = file("two.gif");
        FihGifPlayerActivity activity = open(Uri.parse("content://mms/part/3"));
        awaitFrame(activity);
        // An mms part gives no file name, so the title stays the app name.
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
    }

    @Test
    public void mediaUriWithoutRowClosesQuietly() {
        // With no file set the provider returns an empty cursor, so the row lookup finds nothing.
        Robolectric.setupContentProvider(FileContentProvider.class, "media");
        assertTrue(open(Uri.parse("content://media/external/images/media/8")).isFinishing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void intentWithoutDataStaysOpen() {
        assertFalse(open(null).isFinishing());
    }

    @Test
    public void refusesWhatIsNotAGif() throws Exception {
        File png = file("not-gif.png");
        Robolectric.setupContentProvider(FileContentProvider.class, "mms").file = png;
        // A non-GIF file, a file that does not exist and a non-GIF content stream must each be
        // refused the same way.
        Uri[] uris = { Uri.fromFile(png), Uri.fromFile(new File(png.getParent(), "missing.gif")),
                Uri.parse("content://mms/part/4") };
        for (int i = 0; i < uris.length; i++) {
            assertTrue(uris[i].toString(), open(uris[i]).isFinishing());
            // Toasts add up across the loop, so after the i-th URI the count is i+1, one toast per
            // URI.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_gif),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refusesFramesPastTheHeapLimit() throws Exception {
        // A 1 MB memory class makes the limit small enough for big.gif to exceed; the toast may
        // come later, so the test waits for it.
        setMemoryClass(1);
        FihGifPlayerActivity activity = open(Uri.fromFile(file("big.gif")));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.file_is_too_big), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void largeMemoryClassStillPlays() throws Exception {
        setMemoryClass(512);
        FihGifPlayerActivity activity = open(Uri.fromFile(file("two.gif")));
        awaitFrame(activity);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void damagedGifToastsAndStaysOpen() throws Exception {
        FihGifPlayerActivity activity = open(Uri.fromFile(file("damaged.gif")));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.not_gif), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    static File file(String name) throws Exception {
        // The resource URL is turned into a File so it can back both file URIs and the provider.
        return new File(FihGifPlayerActivityTest.class.getResource("/" + name).toURI());
    }

    private static void setMemoryClass(int megabytes) {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).setMemoryClass(megabytes);
    }

    private FihGifPlayerActivity open(Uri uri) {
        ActivityController<FihGifPlayerActivity> controller = Robolectric.buildActivity(
                FihGifPlayerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        mStarted.add(controller);
        return controller.get();
    }

    /** Waits until the view draws the first frame's red at its centre. */
    private static void awaitFrame(FihGifPlayerActivity activity) throws InterruptedException {
        View view = activity.findViewById(R.id.gifView);
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        BooleanSupplier red = () -> {
            view.draw(new Canvas(drawn));
            return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2) == Color.RED;
        };
        await(red);
        // await returns quietly on timeout, so the condition is asserted once more.
        assertTrue("frame drawn", red.getAsBoolean());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds, idling the main looper each time so
        // work posted to it runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
