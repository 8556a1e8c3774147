package com.lanranex.photoquestion.element;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanranex.photoquestion.R;

/**
 * Two-state image button (favorite / not favorite). The images come from the XML attributes
 * mfb_favorite_image and mfb_not_favorite_image, falling back to the framework star images, and the
 * shown image always matches the state.
 *
 * A tap toggles the state with animation. A caller that sets its own OnClickListener replaces that
 * toggle and then changes the state itself through setFavorite.
 */
public class MaterialFavoriteButton extends ImageView {

    /**
     * Called when the animation started by setFavorite(x, true) has run to its end.
     */
    public interface OnFavoriteAnimationEndListener {
        void onAnimationEnd(MaterialFavoriteButton buttonView, boolean favorite);
    }

    private static final long ANIMATION_DURATION = 300;

    private boolean bFavorite = false;
    private int iFavoriteResource;
    private int iNotFavoriteResource;
    private OnFavoriteAnimationEndListener onFavoriteAnimationEndListener;

    /**
     * The bounce currently running, or null.
     */
    private Animator animator;

    public MaterialFavoriteButton(Context context) {
        super(context);
        init(context, null);
    }

    public MaterialFavoriteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaterialFavoriteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialFavoriteButton);
        try {
            iFavoriteResource = a.getResourceId(R.styleable.MaterialFavoriteButton_mfb_favorite_image,
                    android.R.drawable.btn_star_big_on);
            iNotFavoriteResource = a.getResourceId(R.styleable.MaterialFavoriteButton_mfb_not_favorite_image,
                    android.R.drawable.btn_star_big_off);
        } finally {
            a.recycle();
        }
        updateImage();
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavorite(!isFavorite(), true);
            }
        });
    }

    public boolean isFavorite() {
        return bFavorite;
    }

    /**
     * Changes the state and the image. Setting the state the button already has does nothing.
     * With animate a short scale bounce runs and, once it ends, the animation-end listener gets the
     * new state; without it nothing is animated and the listener is not called.
     * A bounce still running when the state changes again is cancelled without calling the listener.
     */
    public void setFavorite(boolean favorite, boolean animate) {
        if (favorite == bFavorite) {
            return;
        }
        cancelAnimation();
        bFavorite = favorite;
        updateImage();
        if (animate) {
            startAnimation(favorite);
        }
    }

    public void setOnFavoriteAnimationEndListener(OnFavoriteAnimationEndListener listener) {
        onFavoriteAnimationEndListener = listener;
    }

    private void updateImage() {
        setImageResource(bFavorite ? iFavoriteResource : iNotFavoriteResource);
    }

    private void startAnimation(final boolean favorite) {
        ObjectAnimator bounce = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.7f, 1.15f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.7f, 1.15f, 1f));
        bounce.setDuration(ANIMATION_DURATION);
        bounce.addListener(new AnimatorListenerAdapter() {
            private boolean bCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                bCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                }
                if (!bCancelled && onFavoriteAnimationEndListener != null) {
                    onFavoriteAnimationEndListener.onAnimationEnd(MaterialFavoriteButton.this, favorite);
                }
            }
        });
        animator = bounce;
        bounce.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            Animator running = animator;
            animator = null;
            running.cancel();
            setScaleX(1f);
            setScaleY(1f);
        }
    }
}
