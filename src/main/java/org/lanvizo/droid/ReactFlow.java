package org.lanvizo.droid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wrapping row layout for reactions with the time child pinned to the
 * bottom-right corner.
 *
 * Children are placed left to right and wrap to a new row when they don't
 * fit. The time view starts a new row only when it doesn't fit or when
 * setTimeOwnRow(true) was called.
 *
 * onMeasure caches the row positions; onLayout adds the padding and pins
 * the time view to the right/bottom.
 */
public class ReactFlow extends ViewGroup {

    private final int gap;
    /**
     * Both arrays are indexed by child index. They only grow, reallocated to n when too small, and
     * never shrink.
     */
    private int[] left = new int[16], top = new int[16];
    private int count, wrapLimit;
    private boolean valid;
    private View time;       // laid out pinned to the right/bottom
    private int timeIndex;   // index of the time child (-1 = not placed)
    private boolean timeOwnRow;

    public ReactFlow(Context c) { super(c); gap = Ui.px(c, 4.0F); }
    public ReactFlow(Context c, AttributeSet a) { super(c, a); gap = Ui.px(c, 4.0F); }

    /** Set the time/status view and add it as a child. */
    public void setTime(View v) { time = v; addView(v); }

    /** Called after adding/removing children so we re-wrap next measure. */
    public void invalidateRows() { valid = false; requestLayout(); }

    /** Whether the time goes on its own row. */
    public void setTimeOwnRow(boolean own) { timeOwnRow = own; }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        int wMode = MeasureSpec.getMode(wSpec);
        // With an unspecified width the limit is never exceeded, so all children stay on one row.
        int limit = wMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(wSpec) - getPaddingLeft() - getPaddingRight();
        int n = getChildCount();
        // Children get unconstrained height, and their width is capped at the inner width when one
        // is given.
        int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int limitSpec = limit == Integer.MAX_VALUE ? childSpec
                : MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        for (int i = 0; i < n; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != GONE) v.measure(limitSpec, childSpec);
        }

        // The cached positions are reused only for an exact width with an unchanged inner width and
        // child count, and only after a wrap. Children are still re-measured above.
        if (wMode == MeasureSpec.EXACTLY && valid && count == n && limit == wrapLimit) {
            int h = 0;
            for (int i = 0; i < n; i++) {
                View v = getChildAt(i);
                if (v.getVisibility() == GONE) continue;
                h = Math.max(h, top[i] + v.getMeasuredHeight());
            }
            setMeasuredDimension(MeasureSpec.getSize(wSpec),
                    getPaddingTop() + h + getPaddingBottom());
            return;
        }

        // (Re)wrap the children into rows.
        if (left.length < n) { left = new int[n]; top = new int[n]; }
        count = n;
        wrapLimit = limit;
        int x = 0, y = 0, rowH = 0, maxW = 0;
        timeIndex = -1;
        for (int i = 0; i < n; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
            boolean isTime = v == time;
            // New row when the child doesn't fit, or when the time is asked
            // to sit on its own row.
            if (x > 0 && (x + w > limit || (isTime && timeOwnRow))) {
                y += rowH + gap; x = 0; rowH = 0;
            }
            left[i] = x; top[i] = y;
            // No gap follows the time view. maxW drops the trailing gap, so chips of widths 30 and
            // 40 with a gap of 4 give maxW = 78 - 4 = 74.
            x += w + (isTime ? 0 : gap);
            rowH = Math.max(rowH, h);
            maxW = Math.max(maxW, x - (isTime ? 0 : gap));
            if (isTime) timeIndex = i;
        }
        valid = true;

        int w = wMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(wSpec)
                : getPaddingLeft() + maxW + getPaddingRight();
        // With AT_MOST the content width is capped at the offered size.
        if (wMode == MeasureSpec.AT_MOST) w = Math.min(w, MeasureSpec.getSize(wSpec));
        setMeasuredDimension(w, y + rowH + getPaddingTop() + getPaddingBottom());
        // onLayout reads left/top; an exact measure with the same width and count skips the wrap.
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        int innerRight = r - l - getPaddingRight();
        int innerBottom = b - t - getPaddingBottom();
        // The i < count check skips children added since the last wrap, because they have no
        // cached position.
        for (int i = 0; i < n && i < count; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() == GONE) continue;
            int cl = getPaddingLeft() + left[i], ct = getPaddingTop() + top[i];
            // Pin time to the right edge and push it down to the bottom,
            // but never left of the padding.
            if (v == time) {
                // The time view ignores its cached left edge and is right-aligned to the inner
                // edge.
                cl = innerRight - v.getMeasuredWidth();
                // When its row is shorter than the view, the time view is pushed down to the
                // bottom.
                ct = Math.max(ct, innerBottom - v.getMeasuredHeight());
                if (cl < getPaddingLeft()) cl = getPaddingLeft();
            }
            v.layout(cl, ct, cl + v.getMeasuredWidth(), ct + v.getMeasuredHeight());
        }
    }
}
