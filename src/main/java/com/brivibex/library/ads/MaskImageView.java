package com.brivibex.library.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that darkens while it is pressed, so the dialogs' image and buttons show a touch.
 */
public class MaskImageView extends ImageView {
    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(Color.argb(0x66, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
