package com.lanranex.photoquestion.element;

import android.content.Context;
import android.util.AttributeSet;

import com.xinlan.imageeditlibrary.picchooser.SquareIconImageView;

/**
 * Square picture (height follows the measured width) used for the small photos of questions and
 * answers. Squaring and the SetKeyPush/getKeyPush key come from SquareIconImageView.
 */
public class SquareImageView extends SquareIconImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
