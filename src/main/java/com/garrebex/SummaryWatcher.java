package com.garrebex;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Redraws the list while the editor's text changes, so the edited row shows getSummaryText(). The
 * item's own summary is written only when the edit ends.
 */
class SummaryWatcher implements TextWatcher {
    private final MainListActivity activity;

    SummaryWatcher(MainListActivity activity) {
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
