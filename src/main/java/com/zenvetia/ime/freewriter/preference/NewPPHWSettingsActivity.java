/*
 * Displays the new_hw_settings layout as inflated; onCreate then calls init, initClick and
 * setActionbar in that order, and none of them changes any view.
 */
package com.zenvetia.ime.freewriter.preference;

import android.app.Activity;
import android.os.Bundle;

import com.zenvetia.ime.freewriter.R;

public class NewPPHWSettingsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_hw_settings);

        init();
        initClick();
        setActionbar();
    }

    private void init(){

    }

    private void initClick(){

    }

    private void setActionbar(){

    }
}
