/*
 * An ImageView that also carries a string key, set by SetKeyPush and read back by getKeyPush; the
 * key is null until set.
 */
package com.lanranex.photoquestion.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BigImageView extends ImageView
{
    /**
     * Not written by any constructor; each constructor only passes its arguments to ImageView.
     */
    private String sKeyPush;

    public void SetKeyPush(String sKeyPush){
        this.sKeyPush = sKeyPush;
    }

    public String getKeyPush(){
       return  this.sKeyPush;
    }

    public BigImageView(Context context) {
        super(context);
    }

    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
