/*
 * Lets callers of the answers grid register an animation-end listener that receives the button as
 * a SmallMaterialFavoriteButton. The typed listener is wrapped in a parent MaterialFavoriteButton
 * listener, so the parent keeps its single listener slot and only the type of the argument
 * changes.
 */
package com.lanranex.photoquestion.element;

import android.content.Context;
import android.util.AttributeSet;

/**
 * MaterialFavoriteButton for the answers grid. Its animation-end listener receives the button as a
 * SmallMaterialFavoriteButton.
 */
public class SmallMaterialFavoriteButton extends MaterialFavoriteButton {

    public interface OnFavoriteAnimationEndListener {
        void onAnimationEnd(SmallMaterialFavoriteButton buttonView, boolean favorite);
    }

    public SmallMaterialFavoriteButton(Context context) {
        super(context);
    }

    public SmallMaterialFavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallMaterialFavoriteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any listener set before, including one set through the MaterialFavoriteButton overload.
     */
    public void setOnFavoriteAnimationEndListener(final OnFavoriteAnimationEndListener listener) {
        // Null is passed on as a cleared parent listener rather than wrapped, so no wrapper is
        // left that would call into a null listener when an animation ends.
        if (listener == null) {
            // The cast picks the parent overload; a bare null would match both overloads, and a
            // call to this overload would recurse.
            setOnFavoriteAnimationEndListener((MaterialFavoriteButton.OnFavoriteAnimationEndListener) null);
            return;
        }
        setOnFavoriteAnimationEndListener(new MaterialFavoriteButton.OnFavoriteAnimationEndListener() {
            @Override
            public void onAnimationEnd(MaterialFavoriteButton buttonView, boolean favorite) {
                // Passes this instance instead of buttonView, so the callback gets the subclass
                // type without a cast; the favourite flag goes through unchanged.
                listener.onAnimationEnd(SmallMaterialFavoriteButton.this, favorite);
            }
        });
    }
}
