/*
 * An ImageView that always lays itself out as a square sized by its own measured width, and holds
 * a string key that callers set and read back.
 */
package com.xinlan.imageeditlibrary.picchooser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形-图标
 *
 */
public class SquareIconImageView extends ImageView {


    /**
     * Stays null until SetKeyPush is called.
     */
    private String sKeyPush;
    public void SetKeyPush(String sKey){
        sKeyPush = sKey;
    }

    public String getKeyPush(){
        return sKeyPush;
    }

    public SquareIconImageView(Context context) {
        super(context);
    }

    public SquareIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height spec is ignored and the width is reused, so a view measured 120 px wide
        // becomes 120×120.
        setMeasuredDimension(width, width );

    }
}
