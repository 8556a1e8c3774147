package com.lanranex.photoquestion.element;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round picture of a group; drawing and the key come from RoundImageView.
 */
public class OkulusImageView extends RoundImageView
{
    public OkulusImageView(Context context) {
        super(context);
    }

    public OkulusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OkulusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
