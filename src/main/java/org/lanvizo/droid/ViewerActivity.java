/*
 * Shows one message's image full screen with zoom buttons and a download button. onCreate reads
 * the peer, message id, name and size from the intent and calls load. load, on a background
 * thread, decodes a cached copy or fetches a preview sized to the screen, then hands the result to
 * the UI thread through the handler. The destroyed flag and onDestroy together recycle both the
 * shown bitmap and one that arrives after the activity ends.
 */
package org.lanvizo.droid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/** Fullscreen image viewer with zoom buttons */
public class ViewerActivity extends BaseActivity {

    public static final String EXTRA_PEER = "peer";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SIZE = "size";

    /**
     * Upper bound on the requested preview side in pixels.
     */
    private static final int MAX_SIDE = 1280;

    /**
     * Created with the activity on the main thread, so load's result is delivered there.
     */
    private final Handler handler = new Handler();
    private Api api;
    private String peer;
    private int msgId;
    private String name;
    private long size;

    private ZoomImageView image;
    private TextView textStatus;
    /**
     * Bitmap now displayed; this activity recycles it in onDestroy.
     */
    private Bitmap shown;
    /**
     * Set in onDestroy and checked by the delivery runnable before it touches any view.
     */
    private volatile boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Lang.apply(this);
        api = Api.load(this);
        peer = getIntent().getStringExtra(EXTRA_PEER);
        msgId = getIntent().getIntExtra(EXTRA_ID, 0);
        name = getIntent().getStringExtra(EXTRA_NAME);
        size = getIntent().getLongExtra(EXTRA_SIZE, 0);
        // Missing extras or no login closes the activity at once; a missing id reads as 0.
        if (!api.isLoggedIn() || peer == null || msgId <= 0) {
            finish();
            return;
        }
        if (name == null || name.length() == 0) {
            // An empty or missing name falls back to a generic photo title.
            name = getString(R.string.preview_photo);
        }
        setTitle(name);
        setContentView(R.layout.viewer);
        setupHeader(false);
        image = (ZoomImageView) findViewById(R.id.zoomImage);
        textStatus = (TextView) findViewById(R.id.textStatus);
        findViewById(R.id.btnZoomIn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                image.zoomBy(1.5f);
            }
        });
        findViewById(R.id.btnZoomOut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The exact inverse of zoom in, so one press of each returns to the same zoom.
                image.zoomBy(1.f / 1.5f);
            }
        });
        findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Downloader.start(ViewerActivity.this, api, peer, msgId, name, size);
            }
        });
        load();
    }

    @Override
    protected void onDestroy() {
        // Set first so that a late delivery recycles its bitmap instead of showing it.
        destroyed = true;
        // Detach before recycling: the view may still hold a reference to a drawable about to be recycled
        if (image != null) {
            image.setImageBitmap(null);
        }
        if (shown != null) {
            shown.recycle();
            shown = null;
        }
        super.onDestroy();
    }

    private void load() {
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        // The longer screen side, clamped to 320..1280: 480x800 gives 800, 1080x1920 gives 1280.
        final int side = Math.max(320, Math.min(MAX_SIDE, Math.max(w, h)));
        textStatus.setTextColor(0xFFFFFFFF);
        textStatus.setText(R.string.viewer_loading);
        textStatus.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                Bitmap bmp = null;
                try {
                    // The side is part of the key, so each requested size is cached in its own
                    // file.
                    File cached = ImageLoader.cacheFile(ViewerActivity.this,
                            "view_" + peer + "_" + msgId + "_" + side, ".jpg");
                    if (ImageLoader.isFresh(cached)) {
                        bmp = decodeFile(cached);
                        if (bmp != null) {
                            // A cache hit refreshes the file's modification time.
                            cached.setLastModified(System.currentTimeMillis());
                        }
                    }
                    if (bmp == null) {
                        // Asks the server for a preview of at most side by side pixels.
                        byte[] data = api.fetch("file.php?c=" + Api.enc(peer) + "&m=" + msgId +
                                "&p=rview&tw=" + side + "&th=" + side);
                        bmp = decode(data);
                        // Only data that decoded is written to the cache.
                        if (bmp != null) {
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(cached);
                                out.write(data);
                            } catch (Exception ignored) {
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // Any failure, including OutOfMemoryError, ends as the error message.
                    bmp = null;
                }
                final Bitmap result = bmp;
                handler.post(new Runnable() {
                    public void run() {
                        if (destroyed) {
                            if (result != null) {
                                result.recycle();
                            }
                            return;
                        }
                        // A failed load keeps the status text visible, showing the error in a
                        // dimmer colour.
                        if (result == null) {
                            textStatus.setTextColor(0xFFCCCCCC);
                            textStatus.setText(R.string.viewer_error);
                            return;
                        }
                        textStatus.setVisibility(View.GONE);
                        shown = result;
                        image.setImageBitmap(result);
                    }
                });
            }
        }).start();
    }

    private static Bitmap decodeFile(File f) {
        // Tries sample sizes 1, 2 and 4 and moves on only after OutOfMemoryError; RGB_565 uses
        // half the memory of ARGB_8888.
        for (int sample = 1; sample <= 4; sample *= 2) {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                o.inSampleSize = sample;
                return BitmapFactory.decodeFile(f.getPath(), o);
            } catch (OutOfMemoryError e) {
                // Retry with a larger sample size
            }
        }
        // Reached only when all three sample sizes ran out of memory.
        return null;
    }

    /**
     * The same retry ladder as decodeFile, used on freshly fetched bytes.
     */
    private static Bitmap decode(byte[] data) {
        for (int sample = 1; sample <= 4; sample *= 2) {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                o.inSampleSize = sample;
                return BitmapFactory.decodeByteArray(data, 0, data.length, o);
            } catch (OutOfMemoryError e) {
                // Retry with a larger sample size
            }
        }
        return null;
    }
}
