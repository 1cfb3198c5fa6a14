package com.garrebex.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Redraws the list while the editor's text changes, so the edited row shows getEditorText(). The
 * item's own summary is written only when the edit is committed.
 */
class SummaryTextWatcher implements TextWatcher {
    private final MainListActivity activity;

    SummaryTextWatcher(MainListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        activity.currentAdapter().notifyDataSetChanged();
    }
}
