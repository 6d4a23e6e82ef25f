/*
 * Shows a bitmap through an image matrix that the user can zoom between a fit-to-view scale and
 * eight times that scale, and pan by dragging. setImageBitmap and onSizeChanged both rebuild the
 * matrix at the fit scale through reset. Every later change, from drags, pinches, double taps or
 * zoomBy, goes through applyBounds, which re-centres or clamps the translation and pushes the
 * matrix to the view. Touch handling is a small state machine held in mode.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A photo viewer with pinch-to-zoom, drag-to-pan and double-tap zoom.
 * Built on a Matrix-scale ImageView; pinch zoom uses the
 * multi-touch API only where available (guarded by Api.sdkLevel).
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_ZOOM = 8f;
    private static final long DOUBLE_TAP_MS = 300;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    /**
     * Pinch mode is entered only when Api.sdkLevel reports 5 or higher.
     */
    private final boolean multi = Api.sdkLevel() >= 5;

    private Bitmap bitmap;
    private float fit = 1f;            // scale value for fit-to-screen
    private int mode = 0;              // 0 none, 1 drag, 2 pinch
    private float lastX, lastY, downX, downY;
    private int slop;
    private boolean moved;

    private float pinchStartDist, pinchStartScale;
    private long lastTapTime;
    private float lastTapX, lastTapY;

    public ZoomImageView(Context ctx, AttributeSet a) {
        super(ctx, a);
        setScaleType(ScaleType.MATRIX);
        float d = ctx.getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels and rounds. At density 1.5 this gives (int) 12.5 = 12 px.
        slop = (int) (8 * d + 0.5f);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    private void reset() {
        // Waits until both a bitmap and a laid-out size exist, so whichever call comes second does
        // the work.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        // Takes the smaller ratio so the whole image shows. A 2000x1000 bitmap in a 1000x1000 view
        // gives min(0.5, 1.0) = 0.5.
        fit = Math.min(getWidth() / (float) bitmap.getWidth(),
                getHeight() / (float) bitmap.getHeight());
        matrix.reset();
        matrix.postScale(fit, fit);
        applyBounds();
    }

    private float currentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Keep the image from being panned way off-screen and centered when smaller. */
    private void applyBounds() {
        if (bitmap == null) return;
        matrix.getValues(values);
        float s = values[Matrix.MSCALE_X];
        float w = bitmap.getWidth() * s;
        float h = bitmap.getHeight() * s;
        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];
        float dx = 0, dy = 0;
        // On each axis, content smaller than the view is centred, and larger content is shifted
        // just enough to leave no gap. With view width 1000, image width 1500 and tx -600, the
        // right edge sits at 900, so dx = 100.
        if (w <= getWidth()) {
            dx = (getWidth() - w) / 2f - tx;
        } else {
            if (tx > 0) dx = -tx;
            else if (tx + w < getWidth()) dx = getWidth() - (tx + w);
        }
        if (h <= getHeight()) {
            dy = (getHeight() - h) / 2f - ty;
        } else {
            if (ty > 0) dy = -ty;
            else if (ty + h < getHeight()) dy = getHeight() - (ty + h);
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private void zoomTo(float target, float cx, float cy) {
        float min = fit;
        float max = fit * MAX_ZOOM;
        // Clamps to [fit, 8*fit], then scales by the ratio to the current scale about (cx, cy), so
        // that point stays fixed before the bounds shift.
        float clamped = Math.max(min, Math.min(max, target));
        float factor = clamped / currentScale();
        matrix.postScale(factor, factor, cx, cy);
        applyBounds();
    }

    /** Zoom by a relative factor about the view center. */
    public void zoomBy(float factor) {
        if (bitmap == null) return;
        zoomTo(currentScale() * factor, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (bitmap == null) return true;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mode = 1;
                lastX = downX = ev.getX();
                lastY = downY = ev.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (multi && MotionApi5.count(ev) >= 2) {
                    mode = 2;
                    pinchStartDist = MotionApi5.dist(ev);
                    pinchStartScale = currentScale();
                    moved = true; // a pinch is never a tap
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 2 && multi && MotionApi5.count(ev) >= 2) {
                    float d = MotionApi5.dist(ev);
                    // Starts that are 10 px apart or less are skipped to avoid a huge ratio from a
                    // tiny divisor. Halving the finger distance halves the starting scale.
                    if (pinchStartDist > 10) {
                        zoomTo(pinchStartScale * d / pinchStartDist,
                                MotionApi5.midX(ev), MotionApi5.midY(ev));
                    }
                } else if (mode == 1) {
                    float x = ev.getX(), y = ev.getY();
                    // Once the finger leaves the slop radius, the touch stays a drag. Earlier
                    // moves only update lastX/lastY, so panning starts without a jump.
                    if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) moved = true;
                    if (moved) {
                        matrix.postTranslate(x - lastX, y - lastY);
                        applyBounds();
                    }
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch ends all movement until a finger goes down again,
                // so the remaining finger does not pan.
                mode = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Only an unmoved single-finger touch is a tap. After a pinch, moved is true or
                // mode is 0.
                if (mode == 1 && !moved) onTap(ev.getX(), ev.getY());
                mode = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                break;
        }
        // Consumes every event, even with no bitmap, so the rest of the gesture keeps arriving.
        return true;
    }

    private void onTap(float x, float y) {
        long now = System.currentTimeMillis();
        // A second tap within 300 ms and within four slops of the first is a double tap.
        boolean dbl = now - lastTapTime < DOUBLE_TAP_MS
                && Math.abs(x - lastTapX) < slop * 4 && Math.abs(y - lastTapY) < slop * 4;
        if (dbl) {
            // Clearing the time stops a third quick tap from pairing with the second.
            lastTapTime = 0;
            // The 5% margin treats scales just above fit as fit, so they zoom in rather than
            // reset.
            if (currentScale() > fit * 1.05f) {
                zoomTo(fit, x, y);          // zoomed in -> reset to fit
            } else {
                zoomTo(fit * 3f, x, y);     // fit -> zoom in to 3x at the tap point
            }
        } else {
            lastTapTime = now;
            lastTapX = x;
            lastTapY = y;
        }
    }
}
