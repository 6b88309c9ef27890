/*
 * Shows the same input method and voice switches as clickable rows in a custom layout. init loads
 * current values from the static HWSettings flags and from Settings, and each row's click listener
 * flips a local copy, writes it back at once and updates that row's checkbox. The voice flag is a
 * static field, while the input method copies belong to each instance. onResume hides the four
 * Chinese input method rows in a Japan environment, and onPause calls Settings.writeBack. The
 * action bar is replaced by a custom view whose back area finishes the activity.
 */
package com.zenvetia.ime.freewriter.preference;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;

public class NewInputMethodSettingActivity extends Activity {

    /**
     * Each input method has a row layout that receives clicks and a checkbox that only mirrors the
     * state.
     */
    private LinearLayout mHandwritingLL, mZhuyinLL, mPinyinLL, mCangjieLL, mQkcangjieLL, mVoiceLL;
    private CheckBox mHandwritingCB, mZhuyinCB, mPinyinCB, mCangjieCB, mQkcangjieCB, mVoiceCB;
    /**
     * Local copies of the HWSettings flags taken once in init and not read again in onResume; the
     * click handlers flip these and copy them into HWSettings.
     */
    private boolean mHandwriting = false, mZhuyin = false, mPinyin = false, mCangjie = false, mQKCangjie = false;
    /**
     * Static and separate from the field of the same name in InputMethodSettingActivity; it starts
     * true until init reads the stored voice setting.
     */
    public static boolean mIsVoiceServiceEnable = true;
    /**
     * Belongs to each instance, so every new instance reads the stored voice setting in init, and
     * no recognizer check is done here.
     */
    private boolean mFirstCheckVoice = true;
    private TextView mHandwritingTV;

    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_input_method_settings);

        // init must run first because it finds the views that initClick attaches listeners to.
        init();
        initClick();
        setActionbar();
    }

    private void init() {
        mHandwritingLL = (LinearLayout) findViewById(R.id.handwriting_linearlayout);
        mZhuyinLL = (LinearLayout) findViewById(R.id.zhuyin_linearlayout);
        mPinyinLL = (LinearLayout) findViewById(R.id.pinyin_linearlayout);
        mCangjieLL = (LinearLayout) findViewById(R.id.cangjie_linearlayout);
        mQkcangjieLL = (LinearLayout) findViewById(R.id.qkcangjie_linearlayout);
        mVoiceLL = (LinearLayout) findViewById(R.id.voice_linearlayout);
        mHandwritingCB = (CheckBox) findViewById(R.id.handwriting_checkbox);
        mZhuyinCB = (CheckBox) findViewById(R.id.zhuyin_checkbox);
        mPinyinCB = (CheckBox) findViewById(R.id.pinyin_checkbox);
        mCangjieCB = (CheckBox) findViewById(R.id.cangjie_checkbox);
        mQkcangjieCB = (CheckBox) findViewById(R.id.qkcangjie_checkbox);
        mVoiceCB = (CheckBox) findViewById(R.id.voice_checkbox);
        mHandwritingTV = (TextView) findViewById(R.id.handwriting_textView);

        mHandwriting = HWSettings.mEnableHandWriteIM;
        mZhuyin = HWSettings.mEnableZhuyinIM;
        mPinyin = HWSettings.mEnablePinyinIM;
        mCangjie = HWSettings.mEnableCangjieIM;
        mQKCangjie = HWSettings.mEnableQKCangjieIM;

        if (Utility.isJapanEnv(this)) {
            mHandwritingTV.setText(R.string.ime_settings_jpn_handwriting);
        } else {
            mHandwritingTV.setText(R.string.ime_settings_handwriting);
        }

        // Always true at this point, since init runs only from onCreate; setVoiceEnable then
        // writes the value it just read back through Settings.
        if (mFirstCheckVoice) {
            mIsVoiceServiceEnable = Settings.getVoice(this);
            setVoiceEnable(this, mIsVoiceServiceEnable);
            mFirstCheckVoice = false;
        }

        mHandwritingCB.setChecked(mHandwriting);
        mZhuyinCB.setChecked(mZhuyin);
        mPinyinCB.setChecked(mPinyin);
        mCangjieCB.setChecked(mCangjie);
        mQkcangjieCB.setChecked(mQKCangjie);
        mVoiceCB.setChecked(mIsVoiceServiceEnable);
    }

    private void initClick() {
        mHandwritingLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row repeats this pattern: flip the local copy, store it in HWSettings
                // immediately, then sync the checkbox; for example, mHandwriting false becomes
                // true and HWSettings.mEnableHandWriteIM becomes true on the first tap.
                mHandwriting = !mHandwriting;
                HWSettings.mEnableHandWriteIM = mHandwriting;
                mHandwritingCB.setChecked(mHandwriting);
            }
        });

        mZhuyinLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZhuyin = !mZhuyin;
                HWSettings.mEnableZhuyinIM = mZhuyin;
                mZhuyinCB.setChecked(mZhuyin);
            }
        });

        mPinyinLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPinyin = !mPinyin;
                HWSettings.mEnablePinyinIM = mPinyin;
                mPinyinCB.setChecked(mPinyin);
            }
        });

        mCangjieLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCangjie = !mCangjie;
                HWSettings.mEnableCangjieIM = mCangjie;
                mCangjieCB.setChecked(mCangjie);
            }
        });

        mQkcangjieLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQKCangjie = !mQKCangjie;
                HWSettings.mEnableQKCangjieIM = mQKCangjie;
                mQkcangjieCB.setChecked(mQKCangjie);
            }
        });

        mVoiceLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the input method rows, the voice row goes through Settings.setVoice on
                // every tap, and Settings.writeBack runs later in onPause.
                mIsVoiceServiceEnable = !mIsVoiceServiceEnable;
                Settings.setVoice(NewInputMethodSettingActivity.this, mIsVoiceServiceEnable);
                mVoiceCB.setChecked(mIsVoiceServiceEnable);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are hidden with GONE, so they also give up their space; their HWSettings flags are
        // left unchanged.
        if (Utility.isJapanEnv(this)) {
            mHandwritingTV.setText(getString(R.string.ime_settings_jpn_handwriting));
            mZhuyinLL.setVisibility(View.GONE);
            mPinyinLL.setVisibility(View.GONE);
            mCangjieLL.setVisibility(View.GONE);
            mQkcangjieLL.setVisibility(View.GONE);
        } else {
            mHandwritingTV.setText(getString(R.string.ime_settings_handwriting));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Settings.writeBack();
    }

    private void setActionbar(){
        mActionBar = getActionBar();
        // Inflated without a parent, so its size comes from the LayoutParams passed to
        // setCustomView below.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.input_method_setting_actionbar_layout, null);
        LinearLayout mActionbarPreviousLL = (LinearLayout) layout.findViewById(R.id.linearlayout_setting_previous);
        mActionbarPreviousLL.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getActionBar can return null, for example under a theme without an action bar, and then
        // the custom view with its back row is not shown.
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

            // A transparent icon plus a hidden title and home area leave only the custom view
            // visible.
            mActionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Reads only the stored setting, not the static flag.
     */
    public static boolean getSettingVoiceEnable(Context aContext) {
        return Settings.getVoice(aContext);
    }

    public static void setVoiceEnable(Context aContext, boolean aEnable) {
        mIsVoiceServiceEnable = aEnable;
        Settings.setVoice(aContext, aEnable);
    }
}
