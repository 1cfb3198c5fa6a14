/*
 * Sets the progress overlay's final visibility when its fade in showProgress ends: VISIBLE after
 * fading in, GONE after fading out.
 */
package com.garrebex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class ShowAnimationListener extends AnimatorListenerAdapter {
    final View view;
    final boolean visible;

    ShowAnimationListener(View view, boolean visible) {
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
