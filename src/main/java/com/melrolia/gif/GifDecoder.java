/*
 * Parses the header and logical screen, then walks the block stream. Graphic control extensions
 * set the delay, disposal and transparency for the next image, other extensions are skipped, and
 * each image descriptor is LZW-decoded into colour indexes and drawn onto one shared ARGB canvas.
 * After each image a bitmap is made from the canvas and its delay is stored at the same index, so
 * getFrame and getDelay line up. The previous image's disposal is applied just before the next is
 * drawn. stopDecode may come from another thread; checks between blocks turn it into an
 * IOException that read reports as stopped.
 */
package com.melrolia.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;

/**
 * Decodes a whole GIF87a or GIF89a stream into frames of the logical screen's size, each composed
 * over the one before as the previous frame's disposal method says.
 */
public class GifDecoder {

    static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;
    static final int STATUS_TOO_BIG = 3;
    static final int STATUS_STOPPED = 4;

    /**
     * LZW codes are at most 12 bits wide, so the string table holds 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    /**
     * Volatile so a stopDecode from another thread is seen by the decoding loop, which polls it
     * through checkStop.
     */
    private volatile boolean mStop;
    /**
     * Parallel lists: frame i's delay in milliseconds is at index i of mDelays.
     */
    private final ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> mDelays = new ArrayList<Integer>();

    private InputStream mIn;
    private int mWidth;
    private int mHeight;
    private int[] mGlobalTable;
    /**
     * Row-major composed pixels of the logical screen, mWidth per row; allocated on the first
     * image and dropped when read returns.
     */
    private int[] mCanvas;
    private int[] mSaved;
    // Graphic control extension of the next image.
    private int mDelay;
    private int mDispose;
    /**
     * -1 means no transparent index, since no colour index 0-255 can equal it.
     */
    private int mTransIndex = -1;
    // Area and rules of the previous image, applied before the next is drawn.
    private int mLastDispose;
    private int mLastX, mLastY, mLastW, mLastH;
    // LZW sub-block reader state.
    private int mBlockLeft;
    private boolean mBlocksEnded;

    /** Returns 0 when a frame was decoded, 1 for no GIF or no image, 3 when too big, 4 when stopped. */
    public int read(InputStream is) {
        // Cleared first so a stop from an earlier decode does not end this one; a stopDecode made
        // before read is called is therefore lost.
        mStop = false;
        destroy();
        mIn = new BufferedInputStream(is);
        try {
            return readContents();
        } catch (IOException e) {
            if (mStop) {
                return STATUS_STOPPED;
            }
            // A read error after at least one frame still counts as success, so a truncated GIF
            // keeps the frames it had.
            return mFrames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Frames hold their own bitmaps, so the working buffers are released here.
            mCanvas = null;
            mSaved = null;
        }
    }

    private int readContents() throws IOException {
        if (readByte() != 'G' || readByte() != 'I' || readByte() != 'F') {
            return STATUS_FORMAT_ERROR;
        }
        // Skips the three version bytes, so any version after the signature is accepted.
        skip(3);
        mWidth = readShort();
        mHeight = readShort();
        int flags = readByte();
        // Skips the background colour index and pixel aspect ratio; disposal clears to 0 instead
        // of using the background colour.
        skip(2);
        mGlobalTable = (flags & 0x80) != 0 ? readColorTable(flags) : null;
        mTransIndex = -1;
        mDelay = 0;
        mDispose = 0;
        mLastDispose = 0;
        while (true) {
            checkStop();
            // Read directly rather than through readByte so running out of data ends like a
            // trailer instead of throwing.
            int code = mIn.read();
            if (code == ',') {
                // Counts 4 bytes per pixel for every frame kept plus this one; the third 100x100
                // frame needs 3*100*100*4 = 120000 bytes. The long keeps the product from
                // overflowing int.
                long bytes = (mFrames.size() + 1L) * mWidth * mHeight * 4;
                if (bytes > FihGifPlayerActivity.sHeapSize) {
                    return STATUS_TOO_BIG;
                }
                if (mCanvas == null) {
                    mCanvas = new int[mWidth * mHeight];
                }
                readImage();
            } else if (code == '!') {
                if (readByte() == 0xF9) {
                    readGraphicControl();
                } else {
                    skipBlocks();
                }
            } else if (code == ';' || code == -1) {
                return mFrames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
            } else {
                throw new IOException("unknown block " + code);
            }
        }
    }

    private void readGraphicControl() throws IOException {
        skip(1);
        int flags = readByte();
        // Bits 2-4 of the packed byte give the disposal method.
        mDispose = (flags >> 2) & 7;
        // The stream stores hundredths of a second; 25 becomes 250 ms.
        mDelay = readShort() * 10;
        int index = readByte();
        mTransIndex = (flags & 1) != 0 ? index : -1;
        skipBlocks();
    }

    private void readImage() throws IOException {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int flags = readByte();
        // A local table, flagged by bit 0x80, replaces the global one for this image only.
        int[] table = (flags & 0x80) != 0 ? readColorTable(flags) : mGlobalTable;
        if (table == null) {
            throw new IOException("no colour table");
        }
        byte[] pixels = new byte[iw * ih];
        // count can be below iw*ih when the data ends early; drawing stops there and the rest of
        // the canvas stays as it was.
        int count = decodePixels(pixels);

        // The previous image is disposed after this one's data is read and before it is drawn.
        disposeLast();
        if (mDispose == 3) {
            // Snapshot taken after the previous disposal, so restoring it later undoes only this
            // image.
            mSaved = mCanvas.clone();
        }
        boolean interlaced = (flags & 0x40) != 0;
        int pass = 0;
        int step = interlaced ? 8 : 1;
        int line = 0;
        // Interlaced images store rows 0,8,16... then 4,12... then 2,6,10... then 1,3,5...; line
        // is the image row the next stored row goes to.
        for (int row = 0, p = 0; row < ih && p < count; row++) {
            // A loop rather than an if because a pass can be empty: with ih=3 the order is 0, pass
            // 1 starts at 4 and is skipped, pass 2 gives 2, pass 3 gives 1.
            while (line >= ih) {
                pass++;
                line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
            int y = iy + line;
            line += step;
            for (int col = 0; col < iw && p < count; col++, p++) {
                int index = pixels[p] & 0xFF;
                int x = ix + col;
                // Transparent, out-of-table and off-screen pixels leave the canvas pixel
                // unchanged.
                if (index != mTransIndex && index < table.length && x < mWidth && y < mHeight) {
                    mCanvas[y * mWidth + x] = table[index];
                }
            }
        }
        mFrames.add(Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888));
        mDelays.add(mDelay);

        mLastDispose = mDispose;
        mLastX = ix;
        mLastY = iy;
        mLastW = iw;
        mLastH = ih;
        // The control extension applies to one image only, so its values go back to defaults.
        mTransIndex = -1;
        mDelay = 0;
        mDispose = 0;
    }

    /** Restores the previous image's area: 2 to a transparent background, 3 to what was under it. */
    private void disposeLast() {
        if (mLastDispose == 3) {
            mCanvas = mSaved;
            mSaved = null;
        } else if (mLastDispose == 2) {
            // Clears the previous image's rectangle, clipped to the screen, to 0, which is
            // transparent black.
            for (int y = mLastY; y < mLastY + mLastH && y < mHeight; y++) {
                for (int x = mLastX; x < mLastX + mLastW && x < mWidth; x++) {
                    mCanvas[y * mWidth + x] = 0;
                }
            }
        }
    }

    /** Decodes the LZW image data into colour indexes; returns how many pixels it gave. */
    private int decodePixels(byte[] pixels) throws IOException {
        int minSize = readByte();
        if (minSize < 2 || minSize > 11) {
            throw new IOException("bad LZW code size " + minSize);
        }
        mBlockLeft = 0;
        mBlocksEnded = false;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // One longer than the table so a full chain plus the extra character of the code == next
        // case fits.
        byte[] stack = new byte[MAX_CODES + 1];
        // clear is the clear code and clear+1 the end code; codes below clear are literals. With
        // minSize 2, clear is 4, end is 5, the first new entry is 6 and codes are 3 bits wide
        // until next reaches 8.
        int clear = 1 << minSize;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int size = minSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int datum = 0;
        int bits = 0;
        int p = 0;
        while (p < pixels.length) {
            // Codes are packed least-significant bit first, so each byte is placed above the bits
            // still held in datum.
            while (bits < size) {
                int b = nextDataByte();
                if (b < 0) {
                    // Data ran out before the pixels were filled; the sub-block terminator has
                    // already been consumed.
                    return p;
                }
                datum |= b << bits;
                bits += 8;
            }
            int code = datum & ((1 << size) - 1);
            datum >>>= size;
            bits -= size;
            if (code == clear) {
                size = minSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            if (old == -1) {
                if (code > clear) {
                    throw new IOException("bad first LZW code");
                }
                first = suffix[code];
                pixels[p++] = (byte) first;
                old = code;
                continue;
            }
            int in = code;
            int top = 0;
            // A code equal to next means old's string followed by its own first character; first
            // is pushed first so it comes out last.
            if (code >= next) {
                if (code > next) {
                    throw new IOException("bad LZW code");
                }
                stack[top++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain back to a literal, pushing characters in reverse order.
            while (code > clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = (byte) first;
            // Once 4096 entries exist the table stops growing and codes stay 12 bits until a clear
            // code.
            if (next < MAX_CODES) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == 1 << size && size < 12) {
                    size++;
                }
            }
            old = in;
            while (top > 0 && p < pixels.length) {
                pixels[p++] = stack[--top];
            }
        }
        // Ended by the end code or a full buffer, so the remaining data sub-blocks are skipped to
        // leave the stream at the next block.
        if (!mBlocksEnded) {
            skip(mBlockLeft);
            skipBlocks();
        }
        return p;
    }

    private int nextDataByte() throws IOException {
        // Each sub-block starts with a length byte; a zero length ends the image data, and
        // mBlocksEnded keeps later calls from reading past it.
        if (mBlockLeft == 0) {
            if (mBlocksEnded) {
                return -1;
            }
            checkStop();
            mBlockLeft = readByte();
            if (mBlockLeft == 0) {
                mBlocksEnded = true;
                return -1;
            }
        }
        mBlockLeft--;
        return readByte();
    }

    private int[] readColorTable(int flags) throws IOException {
        // Size field n gives 2^(n+1) entries, so n=1 is 4 colours and n=7 is 256; each is stored
        // as opaque RGB.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; i++) {
            table[i] = 0xFF000000 | readByte() << 16 | readByte() << 8 | readByte();
        }
        return table;
    }

    private void skipBlocks() throws IOException {
        for (int n = readByte(); n > 0; n = readByte()) {
            checkStop();
            skip(n);
        }
    }

    private void skip(int n) throws IOException {
        while (n-- > 0) {
            readByte();
        }
    }

    private int readShort() throws IOException {
        // Little-endian: bytes 0x2C then 0x01 give 300.
        return readByte() | readByte() << 8;
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private void checkStop() throws IOException {
        if (mStop) {
            // InterruptedIOException is an IOException, so it unwinds to read, which checks mStop
            // and returns STATUS_STOPPED.
            throw new InterruptedIOException("decode stopped");
        }
    }

    public int getFrameCount() {
        return mFrames.size();
    }

    public Bitmap getFrame(int n) {
        return mFrames.get(n);
    }

    public int getDelay(int n) {
        return mDelays.get(n);
    }

    public void stopDecode() {
        mStop = true;
    }

    /** Drops the frames without recycling them: the view may still draw the last one. */
    public void destroy() {
        mFrames.clear();
        mDelays.clear();
    }
}
