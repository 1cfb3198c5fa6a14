/*
 * When an animation ends, sets the view to VISIBLE if it was built with visible true and to GONE
 * otherwise. GONE also gives up the view's layout space.
 */
package com.garrebex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class VisibilityOnAnimationEndListener extends AnimatorListenerAdapter {

    final boolean       visible;
    final View          view;

    VisibilityOnAnimationEndListener(final View view, final boolean visible){
        super();

        this.view = view;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
