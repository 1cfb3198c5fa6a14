/*
 * Sets a target view's final visibility when its fade in showProgress ends: when visible is true,
 * meaning the progress overlay is being shown, the target ends GONE, otherwise VISIBLE.
 */
package com.garrebex.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class HideAnimationListener extends AnimatorListenerAdapter {
    final View view;
    final boolean visible;

    HideAnimationListener(View view, boolean visible) {
        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(!visible ? View.VISIBLE : View.GONE);
    }
}
