package com.garrebex;

import android.view.KeyEvent;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {

    private final LoginActivity activity;

    private LoginEditorActionListener(LoginActivity activity){
        this.activity = activity;
    }

    /**
     * Hands editor actions to LoginActivity.onEditorAction; its return value tells the
     * TextView whether the action was consumed.
     */
    public static TextView.OnEditorActionListener create(LoginActivity activity){
        return new LoginEditorActionListener(activity);
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        return activity.onEditorAction(textView, id, keyEvent);
    }
}
