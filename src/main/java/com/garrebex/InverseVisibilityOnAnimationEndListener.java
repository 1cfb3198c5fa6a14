/*
 * When an animation ends, sets the view to GONE if it was built with hidden true and to VISIBLE if
 * false. The flag is fixed at construction.
 */
package com.garrebex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class InverseVisibilityOnAnimationEndListener extends AnimatorListenerAdapter {

    final boolean       hidden;
    final View          view;

    InverseVisibilityOnAnimationEndListener(final View view, final boolean hidden){
        super();

        this.view = view;
        this.hidden = hidden;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
}
