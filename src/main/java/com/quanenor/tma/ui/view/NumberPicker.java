package com.quanenor.tma.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform number picker, with a change listener that receives this type and a call for when
 * the picker is hidden.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }

    /**
     * Ends a value being typed in, so the keyboard does not stay on a hidden picker.
     */
    public void onHide() {
        clearFocus();
    }
}
