// Stand-in for the third-party com.chivorn.smartmaterialspinner.SmartMaterialSpinner (no
// registry here serves it): a plain Spinner whose hint is shown as its prompt.
package com.chivorn.smartmaterialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SmartMaterialSpinner extends Spinner {

    private boolean chosen;

    public SmartMaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // As with the library's hint row, nothing is selected (position -1) until an item is chosen,
    // and -1 selects nothing.
    @Override
    public void setSelection(int position) {
        if (position >= 0) {
            chosen = true;
            super.setSelection(position);
        }
    }

    @Override
    public int getSelectedItemPosition() {
        return chosen ? super.getSelectedItemPosition() : -1;
    }

    public void setHint(CharSequence hint) {
        setPrompt(hint);
    }
}
