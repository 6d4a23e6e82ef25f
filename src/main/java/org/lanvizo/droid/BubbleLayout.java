/*
 * LinearLayout for message bubbles that caps its width at 400dp when the parent gives an AT_MOST
 * limit. After measuring, it re-measures children tagged "fill", and the quote view, at the full
 * inner width, so they span a bubble sized by its widest content. Minimum width and height are 0
 * so a background drawable does not force a size.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BubbleLayout extends LinearLayout {

    private final int maxWidth;

    public BubbleLayout(Context context) {
        super(context);
        maxWidth = Ui.px(context, 400f);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxWidth = Ui.px(context, 400f);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
                && MeasureSpec.getSize(widthMeasureSpec) > maxWidth) {
            // At density 2 the cap is 800px, so a parent limit of 1000px becomes AT_MOST 800.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With an exact width the second pass is skipped.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) return;
        int inner = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if ((!"fill".equals(c.getTag()) && c.getId() != R.id.textQuote)
                    || c.getVisibility() == View.GONE) continue;
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            int w = inner - lp.leftMargin - lp.rightMargin;
            // Children only ever grow here. For inner 300 with margins 8 and 8, w is 284, and a
            // 200px child is re-measured at 284 with its height fixed.
            if (w > c.getMeasuredWidth()) {
                c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(c.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }
}
