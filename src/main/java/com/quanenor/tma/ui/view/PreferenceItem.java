/*
 * Text row that works as a Checkable, drawing a checked or unchecked checkbox on its left whenever
 * setChecked runs.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.quanenor.tma.taxifixy.R;

public class PreferenceItem extends TextView implements Checkable {

    private boolean checked;
    
    public PreferenceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        int id = checked ? R.drawable.checkbox_checked : R.drawable.checkbox_unchecked;
        setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    @Override
    public void toggle() {
        // Flips the state and then goes through setChecked so the drawable follows.
        checked = !checked;
        setChecked(checked);
    }
}
