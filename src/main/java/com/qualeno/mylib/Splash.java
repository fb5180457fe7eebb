/*
 * Shows a full-screen background and a logo as soon as the object is built, and later animates
 * them away. Either hide method builds an AnimatorSet over these two views. When it ends, both
 * views are set to GONE and the listener is called if one was set.
 */
package com.qualeno.mylib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

/**
 * Uygulama girişinde bir arka plan ve logodan oluşan açılış ekranı göstermek için.
 */
public class Splash {

    private View bg;
    private ImageView logo;
    /**
     * May stay null, so each end callback checks it before calling.
     */
    private Splash.OnSplashGoneListener mOnSplashGoneListener;

    /**
     * @param bg Açılış ekranının arka plan görünümü.
     * @param logo Arka planın üzerinde gösterilen logo.
     */
    public Splash(View bg, ImageView logo) {
        this.bg = bg;
        this.logo = logo;
        // Both views become visible at construction, so no separate show call is needed.
        bg.setVisibility(View.VISIBLE);
        logo.setVisibility(View.VISIBLE);
    }

    /**
     * Splash kaybolunca yapılması gerekenleri belirlemek için.
     */
    public void setOnSplashGoneListener(OnSplashGoneListener listener) {
        this.mOnSplashGoneListener = listener;
    }

    /**
     * Arka planı soldurur, logoyu büyütüp soldurarak gizler.
     */
    public void hide() {
        // The background fades from 1 to 0 while the logo grows to three times its size and fades
        // out.
        ObjectAnimator bgAlpha =    ObjectAnimator.ofFloat(bg, "alpha",  1f, 0f);
        ObjectAnimator logoScaleX =   ObjectAnimator.ofFloat(logo, "scaleX", 1f, 3f);
        ObjectAnimator logoScaleY =   ObjectAnimator.ofFloat(logo, "scaleY", 1f, 3f);
        ObjectAnimator logoAlpha =    ObjectAnimator.ofFloat(logo, "alpha",  1f, 0f);

        // One BounceInterpolator instance is shared by the three logo animators, so they bounce in
        // step.
        BounceInterpolator bi = new BounceInterpolator();
        bgAlpha.setInterpolator(new AccelerateInterpolator());
        logoScaleX.setInterpolator(bi);
        logoScaleY.setInterpolator(bi);
        logoAlpha.setInterpolator(bi);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(bgAlpha, logoScaleX, logoScaleY, logoAlpha);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE frees the layout space, and views at alpha 0 would still take touches.
                bg.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
                if (mOnSplashGoneListener != null)
                    mOnSplashGoneListener.onSplashGone();
            }
        });
        // A duration set on the AnimatorSet overrides each child's, so all four run for 700 ms.
        set.setDuration(700L);
        set.start();
    }

    /**
     * SDK>=21 için ortalanmış reveal animasyonuyla, daha eskilerde arka planı soldurarak gizler.
     */
    public void hide1() {
        Animator a = ObjectAnimator.ofFloat(bg, "alpha", 1f, 0f);
        // Only the background is animated in either branch; the logo is simply hidden when the set
        // ends.
        if (Build.VERSION.SDK_INT >= 21)
            a = Util.createCenteredReveal(bg);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(a);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bg.setVisibility(View.GONE);
                logo.setVisibility(View.GONE);
                if (mOnSplashGoneListener != null)
                    mOnSplashGoneListener.onSplashGone();
            }
        });
        // An interpolator set on the AnimatorSet is passed to its child animators.
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(300L);
        set.start();
    }

    /**
     * Splash tamamen kaybolduğunda çağrılır.
     */
    public interface OnSplashGoneListener {
        void onSplashGone();
    }
}
