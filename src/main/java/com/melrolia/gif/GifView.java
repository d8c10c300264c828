/*
 * Shows an animated GIF decoded on a background thread. setGifImage starts a worker that runs
 * GifDecoder.read on the stream, copies each frame bitmap and delay into mFList, then loops over
 * them, setting mFrame and posting mDrawFrame so onDraw paints the current frame, centered and
 * scaled down to fit. A waiting dialog is shown while decoding. stop sets mStopAnimate and stops
 * the decoder, and a too-big result reaches the DecoderListener on the handler's thread.
 */
package com.melrolia.gif;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

public class GifView extends View {

    /**
     * Volatile because stop writes it on the UI thread while the worker thread reads it between
     * frames.
     */
    private volatile boolean mStopAnimate = false;
    private Context mContext;
    private GifDecoder mDecoder;
    private Bitmap mFrame;
    private Paint mPaint;
    private ArrayList<Frame> mFList = new ArrayList<Frame>();
    private Dialog mWaitDlg = null;
    /**
     * Created with the view, so posted runnables run on the thread that built it, normally the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private DecoderListener mListener;

    public interface DecoderListener {

        public void onReceiveDecodeInfo(int info);
    }

    public static class DecodeInfo {
        public static final int NO_ERROR = 0;
        public static final int HAVE_ERROR = 1;
        public static final int BIG_FILE_ERROR = 2;
    }

    public GifView(Context context) {
        super(context);
        init(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mDecoder = new GifDecoder();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    private void showWaitingDialog() {
        if (mWaitDlg == null) {
            mWaitDlg = ProgressDialog.show(mContext, null, getResources()
                    .getString(R.string.wait), true, true);
        }
    }

    private void dismissWaitingDialog() {
        if (mWaitDlg != null && mContext != null) {
            mWaitDlg.cancel();
            mWaitDlg = null;
        }
    }

    static class Frame {

        /**
         * Milliseconds to show the frame; 0 is replaced by 100 when playing.
         */
        int delay;
        Bitmap frame;
    }

    /**
     * Returns at once: NO_ERROR only means the worker started, and HAVE_ERROR only a null stream.
     * A too-big decode later reaches the listener; other failures show a toast.
     */
    public int setGifImage(final InputStream is) {
        if (is == null) {
            return DecodeInfo.HAVE_ERROR;
        }
        mStopAnimate = false;
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                int e = mDecoder.read(is);

                // The dialog belongs to the UI thread, so it is dismissed through the handler
                // whatever the decode result.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        dismissWaitingDialog();
                    }
                });

                if (e == GifDecoder.STATUS_TOO_BIG) {
                    sendDecodeInfo(DecodeInfo.BIG_FILE_ERROR);
                } else if (e == GifDecoder.STATUS_STOPPED) {
                    Log.e("zhongquan", "stop decode");
                } else if (e == GifDecoder.STATUS_OK) {
                    int n = mDecoder.getFrameCount();
                    Log.e("zhongquan", "frame count = " + n);
                    mFList.clear();
                    for (int i = 0; i < n; i++) {
                        Frame frame = new Frame();
                        frame.frame = mDecoder.getFrame(i);
                        frame.delay = mDecoder.getDelay(i);
                        mFList.add(frame);
                    }
                    // Plays the frames in order and repeats from the first until stop sets
                    // mStopAnimate; the flag is checked before each frame, so playback ends within
                    // one frame delay.
                    do {
                        for (int i = 0; i < n; i++) {
                            if (mFList.size() == 0 || mStopAnimate) {
                                break;
                            }
                            mFrame = mFList.get(i).frame;
                            if (mStopAnimate) {
                                break;
                            }
                            int t = mFList.get(i).delay;
                            // A zero delay would loop without pause, so 100 ms is used instead.
                            if (t == 0) {
                                t = 100;
                            }
                            mHandler.post(mDrawFrame);
                            try {
                                Thread.sleep(t);
                            } catch (InterruptedException ex) {
                                System.out.println(ex.getMessage());
                            }
                        }
                    } while (!mStopAnimate);
                    // Reached only after stop; frees the decoder and drops the frame list.
                    destroy();
                }  else {
			mHandler.post(new Runnable() {
	
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.not_gif, Toast.LENGTH_LONG).show();
				}
			});
                }
            }
        });
        showWaitingDialog();
        t.start();
        return DecodeInfo.NO_ERROR;
    }

    private Runnable mDrawFrame = new Runnable() {

        @Override
        public void run() {
            invalidate();
        }
    };

    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();
        if (mFrame != null) {
            int w = getWidth();
            int h = getHeight();
            int bw = mFrame.getWidth();
            int bh = mFrame.getHeight();
            boolean scale = false;

            // Shrinks to fit keeping the aspect ratio, never enlarging. E.g. a 400x300 frame in a
            // 200x500 view: the width step gives bh = 300*200/400 = 150 and bw = 200; 150 fits the
            // height, so it is drawn at (0, 175).
            if (bw > w) {
                bh = bh * w / bw;
                bw = w;
                scale = true;
            }
            if (bh > h) {
                bw = bw * h / bh;
                bh = h;
                scale = true;
            }

            // Integer division can reach 0 for a thin frame, e.g. 1000x1 in a 100-wide view gives
            // bh 0; createScaledBitmap needs sizes above 0.
            if (bw == 0) {
                bw = 1;
            }

            if (bh == 0) {
                bh = 1;
            }

            Bitmap bmp = mFrame;
            if (scale) {
                bmp = Bitmap.createScaledBitmap(mFrame, bw, bh, true);
            }
            int l = (w - bw) / 2;
            int t = (h - bh) / 2;
            canvas.drawBitmap(bmp, l, t, mPaint);
        }
        canvas.restore();
    }

    /**
     * Also cancels the waiting dialog in case decoding is still running.
     */
    public void stop() {
        dismissWaitingDialog();
        mStopAnimate = true;
        mDecoder.stopDecode();
    }

    private void destroy() {
        Log.e("zhongquan", "destroy");
        if (mDecoder != null) {
            mDecoder.destroy();
        }
        mFList.clear();
    }

    /**
     * Frees decoder state on the worker thread, then calls the listener on the handler thread,
     * where UI work such as finishing the activity is allowed.
     */
    private void sendDecodeInfo(final int info) {
        destroy();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onReceiveDecodeInfo(info);
                }
            }
        });

    }

    public void setOnDecoderListener(DecoderListener l) {
        mListener = l;
    }
}
