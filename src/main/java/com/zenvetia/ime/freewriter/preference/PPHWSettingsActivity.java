/*
 * Runs the handwriting settings screen: it loads preferences from XML, copies each value held by
 * HWSettings into a list selection, checkbox or summary, and writes the user's changes back to
 * HWSettings. List preferences push their parsed value into HWSettings as soon as they change. Pen
 * color, pen width and write delay are picked in dialogs built in code and stored on a button
 * click or on OK. updateWidgets is the main refresh path; it runs after onCreate, on every resume
 * and after most changes, and reloads HWSettings into the cached fields and summaries. onPause
 * copies those fields and list indexes back into HWSettings and calls writeBack last, and
 * onDestroy releases the HWSettings instance obtained in onCreate.
 */
package com.zenvetia.ime.freewriter.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.List;

public class PPHWSettingsActivity extends PreferenceActivity {
    /**
     * Log tag passed to every PPLog call in this class.
     */
    private static String TAG = PPHWSettingsActivity.class.getSimpleName();
    static final boolean GRAYOUT = false;
    /**
     * Ids for the Activity's managed dialogs. onCreateDialog builds a dialog for each id it has a
     * case for and returns null for the others, such as DLG_HWKERNEL.
     */
    private static final int DLG_PENWIDTHIMG = 1001;
    private static final int DLG_WRITEDELAYBAR = 1002;
    private static final int DLG_PENCOLORIMG = 1003;
    private static final int DLG_ABOUT = 1004;
    private static final int DLG_HWKERNEL = 1005;

    // For checking if it is the first time to enter this Activity.
    private static boolean mFirstCheckGridMode = true;

    private CheckBoxPreference mKeySoundPref = null;
    private CheckBoxPreference mVibratePref = null;
    private CheckBoxPreference mFullWordWidthPref = null;
    private Preference mPencolorImgPref = null;
    /**
     * mPencolor, mPenwidth and mDealyseekbar cache HWSettings values read by updateWidgets, and
     * onPause writes them back. A change stored in HWSettings must therefore be followed by
     * updateWidgets before the pause, or the old cached value overwrites it.
     */
    private int mPencolor = 0;
    private Preference mDealyseekbarPref = null;
    private int mDealyseekbar = 0;
    private Preference mPenwidthImgPref = null;
    private int mPenwidth = 0;
    private ListPreference mRcognizeResultPref = null;
    private ListPreference mGridRecogPreference = null;
    /**
     * Delay level 0 to 9 chosen in the seek bar dialog but not yet stored; only the OK button
     * copies it into HWSettings.
     */
    private int nSelectItem = 0;
    /**
     * Views of the current seek bar dialog, replaced each time CreateSeekbarDLG builds a new one.
     */
    private SeekBar mSeekBar = null;
    private TextView mProgressText = null;
    /**
     * The button drawn pressed in the open pen color or pen width dialog; the touch listeners move
     * the pressed state from it to the touched button.
     */
    private ImageButton mPencolorIbt = null;
    private ImageButton mPenwidthIbt = null;

    private CheckBoxPreference mOverlapWritingPref = null;
    /**
     * Read from HWSettings in updateWidgets and written back in onPause; onCreate first forces the
     * HWSettings value to true.
     */
    private boolean mOverlapWriting = true;

    private CheckBoxPreference mSupplementHKSCSPref = null;
    private boolean mSupplementHKSCS = false;
    
    private CheckBoxPreference mPUAConverterPref = null;
    private boolean mPUAConverter = false;

    private ListPreference mHWKernelPref = null;
    private int mHwKernel = 0;
    
    /**
     * Lets the inner listener classes pass the activity to HWSettings.getHwKernel, where a plain
     * this would be the listener object.
     */
    private PPHWSettingsActivity mSelfReference = this;
    
    /**
     * Shows the stored PUA converter flag as the checkbox state and a yes/no summary, and installs
     * a click listener that flips the flag, refreshes both and stores the flag in HWSettings at
     * once. The field, not the checkbox, drives the state: each click flips the field and then
     * forces the checkbox to match it.
     */
    private void initPUAConverterPref(PreferenceScreen prefScreen) {
        // findPreference returns null when settings_hw has no preference with this key, and the
        // calls below assume the key exists.
        CheckBoxPreference puaConvPref = (CheckBoxPreference)prefScreen.findPreference(getString(R.string.settings_pua_converter_key));

        mPUAConverter = HWSettings.getPUAConverter(this);
        if (mPUAConverter == false) {
        	puaConvPref.setChecked(false);
        	puaConvPref.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " " + getString(R.string.no));
        } else {
        	puaConvPref.setChecked(true);
        	puaConvPref.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " " + getString(R.string.yes));
        	
        }
        
        puaConvPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) 
        	{
        		// Flipping the field only stays in step with the checkbox while the field starts
        		// equal to the value loaded above.
        		mPUAConverter = !mPUAConverter;
        		
        		if (mPUAConverter == false) {
                	((CheckBoxPreference)preference).setChecked(false);
                	preference.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " " + getString(R.string.no));
                } else {
                	((CheckBoxPreference)preference).setChecked(true);
                	preference.setSummary(getString(R.string.Enable_Unicode_PUA_Converter) + " " + getString(R.string.yes));
                }
        		
        		HWSettings.setPUAConverter(mPUAConverter);
        		
                // Returning false lets the default Preference click handling continue after this
                // listener.
                return false;
        	}
        });
    }

    /**
     * Same pattern as initPUAConverterPref, applied to the HKSCS support flag: load it from
     * HWSettings, show it, and flip and store it on each click.
     */
    private void initSupplementHKSCSPref(PreferenceScreen prefScreen) {
        CheckBoxPreference hkSCSPref = (CheckBoxPreference)prefScreen.findPreference(getString(R.string.settings_hw_recog_hk_key));

        mSupplementHKSCS = HWSettings.getSupplementHKSCS(this);
        hkSCSPref.setChecked(mSupplementHKSCS);
        if (mSupplementHKSCS == false) {
            hkSCSPref.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " " + getString(R.string.no));
        } else {
        	hkSCSPref.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " " + getString(R.string.yes));
        }
        
        hkSCSPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference preference) 
        	{
        		// The new state comes from flipping the field rather than from reading the
        		// checkbox, so the field must match the stored value before the first click.
        		mSupplementHKSCS = !mSupplementHKSCS;
        		
        		((CheckBoxPreference)preference).setChecked(mSupplementHKSCS);
        		if (mSupplementHKSCS == false) {
                    preference.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " " + getString(R.string.no));
                } else {
                	preference.setSummary(getString(R.string.Additional_Support_for_HKSCS) + " " + getString(R.string.yes));
                }
        		
        		HWSettings.setSupplementHKSCS(mSupplementHKSCS);
        		
                return false;
        	}
        });
    }
    
    /**
     * Builds the screen from settings_hw, looks up the preferences by their string-resource keys
     * and attaches listeners before any value is shown. The list preferences must be found before
     * the grid-mode default check and before updateWidgets, which calls setValueIndex and
     * setSummary on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PPLog.releaseLog(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        
        mPUAConverter = true;

        // Inflates the preferences into the screen; every findPreference call below depends on it.
        addPreferencesFromResource(R.xml.settings_hw);
        PreferenceScreen prefScreen = getPreferenceScreen();

        mRcognizeResultPref = (ListPreference)prefScreen.findPreference(getString(R.string.setting_handwriting_result_key));
        mPencolorImgPref = prefScreen.findPreference(getString(R.string.setting_handwriting_colorimg_key));
        mPenwidthImgPref = prefScreen.findPreference(getString(R.string.setting_handwriting_widthimg_key));
        mHWKernelPref = (ListPreference)prefScreen.findPreference(getString(R.string.setting_handwriting_kernel_key));
        PPLog.debugLog(TAG, "mHWKernelPref = " + mHWKernelPref);
        PPLog.debugLog(TAG, "mRcognizeResultPref = " + mRcognizeResultPref);

        mGridRecogPreference = (ListPreference)prefScreen.findPreference(getString(R.string.setting_handwriting_grid_recog_key));
        mDealyseekbarPref = prefScreen.findPreference(getString(R.string.setting_handwriting_timedelay_key));

        // Each key looked up above must exist in settings_hw, or the field stays null and this
        // registration throws.
        mRcognizeResultPref.setOnPreferenceChangeListener(new PPRecogResultOnPreferenceChangeListener());
        mGridRecogPreference.setOnPreferenceChangeListener(new PPGridRecogOnPreferenceChangeListener());
        mPencolorImgPref.setOnPreferenceClickListener(new PPPencolorPrefOnPreferenceClickListener());
        mPenwidthImgPref.setOnPreferenceClickListener(new PPPenwidthPrefOnPreferenceClickListener());
        mDealyseekbarPref.setOnPreferenceClickListener(new PPTimeDelayPrefOnPreferenceClickListener());
        mHWKernelPref.setOnPreferenceChangeListener(new PPHandWritingKernelOnPreferenceChangeListener());

        initSupplementHKSCSPref(prefScreen);
        initPUAConverterPref(prefScreen);
        
        // Check tablet size
        double screenInches = getWindowScreenInches();

        mGridRecogPreference.findIndexOfValue(mGridRecogPreference.getValue());
        // No stored grid mode yet: pick a default based on the screen size
        if ((mGridRecogPreference.findIndexOfValue(mGridRecogPreference.getValue()) == -1)
                && mFirstCheckGridMode) {
            // Screens of 5 inches or less, such as the 4.59 inch example in getWindowScreenInches,
            // get pad mode 0; larger screens get mode 2.
            if (screenInches <= 5) {
                HWSettings.setWritingPadMode(0);
            } else {
                HWSettings.setWritingPadMode(2);
            }
            // The flag is static, so the default is chosen at most once per process, even when the
            // activity is created again.
            mFirstCheckGridMode = false;
        }

        // Paired with HWSettings.releaseInstance in onDestroy.
        HWSettings.getInstance(this.getApplicationContext(),
                this.getWindow().getWindowManager());
        // Passes the country code of the current locale to HWSettings.
        HWSettings.setLocaleSetting(this.getResources().getConfiguration().locale.getCountry());
        // Forces overlap writing on. updateWidgets below copies the value into mOverlapWriting,
        // which onPause writes back.
        HWSettings.setOverlapWritingState(true);
        // Runs the intent check on the handwriting entry once per creation.
        updatePreference(prefScreen, getString(R.string.setting_handwriting_key));

        PPLog.debugLog(TAG, "HWSettings.getWaitWriting() " + HWSettings.getWaitWriting());
        PPLog.debugLog(TAG, "HWSettings.getOverlapWritingState() " + HWSettings.getOverlapWritingState());

        // Fills every list selection and summary from HWSettings now that it is set up.
        updateWidgets();

        PPLog.releaseLog(TAG, "onCreate Leave");
    }
    
    /**
     * Computes the screen diagonal from the default display. Pixels divided by dots per inch gives
     * each side in inches, and the Pythagorean sum gives the diagonal. Example: 720 x 1280 pixels
     * at 320 dpi on both axes gives sides of 2.25 and 4.0, and sqrt(5.0625 + 16) is about 4.59
     * inches.
     */
    public double getWindowScreenInches()
    {
        double diagonalInches = -1;
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        // xdpi is a float, so the pixel count is divided in floating point and the fractional
        // inches are kept.
        double x = metrics.widthPixels / metrics.xdpi;
        double y = metrics.heightPixels / metrics.ydpi;
        diagonalInches = Math.pow(x, 2) + Math.pow(y, 2);

        diagonalInches = Math.sqrt(diagonalInches);
        return diagonalInches;
    }

    @Override
    public void onContentChanged() {

        super.onContentChanged();
    }

    @Override
    protected void onResume() {
        // Reloads HWSettings so values changed while the screen was paused show up in the
        // selections and summaries.
        super.onResume();
        PPLog.releaseLog(TAG, "onResume");

        PPLog.debugLog(TAG, "HWSettings.getWaitWriting() " + HWSettings.getWaitWriting());
        PPLog.debugLog(TAG, "HWSettings.getOverlapWritingState() " + HWSettings.getOverlapWritingState());
        
        updateWidgets();

        PPLog.releaseLog(TAG, "onResume Leave");
    }

    @Override
    protected void onDestroy() {
        PPLog.releaseLog(TAG, "onDestroy");
        // Releases the instance obtained in onCreate before the framework tears down the activity.
        HWSettings.releaseInstance();
        PPLog.releaseLog(TAG, "onDestroy Leave");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Commits the screen's state to HWSettings and calls writeBack last, so writeBack sees
        // every value set above.
        super.onPause();
        PPLog.releaseLog(TAG, "onPause");
        // Maps the grid list index to a pad mode. Indexes 0 and 1 pass through, and any other
        // index becomes 2, including -1 when the stored value matches no entry.
        if (getListPrefNumber(mGridRecogPreference) == 0) {
            HWSettings.setWritingPadMode(0);
        } else if (getListPrefNumber(mGridRecogPreference) == 1) {
            HWSettings.setWritingPadMode(1);
        } else {
            HWSettings.setWritingPadMode(2);
        }
        // The recognition result and, below, the kernel are taken from the list preferences'
        // current positions, not from cached fields.
        HWSettings.setRecognizeResult(getListPrefNumber(mRcognizeResultPref));
        HWSettings.setPenColor(mPencolor);
        HWSettings.setPenWidth(mPenwidth);
        HWSettings.setWriteDelay(mDealyseekbar);
        HWSettings.setOverlapWritingState(mOverlapWriting);
        HWSettings.getHwKernel(mSelfReference);
        HWSettings.setHwKernel(getListPrefNumber(mHWKernelPref));
        HWSettings.setSupplementHKSCS(mSupplementHKSCS);
        HWSettings.setPUAConverter(mPUAConverter);
        HWSettings.writeBack();
        PPLog.releaseLog(TAG, "onPause Leave");
    }

    /**
     * Stores the chosen recognition result in HWSettings right away and refreshes the summaries.
     */
    private final class PPRecogResultOnPreferenceChangeListener implements
            Preference.OnPreferenceChangeListener
    {

        @Override
        public boolean onPreferenceChange(Preference preference,
                Object newvalue) {
            // ListPreference hands over the chosen entry value as a String. parseInt turns it into
            // the number HWSettings stores, and a non-numeric value would throw
            // NumberFormatException.
            int nRecogResult = Integer.parseInt((String)newvalue);
            HWSettings.setRecognizeResult(nRecogResult);
            updateWidgets();
            // Returning true lets the ListPreference keep the new value.
            return true;
        }
    }

    /**
     * Stores the chosen grid mode directly as the writing pad mode and refreshes the summaries.
     */
    private final class PPGridRecogOnPreferenceChangeListener implements
            Preference.OnPreferenceChangeListener
    {
        @Override
        public boolean onPreferenceChange(Preference preference,
                Object newvalue) {
            int nGridRecog = Integer.parseInt((String)newvalue);
            HWSettings.setWritingPadMode(nGridRecog);
            updateWidgets();
            return true;
        }

    }

    /**
     * Opens the pen color dialog; returning true marks the click as handled.
     */
    private final class PPPencolorPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_PENCOLORIMG);
            return true;
        }
    }

    /**
     * Opens the pen width dialog.
     */
    private final class PPPenwidthPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_PENWIDTHIMG);
            return true;
        }
    }

    /**
     * Opens the write delay seek bar dialog.
     */
    private final class PPTimeDelayPrefOnPreferenceClickListener implements
            Preference.OnPreferenceClickListener
    {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showDialog(DLG_WRITEDELAYBAR);
            return true;
        }
    }

    /**
     * Stores the chosen kernel, calling getHwKernel with the activity before setHwKernel, in the
     * same order onPause uses.
     */
    private final class PPHandWritingKernelOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newvalue) 
        {
            int nHWRecog = Integer.parseInt((String)newvalue);
            HWSettings.getHwKernel(mSelfReference);
            HWSettings.setHwKernel(nHWRecog);            
            updateWidgets();
            return true;
        }
    }
    
    private final class PPUseLargePadOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener
    {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newvalue) {
            int nGridSize = Integer.parseInt((String)newvalue);
            if (nGridSize == 0)
            {
                HWSettings.setUseLargePad(false);
            }
            else
            {
                HWSettings.setUseLargePad(true);
            }
            updateWidgets();
            return true;
        }
    }
    
    private final class PPFullscreenMultiRecogOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener
    {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newvalue) {
            int nFullScreenMode = Integer.parseInt((String)newvalue);
            HWSettings.setFullScreenMode(nFullScreenMode);
            updateWidgets();
            return true;
        }

    }

    // Removes the preference for the given key when no activity can handle its intent
    public void updatePreference(PreferenceGroup root, String key) {
        PPLog.releaseLog(TAG, "updatePreference");
        
        PPLog.debugLog(TAG, "locating preference for key = " + key);
        Preference pref = root.findPreference(key);
        if (pref == null)
        {
            PPLog.releaseLog(TAG, "updatePreference Leave, specified preference not found");
            return;
        }
        
        Intent intent = pref.getIntent();
        if (intent != null)
        {
            PPLog.debugLog(TAG, "Intent retrieved");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            PPLog.debugLog(TAG, "list size = " + activities.size());
            if (activities.size() == 0)
            {
                boolean removed = root.removePreference(pref);
                PPLog.debugLog(TAG, "remove result = " + removed);
            }
        }
        PPLog.releaseLog(TAG, "updatePreference Leave");
    }

    /**
     * Removes the preference for key whatever its intent. updateWidgets calls this on every
     * refresh, so the entry is gone from the first refresh on.
     */
    public void updatePreference2(PreferenceGroup root, String key) {
        PPLog.releaseLog(TAG, "updatePreference2");
        
        PPLog.debugLog(TAG, "locating preference for key = " + key);
        Preference pref = root.findPreference(key);
        if (pref == null)
        {
            PPLog.releaseLog(TAG, "updatePreference2 Leave, specified preference not found");
            return;
        }
        
        // removePreference only detaches direct children of root. A preference nested deeper is
        // found but not removed, and the result is only logged. A second call finds nothing and
        // returns early.
        boolean removed = root.removePreference(pref);
        PPLog.releaseLog(TAG, "updatePreference2 Leave, remove result = " + removed);
    }

    /**
     * Returns the position of the current value in the list's entryValues, or -1 when the value is
     * null or not among them. onPause relies on -1 falling into its last branch.
     */
    private int getListPrefNumber(ListPreference listpref) {
        return listpref.findIndexOfValue(listpref.getValue());
    }

    /**
     * Reloads every setting from HWSettings into the cached fields, list selections and summaries.
     * It also hides the kernel list, and in a Japanese environment the result list too. Most
     * listeners and dialogs call it after storing a change, so the screen and the values onPause
     * writes back stay in step with HWSettings.
     */
    private void updateWidgets() {
        PPLog.releaseLog(TAG, "updateWidgets");
        PreferenceScreen prefScreen = getPreferenceScreen();
        updatePreference2(prefScreen, getString(R.string.setting_handwriting_kernel_key));
        if (Utility.isJapanEnv(this))
        	updatePreference2(prefScreen, getString(R.string.setting_handwriting_result_key));
        
        // setValueIndex treats the HWSettings value as a position in the list's entries, so mode 2
        // selects the third entry; a value beyond the entries would throw.
        mGridRecogPreference.setValueIndex(HWSettings.getWritingPadMode());
        mRcognizeResultPref.setValueIndex(HWSettings.getRecognizeResult());
        mPencolor = HWSettings.getPenColor();
        mPenwidth = HWSettings.getPenWidth();
        mDealyseekbar = HWSettings.getWriteDelay();

        mOverlapWriting = HWSettings.getOverlapWritingState();
        // The kernel list object is still updated after being detached from the screen, because
        // the field keeps the reference.
        mHWKernelPref.setValueIndex(HWSettings.getHwKernel(this));

        mSupplementHKSCS = HWSettings.getSupplementHKSCS(this);
        if (null != mSupplementHKSCSPref) {
            mSupplementHKSCSPref.setChecked(mSupplementHKSCS);
        }
        
        mPUAConverter = HWSettings.getPUAConverter(this);
        if (null != mPUAConverterPref) {
        	mPUAConverterPref.setChecked(mPUAConverter);
        }

        // The summary is chosen by the same mode index, so setting_grid_mode_list needs an entry
        // for each mode; mode 2 shows the third string.
        String[] gridModeLists = getResources().getStringArray(R.array.setting_grid_mode_list);
        mGridRecogPreference.setSummary(gridModeLists[HWSettings.getWritingPadMode()]);

        // A value outside the three Const.RESULT cases leaves the previous summary in place.
        switch (HWSettings.getRecognizeResult()) {
        case Const.RESULT.TRADITIONAL:
            mRcognizeResultPref.setSummary(R.string.setting_recog_result_only_tc);
            break;

        case Const.RESULT.SIMPLIFIED:
            mRcognizeResultPref.setSummary(R.string.setting_recog_result_only_sc);
            break;

        case Const.RESULT.ALL:
            mRcognizeResultPref.setSummary(R.string.setting_recog_result_both);
            break;
        }
        
        String[] hwKernels = getResources().getStringArray(R.array.hw_kernel_lists);
        
        // Index 0 always sets the first kernel name. Index 1 gets a summary only in a Japanese
        // environment, and any other value leaves the summary as it was.
        int hwKernel = HWSettings.getHwKernel(this);
        switch (hwKernel)
        {
        case 0:
            PPLog.debugLog(TAG, "hwKernels[HWSettings.HW_KERNEL_TRADITIONAL_CHINESE] = " + hwKernels[0]);
            mHWKernelPref.setSummary(hwKernels[0]);
            break;
            
        case 1:
            if (Utility.isJapanEnv(this))
            {
                PPLog.debugLog(TAG, "hwKernels[HWSettings.HW_KERNEL_JAPANESE] = " + hwKernels[1]);
                mHWKernelPref.setSummary(hwKernels[1]);
            }
            break;
        }

        // Color indexes 0 to 4 follow the button order in CreatePencolorDLG; other values keep the
        // previous summary.
        switch (HWSettings.getPenColor()) {
        case 0:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_black);
            break;

        case 1:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_red);
            break;

        case 2:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_green);
            break;

        case 3:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_blue);
            break;

        case 4:
            mPencolorImgPref.setSummary(R.string.setting_pencolor_yellow);
            break;
        }

        // Width indexes 0 to 4 follow the button order in CreatePenwidthDLG.
        switch (HWSettings.getPenWidth()) {
        case 0:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_0);
            break;

        case 1:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_1);
            break;

        case 2:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_2);
            break;

        case 3:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_3);
            break;

        case 4:
            mPenwidthImgPref.setSummary(R.string.setting_write_penwidth_4);
            break;
        }

        // Delay levels 0 to 9 are the levels the seek bar snaps to; an out-of-range level keeps
        // the previous summary.
        switch (HWSettings.getWriteDelay()) {
        case 0:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_0);
            break;

        case 1:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_1);
            break;

        case 2:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_2);
            break;

        case 3:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_3);
            break;

        case 4:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_4);
            break;

        case 5:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_5);
            break;

        case 6:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_6);
            break;

        case 7:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_7);
            break;

        case 8:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_8);
            break;

        case 9:
            mDealyseekbarPref.setSummary(R.string.setting_write_delay_9);
            break;
        }

    }

    /**
     * Moves the open seek bar dialog to the stored delay level, using progress 10 times the level
     * (level 3 shows 30), and makes that level the one OK stores. It needs mSeekBar and
     * mProgressText from CreateSeekbarDLG. A level outside 0 to 9 leaves both unchanged.
     */
    public void SeekBarValue() {
        nSelectItem = HWSettings.getWriteDelay();
        switch (HWSettings.getWriteDelay()) {
        case 0:
            mProgressText.setText(R.string.setting_write_delay_0);
            mSeekBar.setProgress(0);
            break;

        case 1:
            mProgressText.setText(R.string.setting_write_delay_1);
            mSeekBar.setProgress(10);
            break;

        case 2:
            mProgressText.setText(R.string.setting_write_delay_2);
            mSeekBar.setProgress(20);
            break;

        case 3:
            mProgressText.setText(R.string.setting_write_delay_3);
            mSeekBar.setProgress(30);
            break;

        case 4:
            mProgressText.setText(R.string.setting_write_delay_4);
            mSeekBar.setProgress(40);
            break;

        case 5:
            mProgressText.setText(R.string.setting_write_delay_5);
            mSeekBar.setProgress(50);
            break;

        case 6:
            mProgressText.setText(R.string.setting_write_delay_6);
            mSeekBar.setProgress(60);
            break;

        case 7:
            mProgressText.setText(R.string.setting_write_delay_7);
            mSeekBar.setProgress(70);
            break;

        case 8:
            mProgressText.setText(R.string.setting_write_delay_8);
            mSeekBar.setProgress(80);
            break;

        case 9:
            mProgressText.setText(R.string.setting_write_delay_9);
            mSeekBar.setProgress(90);
            break;
        }
    }

    /**
     * The framework calls this the first time showDialog is used with an id, and again after
     * removeDialog; otherwise it reuses the cached dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)

    {
        switch (id) {
        case DLG_PENCOLORIMG:
            return CreatePencolorDLG();

        case DLG_PENWIDTHIMG:
            return CreatePenwidthDLG();

        case DLG_WRITEDELAYBAR:
            return CreateSeekbarDLG();

        case DLG_ABOUT:
            return CreateAboutDLG();

        default:
            return null;
        }
    }

    /**
     * Builds the write delay dialog: a large text label above a seek bar from 0 to 90, with one
     * level every 10 steps. Dragging changes only nSelectItem and the label, and HWSettings
     * changes only on OK. Both buttons call removeDialog, so the next open rebuilds the views
     * starting from the stored level.
     */
    Dialog CreateSeekbarDLG() {
        DialogInterface.OnClickListener btnOk_Clicklistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stores the pending level, then refreshes mDealyseekbar and the summary so
                // onPause does not write the old value back.
                HWSettings.setWriteDelay(nSelectItem);
                updateWidgets();

                removeDialog(DLG_WRITEDELAYBAR);
            }
        };

        DialogInterface.OnClickListener btnCancel_Clicklistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Resets the label, the bar and nSelectItem to the stored level before the dialog
                // is discarded.
                SeekBarValue();
                removeDialog(DLG_WRITEDELAYBAR);
            }
        };

        // Snaps the seek bar to steps of 10 and maps each step to a delay level
        SeekBar.OnSeekBarChangeListener SeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                PPLog.debugLog(TAG, "onProgressChanged, value = " + progress + ", is fromUser = " + fromUser);
                // Only user drags are snapped. The setProgress calls below fire this listener
                // again with fromUser false, and this check stops that nested call from snapping
                // again.
                if (true == fromUser)
                {
                    // Each band is centered on a multiple of 10. A drag to 27 falls in 25 to 34,
                    // snaps to 30 and selects level 3; a drag to 4 snaps to 0; 85 or above selects
                    // level 9.
                    if ((progress >= 0) && (progress <= 4))
                    {
                        mSeekBar.setProgress(0);
                        nSelectItem = 0;
                        mProgressText.setText(R.string.setting_write_delay_0);
                    }
                    else if ((progress >= 5) && (progress <= 14))
                    {
                        mSeekBar.setProgress(10);
                        nSelectItem = 1;
                        mProgressText.setText(R.string.setting_write_delay_1);
                    }
                    else if ((progress >= 15) && (progress <= 24))
                    {
                        mSeekBar.setProgress(20);
                        nSelectItem = 2;
                        mProgressText.setText(R.string.setting_write_delay_2);
                    }
                    else if ((progress >= 25) && (progress <= 34))
                    {
                        mSeekBar.setProgress(30);
                        nSelectItem = 3;
                        mProgressText.setText(R.string.setting_write_delay_3);
                    }
                    else if ((progress >= 35) && (progress <= 44))
                    {
                        mSeekBar.setProgress(40);
                        nSelectItem = 4;
                        mProgressText.setText(R.string.setting_write_delay_4);
                    }
                    else if ((progress >= 45) && (progress <= 54))
                    {
                        mSeekBar.setProgress(50);
                        nSelectItem = 5;
                        mProgressText.setText(R.string.setting_write_delay_5);
                    }
                    else if ((progress >= 55) && (progress <= 64))
                    {
                        mSeekBar.setProgress(60);
                        nSelectItem = 6;
                        mProgressText.setText(R.string.setting_write_delay_6);
                    }
                    else if ((progress >= 65) && (progress <= 74))
                    {
                        mSeekBar.setProgress(70);
                        nSelectItem = 7;
                        mProgressText.setText(R.string.setting_write_delay_7);
                    }
                    else if ((progress >= 75) && (progress <= 84))
                    {
                        mSeekBar.setProgress(80);
                        nSelectItem = 8;
                        mProgressText.setText(R.string.setting_write_delay_8);
                    }
                    else if (progress >= 85)
                    {
                        mSeekBar.setProgress(90);
                        nSelectItem = 9;
                        mProgressText.setText(R.string.setting_write_delay_9);
                    }

                }

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            
            }

        };

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Padding given this way is in pixels, not density-independent units.
        ll.setPadding(6, 6, 6, 6);

        mProgressText = new TextView(this);
        mProgressText.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.addView(mProgressText, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        mSeekBar = new SeekBar(this);
        mSeekBar.setOnSeekBarChangeListener(SeekBarChangeListener);
        ll.addView(mSeekBar, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        // A maximum of 90 gives the ten positions 0, 10, ..., 90 that SeekBarValue and the
        // snapping use.
        mSeekBar.setMax(90);
        mProgressText.setTextSize(32);
        SeekBarValue();
        // build the dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setView(ll);
        builder.setNegativeButton(android.R.string.cancel, btnCancel_Clicklistener);
        builder.setPositiveButton(android.R.string.ok, btnOk_Clicklistener);
        builder.setTitle(getResources().getString(R.string.setting_choose_timedelay));

        return builder.create();

    }

    /**
     * Builds a dialog of five color buttons stacked in a ScrollView, with the stored color drawn
     * pressed. Clicking a button stores its index 0 to 4 in HWSettings, refreshes the screen and
     * removes the dialog so it is rebuilt next time. Cancel has no listener and only dismisses, so
     * the cached dialog is shown again unchanged on the next showDialog.
     */
    Dialog CreatePencolorDLG() {
        View.OnClickListener imageButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                // ImageButton0 to ImageButton4 map to color indexes 0 to 4, in the order the
                // buttons are added below.
                switch (v.getId()) {
                case R.id.ImageButton0:
                    HWSettings.setPenColor(0);
                    break;

                case R.id.ImageButton1:
                    HWSettings.setPenColor(1);
                    break;

                case R.id.ImageButton2:
                    HWSettings.setPenColor(2);
                    break;

                case R.id.ImageButton3:
                    HWSettings.setPenColor(3);
                    break;

                case R.id.ImageButton4:
                    HWSettings.setPenColor(4);
                    break;
                }
                updateWidgets();
                removeDialog(DLG_PENCOLORIMG);
            }
        };
        
        View.OnTouchListener imagebuttonTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves the pressed highlight to the touched button. It relies on mPencolorIbt
                // having been set by the switch below, which happens only for a stored color of 0
                // to 4.
                mPencolorIbt.setPressed(false);
                mPencolorIbt = (ImageButton)v;

                mPencolorIbt.setPressed(true);
                // Returning false leaves the touch to the button, so its click listener still
                // fires.
                return false;
            }
        };

        LayoutParams layoutParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ImageButton imageButton0 = new ImageButton(this);
        imageButton0.setImageResource(R.drawable.setting_color_black);
        imageButton0.setOnClickListener(imageButtonListener);
        imageButton0.setOnTouchListener(imagebuttonTouchListener);
        imageButton0.setId(R.id.ImageButton0);
        linearLayout.addView(imageButton0, layoutParam);

        ImageButton imageButton1 = new ImageButton(this);
        imageButton1.setImageResource(R.drawable.setting_color_red);
        imageButton1.setOnClickListener(imageButtonListener);

        imageButton1.setOnTouchListener(imagebuttonTouchListener);
        imageButton1.setId(R.id.ImageButton1);
        linearLayout.addView(imageButton1, layoutParam);

        ImageButton imageButton2 = new ImageButton(this);
        imageButton2.setImageResource(R.drawable.setting_color_green);
        imageButton2.setOnClickListener(imageButtonListener);

        imageButton2.setOnTouchListener(imagebuttonTouchListener);
        imageButton2.setId(R.id.ImageButton2);
        linearLayout.addView(imageButton2, layoutParam);

        ImageButton imageButton3 = new ImageButton(this);
        imageButton3.setImageResource(R.drawable.setting_color_blue);
        imageButton3.setOnClickListener(imageButtonListener);

        imageButton3.setOnTouchListener(imagebuttonTouchListener);
        imageButton3.setId(R.id.ImageButton3);
        linearLayout.addView(imageButton3, layoutParam);

        ImageButton imageButton4 = new ImageButton(this);
        imageButton4.setImageResource(R.drawable.setting_color_yellow);
        imageButton4.setOnClickListener(imageButtonListener);

        imageButton4.setOnTouchListener(imagebuttonTouchListener);
        imageButton4.setId(R.id.ImageButton4);
        linearLayout.addView(imageButton4, layoutParam);
        
        // Marks the stored color as pressed and records that button for the touch listener.
        switch(HWSettings.getPenColor())
        {
        case 0:
            imageButton0.setPressed(true);
            mPencolorIbt = imageButton0;
            break;
        case 1:
            imageButton1.setPressed(true);
            mPencolorIbt = imageButton1;
        	break;
        case 2:
            imageButton2.setPressed(true);
            mPencolorIbt = imageButton2;
        	break;
        case 3:
            imageButton3.setPressed(true);
            mPencolorIbt = imageButton3;
        	break;
        case 4:
            imageButton4.setPressed(true);
            mPencolorIbt = imageButton4;
        	break;
        }
        
        
        // The ScrollView keeps all five buttons reachable when the dialog is shorter than the
        // column.
        ScrollView scrollView = new ScrollView(this);

        scrollView.addView(linearLayout);
        

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setView(scrollView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setTitle(getResources().getString(R.string.setting_choose_pencolor));

        return builder.create();
    }

    /**
     * Same structure as CreatePencolorDLG, applied to stroke width: five buttons for width indexes
     * 0 to 4, the stored one drawn pressed, a click stores the width and removes the dialog, and
     * Cancel only dismisses.
     */
    Dialog CreatePenwidthDLG() {
        View.OnClickListener imageButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.ImageButton0:
                    HWSettings.setPenWidth(0);
                    break;

                case R.id.ImageButton1:
                    HWSettings.setPenWidth(1);
                    break;

                case R.id.ImageButton2:
                    HWSettings.setPenWidth(2);
                    break;

                case R.id.ImageButton3:
                    HWSettings.setPenWidth(3);
                    break;

                case R.id.ImageButton4:
                    HWSettings.setPenWidth(4);
                    break;
                }
                updateWidgets();
                removeDialog(DLG_PENWIDTHIMG);

            }
        };
        
        
        
        View.OnTouchListener penwidthImagebuttonTouchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Relies on mPenwidthIbt having been set by the switch below, which happens only
                // for a stored width of 0 to 4.
                mPenwidthIbt.setPressed(false);
                mPenwidthIbt = (ImageButton)v;

                mPenwidthIbt.setPressed(true);
                return false;
            }
        };
 

        LayoutParams layoutParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ImageButton imageButton0 = new ImageButton(this);
        imageButton0.setImageResource(R.drawable.setting_2px);
        imageButton0.setOnClickListener(imageButtonListener);
        imageButton0.setOnTouchListener(penwidthImagebuttonTouchListener);
        imageButton0.setId(R.id.ImageButton0);
        linearLayout.addView(imageButton0, layoutParam);

        ImageButton imageButton1 = new ImageButton(this);
        imageButton1.setImageResource(R.drawable.setting_4px);
        imageButton1.setOnClickListener(imageButtonListener);
        imageButton1.setOnTouchListener(penwidthImagebuttonTouchListener);
        
        imageButton1.setId(R.id.ImageButton1);
        linearLayout.addView(imageButton1, layoutParam);

        ImageButton imageButton2 = new ImageButton(this);
        imageButton2.setImageResource(R.drawable.setting_6px);
        imageButton2.setOnClickListener(imageButtonListener);
        imageButton2.setOnTouchListener(penwidthImagebuttonTouchListener);
        imageButton2.setId(R.id.ImageButton2);
        linearLayout.addView(imageButton2, layoutParam);

        ImageButton imageButton3 = new ImageButton(this);
        imageButton3.setImageResource(R.drawable.setting_12px);
        imageButton3.setOnClickListener(imageButtonListener);
        imageButton3.setOnTouchListener(penwidthImagebuttonTouchListener);
        imageButton3.setId(R.id.ImageButton3);
        linearLayout.addView(imageButton3, layoutParam);

        ImageButton imageButton4 = new ImageButton(this);
        imageButton4.setImageResource(R.drawable.setting_18px);
        imageButton4.setOnClickListener(imageButtonListener);
        imageButton4.setOnTouchListener(penwidthImagebuttonTouchListener);
        imageButton4.setId(R.id.ImageButton4);
        linearLayout.addView(imageButton4, layoutParam);
        
        // Draws the stored width's button pressed and records it for the touch listener.
        switch(HWSettings.getPenWidth())
        {
        case 0:
            imageButton0.setPressed(true);
            mPenwidthIbt = imageButton0;
            break;
        case 1:
            imageButton1.setPressed(true);
            mPenwidthIbt = imageButton1;
            break;
        case 2:
            imageButton2.setPressed(true);
            mPenwidthIbt = imageButton2;
            break;
        case 3:
            imageButton3.setPressed(true);
            mPenwidthIbt = imageButton3;
            break;
        case 4:
            imageButton4.setPressed(true);
            mPenwidthIbt = imageButton4;
            break;
        }
        
        ScrollView scrollView = new ScrollView(this);

        scrollView.addView(linearLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setView(scrollView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setTitle(getResources().getString(R.string.setting_handwriting_strokewidth_title));

        return builder.create();
    }

    /**
     * Builds a text dialog that fills the version string and build year into the
     * setting_handwriting_about format. OK removes the dialog so it is rebuilt on the next show.
     */
    Dialog CreateAboutDLG() {
        DialogInterface.OnClickListener okOnClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeDialog(DLG_ABOUT);
            }

        };

        LayoutParams layoutParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(this);
        
        String pkgName = getPackageName();
        PPLog.debugLog(TAG, "**************** Package Name = " + pkgName);
        
        PackageInfo pInfo = null;
        String versionText = "";
        try {
            // Reads this package's own info to get versionName and versionCode.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            
            getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        String version = pInfo.versionName;
        String revision = Integer.toString(pInfo.versionCode);
        
        // Joins the parts with dots: versionName 2.1, build time string T and versionCode 57 give
        // 2.1.T.57.
        versionText = version + '.' + Utility.getBuildTime(this) + '.' + revision;
        
        String buildYear = Utility.getBuildYear(this);

        pkgName.contains("com.zenvetia.worldpenscan");
        
        PPLog.debugLog(TAG, "**************** versionText = " + versionText);
        // The format string takes the version text first and the build year second.
        textView.setText(String.format(getString(R.string.setting_handwriting_about), versionText, buildYear));
        
        textView.setGravity(Gravity.CENTER);
        linearLayout.addView(textView, layoutParam);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.setting_logo);
        builder.setCancelable(true);
        builder.setView(linearLayout);
        builder.setPositiveButton(android.R.string.ok, okOnClickListener);
        builder.setTitle(getResources().getString(R.string.setting_handwriting_about_title));

        return builder.create();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logs the key press and leaves all handling to PreferenceActivity.
        PPLog.releaseLog(TAG, "onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Same pass-through for key releases, logged at debug level.
        PPLog.debugLog(TAG, "onKeyUp");
        return super.onKeyUp(keyCode, event);
    }

}
