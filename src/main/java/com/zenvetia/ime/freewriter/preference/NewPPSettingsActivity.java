/*
 * An Activity subclass implementing a_2.c_2 that holds a fixed log tag and two boolean flags, both
 * starting false.
 */
package com.zenvetia.ime.freewriter.preference;

import android.app.Activity;

import androidx.core.app.a_2;

public class NewPPSettingsActivity extends Activity implements a_2.c_2 {
    private final String logTag = "NewPPSettingsActivity";
    private boolean started = false;
    private boolean pending = false;
}
