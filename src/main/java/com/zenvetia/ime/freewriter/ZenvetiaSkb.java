/*
 * A PenKeyboard whose keys, built from XML as SkbKey, play a key sound and vibrate on press
 * according to the user settings and the ringer mode. createKeyFromXml remembers the key with code
 * -1 so that setShiftKeyEnable can later swap its icon. The context, sound manager and vibrator
 * are static, so each construction replaces them for every instance. The static GetKeySoundEnable
 * needs a keyboard to have been constructed first.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Vibrator;

import com.zenvetia.ime.freewriter.preference.Settings;

import java.util.List;

public class ZenvetiaSkb extends PenKeyboard {

    public class SkbKey extends Key {
        public Drawable mIconDrawed = null;

        public SkbKey(Resources res, Row parent, int x, int y,
                XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        }

        @Override
        public boolean isInside(int x, int y) {
            // For a key with code -3, the touch is tested 10 pixels higher, so that key's hit area
            // sits 10 pixels lower than its bounds: a touch at y=110 counts as y=100.
            return super.isInside(x, codes[0] == -3 ? y - 10 : y);
        }

        @Override
        public void onPressed() {
            // The base press handling runs first, then the feedback.
            super.onPressed();

            PlaySoundAndVibrate();
        }

        @Override
        public void onReleased(boolean inside) {
            super.onReleased(inside);
        }
    }

    private static final String TAG = "ZenvetiaSkb";

    private Key mShiftKey;
    private static Context mContext;

    private static SoundManager mSoundManager;
    private static Vibrator mVibrator;

    public ZenvetiaSkb(Context aContext, int xmlLayoutResId) {
        super(aContext, xmlLayoutResId);
        mContext = aContext;

        mSoundManager = SoundManager.getInstance(mContext);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public ZenvetiaSkb(Context context, int layoutTemplateResId,
            CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
        mContext = context;

        mSoundManager = SoundManager.getInstance(mContext);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        Key key = new SkbKey(res, parent, x, y, parser);

        // Only the last key with code -1 in the layout is kept; setShiftKeyEnable needs the layout
        // to contain such a key.
        if (key.codes[0] == -1) // shift
            mShiftKey = key;

        return key;
    }

    /**
     * Sets the shift key's icon to the "on" or plain drawable and always sets the same popup
     * preview, bounded to its intrinsic size so it has a drawable area.
     */
    public void setShiftKeyEnable(boolean bValue) {
        Drawable draw = null;
        if (bValue) {
            draw = mContext.getResources().getDrawable(
                    R.drawable.hw_num_shift_on);
        } else {
            draw = mContext.getResources().getDrawable(R.drawable.hw_num_shift);
        }
        mShiftKey.icon = draw;
        mShiftKey.iconPreview = mContext.getResources().getDrawable(
                R.drawable.hw_num_shift_popup);
        if (null != mShiftKey.iconPreview)
            mShiftKey.iconPreview.setBounds(0, 0,
                    mShiftKey.iconPreview.getIntrinsicWidth(),
                    mShiftKey.iconPreview.getIntrinsicHeight());
    }

    /**
     * Returns the first key whose primary code equals code, or null when there are no keys or none
     * match.
     */
    public Key searchKey(int code) {
        List<Key> keys = getKeys();

        if (null == keys) {
            return null;
        } else {
            for (int i = 0; i < keys.size(); i++) {
                if (keys.get(i).codes[0] == code) {
                    return keys.get(i);
                }
            }
        }

        return null;
    }

    /**
     * True only when the ringer mode is neither silent nor vibrate.
     */
    public static boolean GetKeySoundEnable() {
        AudioManager am = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        boolean bKeySoundEnable = ((am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) && (am
                .getRingerMode() != AudioManager.RINGER_MODE_VIBRATE));

        return bKeySoundEnable;
    }

    private void PlaySoundAndVibrate() {
        if (Settings.getKeySound(mContext) == true && GetKeySoundEnable()) {
            mSoundManager.playKeyDown();
        }
        // The vibrate setting is a millisecond count stored as text, and "0" turns vibration off;
        // for example, "30" vibrates for 30 ms.
        if (!Settings.getVibrate(mContext).equals("0")) {
            int vibrtateTime=Integer.valueOf(Settings.getVibrate(mContext));
            mVibrator.vibrate(vibrtateTime);
        }
    }
}
