/*
 * Runs GifDecoder directly on GIFs from the test classpath with the heap limit lifted, so size
 * never refuses a file. Checks colours, delays, placement of interlaced rows, transparency and
 * both disposal modes, and that a stop requested mid-read yields status 4.
 */
package com.melrolia.gif;

import static com.melrolia.gif.FihGifPlayerActivityTest.file;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

    private final GifDecoder mDecoder = new GifDecoder();

    @Before
    public void allowAnySize() {
        // readContents compares against this static limit, so it is set before every test.
        FihGifPlayerActivity.sHeapSize = Integer.MAX_VALUE;
    }

    private GifDecoder decode(String name) throws Exception {
        // 0 is STATUS_OK; any other status fails the test here.
        assertEquals(0, mDecoder.read(new FileInputStream(file(name))));
        return mDecoder;
    }

    @Test
    public void localColourTableAndDelays() throws Exception {
        GifDecoder d = decode("two.gif");
        assertEquals(2, d.getFrameCount());
        assertEquals(Color.RED, d.getFrame(0).getPixel(5, 5));
        assertEquals(Color.BLUE, d.getFrame(1).getPixel(5, 5));
        // Delays come back in milliseconds.
        assertEquals(5000, d.getDelay(0));
        assertEquals(250, d.getDelay(1));
    }

    @Test
    public void interlacedRowsLandInPlace() throws Exception {
        Bitmap frame = decode("interlace.gif").getFrame(0);
        for (int y = 0; y < 8; y++) {
            assertEquals("row " + y, y < 4 ? Color.RED : Color.BLUE, frame.getPixel(1, y));
        }
    }

    @Test
    public void transparencyAndDisposal() throws Exception {
        GifDecoder d = decode("dispose.gif");
        // Frame 1 leaves red; frame 2's transparent pixel keeps it.
        assertEquals(Color.BLUE, d.getFrame(1).getPixel(0, 0));
        assertEquals(Color.RED, d.getFrame(1).getPixel(1, 1));
        // Frame 2 is disposed to the background, which is transparent.
        assertEquals(Color.TRANSPARENT, d.getFrame(2).getPixel(0, 0));
        assertEquals(Color.GREEN, d.getFrame(2).getPixel(3, 3));
        // Frame 3 is disposed to what lay under it.
        assertEquals(Color.RED, d.getFrame(3).getPixel(3, 3));
        assertEquals(Color.GREEN, d.getFrame(3).getPixel(3, 0));
    }

    @Test
    public void stopDecodeEndsARunningRead() throws Exception {
        FilterInputStream stopping = new FilterInputStream(new FileInputStream(file("two.gif"))) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Called on the buffered stream's first fill, so the first checkStop in
                // readContents throws right after the header.
                mDecoder.stopDecode();
                return super.read(b, off, len);
            }
        };
        assertEquals(4, mDecoder.read(stopping));
    }
}
