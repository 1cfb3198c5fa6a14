/*
 * Binds DateTimePicker's three wheels and two buttons to their views and attaches click listeners
 * to the clear and confirm buttons; unbind clears all five fields.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.garrebex.R;

public class DateTimePicker$$ViewBinder implements ButterKnife.ViewBinder<DateTimePicker> {
    @Override
    public void bind(Finder finder, final DateTimePicker target, Object source) {
        View view;
        // findRequiredView fails with an error naming the quoted field when the id is absent from
        // source.
        view = finder.findRequiredView(source, R.id.dtp_day, "field 'mDayWheel'");
        target.mDayWheel = finder.castView(view, R.id.dtp_day, "field 'mDayWheel'");
        view = finder.findRequiredView(source, R.id.dtp_hour, "field 'mHourWheel'");
        target.mHourWheel = finder.castView(view, R.id.dtp_hour, "field 'mHourWheel'");
        view = finder.findRequiredView(source, R.id.dtp_mins, "field 'mMinsWheel'");
        target.mMinsWheel = finder.castView(view, R.id.dtp_mins, "field 'mMinsWheel'");
        // The same found view is both cast into the field and given the listener, so the field and
        // the listener belong to one button.
        view = finder.findRequiredView(source, R.id.dtp_clear, "field 'mClearBtn' and method 'onClear'");
        target.mClearBtn = finder.castView(view, R.id.dtp_clear, "field 'mClearBtn'");
        view.setOnClickListener(
            new DateTimePickerClearClickListener(this, target)
        );
        view = finder.findRequiredView(source, R.id.dtp_confirm, "field 'mConfirmBtn' and method 'onConfirm'");
        target.mConfirmBtn = finder.castView(view, R.id.dtp_confirm, "field 'mConfirmBtn'");
        view.setOnClickListener(
            new DateTimePickerConfirmClickListener(this, target)
        );
    }

    /**
     * Clears only the fields; the two button listeners stay attached.
     */
    @Override
    public void unbind(DateTimePicker target) {
        target.mDayWheel = null;
        target.mHourWheel = null;
        target.mMinsWheel = null;
        target.mClearBtn = null;
        target.mConfirmBtn = null;
    }
}
