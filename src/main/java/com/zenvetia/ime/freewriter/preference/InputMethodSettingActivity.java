/*
 * Builds a preference screen from an XML resource with checkboxes that turn handwriting, Zhuyin,
 * Pinyin, Cangjie and QKCangjie input on or off, plus a voice input checkbox. Each input method
 * checkbox writes its new value straight into a static flag on HWSettings through one shared
 * change listener. The voice checkbox is only read back and stored through Settings when the
 * activity pauses. The first onCreate after the class loads checks whether any activity handles
 * the speech recognition intent and combines that with the stored voice choice, and two static
 * flags carry that result to later instances.
 */
package com.zenvetia.ime.freewriter.preference;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.speech.RecognizerIntent;

import com.zenvetia.ime.freewriter.Manager;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;

import java.util.List;

public class InputMethodSettingActivity extends PreferenceActivity {
    private final String TAG = "IMSA";
    private final boolean DEBUG = false;

    /**
     * Static, so every instance of this activity shares it and other classes can read it; it is
     * set by the recognizer check in onCreate and by setVoiceEnable.
     */
    public static boolean mIsVoiceServiceEnable = true;
    /**
     * Static, so the recognizer lookup runs only in the first onCreate after the class loads;
     * later instances skip straight to reading the stored setting.
     */
    public static boolean mFirstCheckVoice = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_input_methods);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Enable Handwrite Pref
        mEnableHandWritePref = (CheckBoxPreference) preferenceScreen
                .findPreference(getString(R.string.setting_ime_handwrite_key));
        // All five input method checkboxes share one listener class, which tells them apart by
        // comparing the preference against these fields.
        mEnableHandWritePref
                .setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
        // The box is set from the HWSettings flag each time the screen is created.
        mEnableHandWritePref.setChecked(HWSettings.mEnableHandWriteIM);
        if (Utility.isJapanEnv(this)) {
            mEnableHandWritePref.setTitle(R.string.ime_settings_jpn_handwriting);
        } else {
            mEnableHandWritePref.setTitle(R.string.ime_settings_handwriting);
        }

        // Enable Zhuyin Pref
        mEnableZhuyinPref = (CheckBoxPreference) preferenceScreen
                .findPreference(getString(R.string.setting_ime_zhuyin_key));
        mEnableZhuyinPref
                .setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
        mEnableZhuyinPref.setChecked(HWSettings.mEnableZhuyinIM);

        // Enable Pinyin Pref
        mEnablePinyinPref = (CheckBoxPreference) preferenceScreen
                .findPreference(getString(R.string.setting_ime_pinyin_key));
        mEnablePinyinPref
                .setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
        mEnablePinyinPref.setChecked(HWSettings.mEnablePinyinIM);

        // Enable Cangjie Pref
        mEnableCangjiePref = (CheckBoxPreference) preferenceScreen
                .findPreference(getString(R.string.setting_ime_cangjie_key));
        mEnableCangjiePref
                .setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
        mEnableCangjiePref.setChecked(HWSettings.mEnableCangjieIM);

        // Enable QKCangjie Pref
        mEnableQKCangjiePref = (CheckBoxPreference) preferenceScreen
                .findPreference(getString(R.string.setting_ime_qkcangjie_key));
        mEnableQKCangjiePref
                .setOnPreferenceChangeListener(new InputMethodListPrefOnPreferenceChangeListener());
        mEnableQKCangjiePref.setChecked(HWSettings.mEnableQKCangjieIM);

        // Enable Voice Pref
        mVoicePref = (CheckBoxPreference) preferenceScreen
                .findPreference(getString(R.string.setting_voice_key));

        if (mFirstCheckVoice) {
            PackageManager pm = this.getPackageManager();
            // Flags 0 asks for no extra match options; an empty result means no installed activity
            // handles ACTION_RECOGNIZE_SPEECH.
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                    RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() == 0) {
                mIsVoiceServiceEnable = false;
            } else {
                mIsVoiceServiceEnable = true;
            }
            // The stored choice counts only where a recognizer is installed.
            mIsVoiceServiceEnable = mIsVoiceServiceEnable && Settings.getVoice(this);
            // Writes the combined value back through Settings, so a stored true becomes false when
            // no recognizer exists; for example, stored true with zero matches gives false, and
            // the checkbox below then shows unchecked.
            setVoiceEnable(this, mIsVoiceServiceEnable);
            mFirstCheckVoice = false;
        }
        // Reads back through Settings.getVoice, so on the first check it shows what setVoiceEnable
        // just stored.
        mVoicePref.setChecked(getSettingVoiceEnable(this));
        // When Manager.Settings_Voice_Enable is false, the voice checkbox is removed from its
        // group and then the group itself is removed; the title key must name a PreferenceGroup on
        // this screen for the cast and removal to work.
        if (!Manager.Settings_Voice_Enable) {
            PreferenceGroup parentPreference = (PreferenceGroup) preferenceScreen
                    .findPreference(getString(R.string.setting_voice_title));
            parentPreference.removePreference(mVoicePref);
            preferenceScreen.removePreference(preferenceScreen
                    .findPreference(getString(R.string.setting_voice_title)));
        }
    }

    /**
     * Removes the preference with the given key from root if it is found and ignores a missing
     * key, so repeating the call on each onResume after the rows are gone does nothing.
     */
    public void updatePreference2(PreferenceGroup root, String key) {
        Preference pref = root.findPreference(key);
        if (pref == null) {
            return;
        }
        root.removePreference(pref);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Enable Handwriting Pref
        mEnableHandWritePref = (CheckBoxPreference) preferenceScreen.findPreference(
                getString(R.string.setting_ime_handwrite_key));
        // In a Japan environment the handwriting row is the only input method row left; the other
        // four rows are removed from the screen, but their HWSettings flags keep their values.
        if (Utility.isJapanEnv(this)) {
            mEnableHandWritePref.setTitle(R.string.ime_settings_jpn_handwriting);
            // Hide other IME settings in the Japan environment
            updatePreference2(preferenceScreen, getString(R.string.setting_ime_zhuyin_key));  // Enable Zhuyin Pref
            updatePreference2(preferenceScreen, getString(R.string.setting_ime_pinyin_key));  // Enable Pinyin Pref
            updatePreference2(preferenceScreen, getString(R.string.setting_ime_cangjie_key)); // Enable Cangjie Pref
            updatePreference2(preferenceScreen, getString(R.string.setting_ime_qkcangjie_key)); // Enable QKCangjie Pref
        } else {
            mEnableHandWritePref.setTitle(R.string.ime_settings_handwriting);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The voice choice is stored only here, on pause, from the checkbox state; writeBack runs
        // after setVoice so the voice value is already set when it is called.
        Settings.setVoice(this, mVoicePref.isChecked());
        Settings.writeBack();
    }

    public static boolean getSettingVoiceEnable(Context aContext) {
        return Settings.getVoice(aContext);
    }

    /**
     * Updates both the static flag and the stored setting, while getSettingVoiceEnable reads only
     * the stored setting.
     */
    public static void setVoiceEnable(Context aContext, boolean aEnable) {
        mIsVoiceServiceEnable = aEnable;
        Settings.setVoice(aContext, aEnable);
    }

    /**
     * Stores the enabled state of each input method when its checkbox changes.
     */
    private final class InputMethodListPrefOnPreferenceChangeListener implements
            Preference.OnPreferenceChangeListener {
        /**
         * newValue is the checkbox's proposed Boolean value, and returning true lets the
         * preference accept it; a preference that matches none of the five fields is still
         * accepted without changing HWSettings.
         */
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Boolean value = (Boolean) newValue;

            if (preference == mEnableHandWritePref) {
                HWSettings.mEnableHandWriteIM = value;
            } else if (preference == mEnableZhuyinPref) {
                HWSettings.mEnableZhuyinIM = value;
            } else if (preference == mEnablePinyinPref) {
                HWSettings.mEnablePinyinIM = value;
            } else if (preference == mEnableCangjiePref) {
                HWSettings.mEnableCangjieIM = value;
            } else if (preference == mEnableQKCangjiePref) {
                HWSettings.mEnableQKCangjieIM = value;
            }
            return true;
        }
    }

    private void log(final String msg) {
    }

    /**
     * Assigned in onCreate, with the handwriting field looked up again in onResume; the listener
     * compares preferences against these by reference.
     */
    private CheckBoxPreference mEnableHandWritePref = null;
    private CheckBoxPreference mEnableCangjiePref = null;
    private CheckBoxPreference mEnableQKCangjiePref = null;
    private CheckBoxPreference mEnablePinyinPref = null;
    private CheckBoxPreference mEnableZhuyinPref = null;
    private CheckBoxPreference mVoicePref = null;
}
