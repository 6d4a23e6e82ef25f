package org.lanvizo.droid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A LinearLayout whose width is capped at a maximum. Below the cap it
 *  behaves exactly like the LinearLayout it extends. */
public class MaxWidthLayout extends LinearLayout {

    private static final float MAX_WIDTH_DP = 480f;

    private final int maxWidth;

    public MaxWidthLayout(Context context) {
        super(context);
        maxWidth = Ui.px(context, MAX_WIDTH_DP);
    }

    public MaxWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxWidth = Ui.px(context, MAX_WIDTH_DP);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Only reduces width when the parent actually allows more;
        // an UNSPECIFIED width is left alone.
        int mode = MeasureSpec.getMode(widthSpec);
        int size = MeasureSpec.getSize(widthSpec);
        // Example, with a cap of 720 px: EXACTLY 1000 becomes EXACTLY 720, and AT_MOST 1000
        // becomes AT_MOST 720. An exact spec stays exact, so the layout fills its cap.
        if (mode != MeasureSpec.UNSPECIFIED && size > maxWidth) {
            widthSpec = MeasureSpec.makeMeasureSpec(maxWidth,
                    mode == MeasureSpec.EXACTLY
                            ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
