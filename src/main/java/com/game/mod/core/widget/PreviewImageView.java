/*
 * Sizes an image view from its width alone.
 */
package com.game.mod.core.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width at the given width:height ratio.
 */
public class PreviewImageView extends ImageView {
    private final int widthRatio;
    private final int heightRatio;

    public PreviewImageView(Context context, int widthRatio, int heightRatio) {
        super(context);
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is width times heightRatio over widthRatio in integer maths: 1080 wide at
        // 16:9 gives 1080*9/16 = 607. heightMeasureSpec is ignored, and a widthRatio of 0 throws
        // ArithmeticException.
        setMeasuredDimension(width, width * heightRatio / widthRatio);
    }
}
