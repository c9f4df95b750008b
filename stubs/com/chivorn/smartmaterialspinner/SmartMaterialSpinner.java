// Stand-in for the third-party com.chivorn.smartmaterialspinner.SmartMaterialSpinner (no
// registry here serves it): a plain Spinner whose hint is shown as its prompt.
package com.chivorn.smartmaterialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SmartMaterialSpinner extends Spinner {

    public SmartMaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHint(CharSequence hint) {
        setPrompt(hint);
    }
}
