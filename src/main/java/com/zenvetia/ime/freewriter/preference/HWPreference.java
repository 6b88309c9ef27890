package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * The "handwriting settings" entry of the main settings screen. PPSettingsActivity attaches the
 * click listener that opens PPHWSettingsActivity.
 */
public class HWPreference extends Preference {

    public HWPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
