package org.lanvizo.droid;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/** Scales the UI for bigger screens. Tiny screens use the stock layout. */
public final class Ui {
    private Ui() {}

    /**
     * A negative value means not yet computed; the first result is kept for the process lifetime,
     * and later contexts do not change it.
     */
    private static float cached = -1f;

    /**
     * Scale factor derived from the smaller screen side in dp: 1 up to 400dp, then growing
     * linearly by 0.75 per 400dp, capped at 1.6. Computed once and cached.
     */
    public static float scale(Context c) {
        if (cached > 0) {
            return cached;
        }
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // This is the smaller side, so the factor does not change when the screen rotates.
        float minSide = Math.min(dm.widthPixels, dm.heightPixels);
        // For example, a 480dp smaller side gives (480-400)/400*0.75 = 0.15, so the factor is
        // 1.15. At 800dp the factor would be 1.75, which is capped below.
        float extra = Math.max(0f, minSide / dm.density - 400f) / 400f * 0.75f;
        float s = extra + 1f;
        if (s > 1.6f) {
            s = 1.6f;
        }
        // Factors too close to 1 are not worth rescaling
        if (s < 1.05f) {
            s = 1f;
        }
        // At 420dp the factor is 1.0375, which falls under 1.05 and is stored as 1.
        return cached = s;
    }

    /** Pixel size of a value scaled for the screen size. */
    public static int px(Context c, float dp) {
        // Adding 0.5 rounds positive sizes to the nearest pixel. For example, density 1.5, 10dp
        // and factor 1.15 give 17.25, stored as 17.
        return (int) (c.getResources().getDisplayMetrics().density * dp * scale(c) + 0.5f);
    }

    /** Scales the whole tree once. */
    public static View scaleTree(View v) {
        float f = scale(v.getContext());
        // A factor of exactly 1 skips the walk. Every call on the same tree multiplies it again,
        // so each tree must be scaled only once.
        if (f != 1f) {
            scaleView(v, f);
        }
        return v;
    }

    /** Scales every child of the activity's content view. */
    public static void scaleContent(Activity a) {
        float f = scale(a);
        if (f == 1f) {
            return;
        }
        View root = a.findViewById(android.R.id.content);
        if (!(root instanceof ViewGroup)) {
            return;
        }
        ViewGroup g = (ViewGroup) root;
        for (int i = 0; i < g.getChildCount(); i++) {
            scaleView(g.getChildAt(i), f);
        }
    }

    /**
     * Mutates layout params, padding and text size in place, recursing depth-first.
     */
    private static void scaleView(View v, float f) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            // Only fixed sizes are scaled. MATCH_PARENT and WRAP_CONTENT are negative and 0 is
            // left as is.
            if (lp.width > 0) {
                lp.width = Math.round(lp.width * f);
            }
            if (lp.height > 0) {
                lp.height = Math.round(lp.height * f);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                m.leftMargin = Math.round(m.leftMargin * f);
                m.topMargin = Math.round(m.topMargin * f);
                m.rightMargin = Math.round(m.rightMargin * f);
                m.bottomMargin = Math.round(m.bottomMargin * f);
            }
        }
        v.setPadding(
            Math.round(v.getPaddingLeft() * f),
            Math.round(v.getPaddingTop() * f),
            Math.round(v.getPaddingRight() * f),
            Math.round(v.getPaddingBottom() * f)
        );
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // getTextSize is in pixels, so the size is set back in pixels to avoid applying
            // density twice.
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, t.getTextSize() * f);
        }
        // lp.width and lp.height are already scaled here. fitIcon replaces the padding set above.
        if (v instanceof ImageButton && lp != null && lp.width > 0 && lp.height > 0) {
            fitIcon((ImageButton) v, lp.width, lp.height, f);
        }
        // Children of adapter views are left to the adapter
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                scaleView(g.getChildAt(i), f);
            }
        }
    }

    /**
     * Centers the scaled drawable inside an image button of the given size by padding it.
     */
    private static void fitIcon(ImageButton b, int w, int h, float f) {
        Drawable d = b.getDrawable();
        if (d == null) {
            return;
        }
        int iw = Math.round(d.getIntrinsicWidth() * f);
        int ih = Math.round(d.getIntrinsicHeight() * f);
        if (iw <= 0 || ih <= 0) {
            return;
        }
        // For example, a 60px button with a 24px icon at factor 1.5 gives 36px and padding of 12
        // on each side. An icon larger than the button gets no padding.
        int px = Math.max(0, (w - iw) / 2);
        int py = Math.max(0, (h - ih) / 2);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setPadding(px, py, px, py);
    }
}
