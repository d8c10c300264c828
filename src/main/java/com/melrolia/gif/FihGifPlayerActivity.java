/*
 * Displays an animated GIF named by the data URI of the launching intent. onCreate stores the
 * screen size and a heap budget in public static fields, then picks a source: URIs from the MMS,
 * email and Gmail providers are opened as content streams, while others are turned into a file
 * path. Each source is first checked by isGIF, which consumes its first six bytes, so it is closed
 * and opened again before GifView.setGifImage decodes it. A non-GIF or unreadable source shows a
 * toast and finishes the activity, as does a too-big report from the view's listener.
 */
package com.melrolia.gif;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.gif.GifView.DecodeInfo;
import com.melrolia.gif.GifView.DecoderListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FihGifPlayerActivity extends Activity {
    
    /**
     * Compared with the setGifImage result; its value 1 equals DecodeInfo.HAVE_ERROR, which the
     * view returns for a null stream.
     */
    private static final int DISCRETIX_DRM = 1;
    /**
     * Static and reassigned on each onCreate; used for the DATA-column query of content URIs.
     */
    private static ContentResolver mImageResolver = null;
    private GifView gif;

    public static int sScreenWidth;
    public static int sScreenHeight;
    public static int sHeapSize;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        sScreenWidth = dm.widthPixels;
        sScreenHeight = dm.heightPixels;
        mImageResolver = getContentResolver();
        gif = findViewById(R.id.gifView);

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        // memoryClass is in megabytes, so 64 gives 64 * 1024 * 1024 * 4 = 268435456, four times
        // the per-app heap limit. It is kept at most Integer.MAX_VALUE, so that it cannot overflow.
        sHeapSize = (int) Math.min(memoryClass * 1024L * 1024 * 4, Integer.MAX_VALUE);

        // Runs on the view's handler thread; only a too-big report closes the activity, other
        // codes are ignored.
        gif.setOnDecoderListener(new DecoderListener() {

            @Override
            public void onReceiveDecodeInfo(int info) {
                if (info == DecodeInfo.BIG_FILE_ERROR) {
                    Toast.makeText(FihGifPlayerActivity.this, R.string.file_is_too_big, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
      
        Intent intent = getIntent();
        // With no intent or no data URI there is nothing to show; the activity stays open with an
        // empty view.
        if(null==intent || null==intent.getData()){
        	return;
        }
        Uri data = intent.getData();
    	Log.e("zhongquan", "data = "+data.toString());
    	String uriString = data.toString();
		// URIs from these providers are read directly as streams, not mapped to a file path
		// through the DATA column.
		if (uriString.startsWith("content://mms") || uriString.startsWith("content://com.android.email") || uriString.startsWith("content://gmail-ls")) {
	        InputStream is = null;
	        try {
	        	is = getContentResolver().openInputStream(data);
	        	if (is == null) {
					return;
	        	}
			} catch (IOException e) {
				Toast.makeText(FihGifPlayerActivity.this, R.string.not_gif, Toast.LENGTH_LONG).show();
				finish();
			} finally {
	        	// After an IOException the stream is still null, so this block is skipped and the
	        	// catch's finish stands.
	        	if (is != null) {
					// isGIF consumed six bytes, so the stream is reopened to decode from the
					// start; a failed reopen passes null, which setGifImage rejects with
					// HAVE_ERROR.
					if (isGIF(is)) {
						try {
							is.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						try {
							is = getContentResolver().openInputStream(data);
						} catch (IOException e1) {
							e1.printStackTrace();
							is = null;
						}
						int ret = gif.setGifImage(is);
						if (ret == DecodeInfo.HAVE_ERROR) {
							Toast.makeText(FihGifPlayerActivity.this, R.string.not_gif, Toast.LENGTH_LONG).show();
							finish();
						}
					} else {
						try {
							is.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						Toast.makeText(FihGifPlayerActivity.this, R.string.not_gif, Toast.LENGTH_LONG).show();
						finish();
					}
	        	}
			}
        	return;
        }
		
        String scheme = intent.getScheme();
    	Log.e("zhongquan", "scheme = "+scheme);
		if (data != null) {
	      String filePath = data.getPath();
	      // A file URI already carries its path from getPath, so this branch has nothing to do.
	      if (scheme.startsWith("file")) {
	      } else if (scheme.startsWith("content")) {
          // A content URI is mapped to a file path through the first row's DATA column; no row, or
          // a null cursor, finishes the activity without a message.
          Cursor cur = mImageResolver.query(data,
					new String[] { MediaColumns.DATA }, null, null, null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				int col = cur.getColumnIndex(MediaColumns.DATA);
				filePath = cur.getString(col);
				cur.close();
      		} else {
			if (cur != null) {
				cur.close();
			}
				finish();
				return;
			}
		  }
		  File file = new File(filePath);
		  setTitle(file.getName());
		  FileInputStream fis = null;
		  try {
			fis = new FileInputStream(new File(filePath));
		  } catch (FileNotFoundException e2) {
				
			e2.printStackTrace();
		  }
		  // A missing file leaves fis null and falls to the else branch, which shows the not-GIF
		  // toast.
		  if (fis != null && isGIF(fis)) {
			try {
				fis.close();
		  } catch (IOException e1) {
			e1.printStackTrace();
		  }
			try {
				fis = new FileInputStream(new File(filePath));
		  } catch (FileNotFoundException e) {
					e.printStackTrace();
					fis = null;
		  }
			int ret = gif.setGifImage(fis);
	      if (ret == DISCRETIX_DRM) {
			Toast.makeText(FihGifPlayerActivity.this, R.string.not_gif, Toast.LENGTH_LONG).show();
			finish();
		}
        } else {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Toast.makeText(FihGifPlayerActivity.this, R.string.not_gif, Toast.LENGTH_LONG).show();
			finish();
		}
		}
		}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the view's animation thread and decoder work so they do not outlive the activity.
        gif.stop();
    }
    
    private boolean isGIF(FileInputStream fis) {
        String id = "";
        for (int i = 0; i < 6; i++) {
            try {
                id += (char) read(fis);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return id.startsWith("GIF");
    }

    private int read(FileInputStream fis) throws IOException {
        return fis.read();
    }
    
    private boolean isGIF(InputStream fis) {
        String id = "";
        for (int i = 0; i < 6; i++) {
            try {
                id += (char) read(fis);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        return id.startsWith("GIF");
    }

    private int read(InputStream fis) throws IOException {
        return fis.read();
    }
	
}
