/*
 * Holds app-wide constants for the input method and its licensing code: layout height ratios,
 * custom key codes, recognition and input-type codes, edition ids and package names, size and time
 * limits, permission and activity request codes, and license mode values. Most members are
 * compile-time constants. The edition ids, package strings, MAX_FILE_SIZE, mStatusBarHeight,
 * isLiteVersion and ROOT_DIR are not final and can be reassigned at run time. InitRootDir is the
 * only method, and it fills ROOT_DIR.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;

import java.io.File;

public class Const {
    public static final String GIF_SEARCH_URL = "https://api.tenor.com/v1/search";
    public static final String GIF_API_KEY = "YOUR_TENOR_API_KEY";
    public static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * Ratios are plain fractions, e.g. 0.35 for the small area against 0.5 for the normal one; the
     * ENGHW values come in portrait and landscape pairs.
     */
    public static final double HW_AREA_HEIGHT_RATIO = 0.5;
    public static final double HW_AREA_HEIGHT_RATIO_SMALL = 0.35;
    public static final double ENGHW_PORT_AREA_HEIGHT_RATIO = 0.30;
    public static final double ENGHW_LAND_AREA_HEIGHT_RATIO = 0.375;
    public static final double CANDIDATE_NORMAL_HEIGHT_RATIO = 0.068;
    public static final double CANDIDATE_EXPAND_HEIGHT_RATIO = 0.30;
    public static final double ENGHW_PORT_CANDIDATE_HEIGHT_RATIO = 0.068;
    public static final double ENGHW_LAND_CANDIDATE_HEIGHT_RATIO = 0.125;
    /**
     * These two message codes, 10000 and 19999, sit well clear of the negative key codes below.
     */
    public static final int UPDATE_CJKKEYBOARD = 10000;
    public static final int TOAST_MSG = 19999;
    /**
     * Every custom key code here is negative and distinct (-100 down to -960), while KEYCODE_ENTER
     * is 0xA, i.e. 10.
     */
    public final static int KEYCODE_SWITCH_SKB = -100;
    public final static int KEYCODE_MODE_SWITCH_CHINESE = -106;
    public final static int KEYCODE_SWITCH_WORD_WIDTH = -107;
    public final static int KEYCODE_MODE_MAIN_SKB = -108;
    public final static int KEYCODE_MODE_WORD_WIDTH = -109;
    public final static int KEYCODE_OPTIONS = -110;
    public final static int KEYCODE_GIF = -122;
    public final static int KEYCODE_KAOMOJI = -123;

    public static final int KEYCODE_EMOJI = -120;
    public static final String TOEMOJIKEYBOARD = "☺";
    public final static int KEYCODE_MODE_SWITCH_IME = -960;
    public static final int KEYCODE_ENTER = 0xA;
    /**
     * Declared as short, so any arithmetic on them is done as int and needs a cast back to be
     * stored as short.
     */
    public final static short MAX_CANDIDATE_NUM = 15;
    public final static short MAX_MULTI_RECOG_RESULT = 8;

    /**
     * Recognition types are shorts numbered 0 to 3.
     */
    public static final class RECOG {
        public static final short TYPE_UNKNOW = 0x0000;
        public static final short TYPE_ALL = 0x0001;
        public static final short TYPE_ABC = 0x0002;
        public static final short TYPE_123 = 0x0003;
    }

    /**
     * Chinese input types use 0 to 3 and the English types continue with 4 and 5, so a single int
     * can tell all six apart.
     */
    public final static int CHINESE_TYPE_HW = 0x0;
    public final static int CHINESE_TYPE_ZY = 0x1;
    public final static int CHINESE_TYPE_PIN = 0x2;
    public final static int CHINESE_TYPE_CAN = 0x3;

    public final static int ENGLISH_TYPE_ENGKB = 0x4;
    public final static int ENGLISH_TYPE_ENGCON = 0x5;

    public static final class RESULT
    {
        public static final int TRADITIONAL = 0;
        public static final int SIMPLIFIED = 1;
        public static final int ALL = 2;
    }

    /**
     * Edition ids run 1 to 3; FREEWRITER_LITE_PLAY has no initializer and holds the int default 0
     * until something assigns it.
     */
    public static int FREEWRITER_LITE_CN = 1;
    public static String FREEWRITER_LITE_CN_PACKAGE = "com.zenvetia.ime.freewriter.cn";
    public static int FREEWRITER_OFFICIAL = 2;
    public static String FREEWRITER_OFFICIAL_PACKAGE = "com.zenvetia.ime.freewriter";
    public static int FREEWRITER_WORLDPENSCAN = 3;
    public static String FREEWRITER_WORLDPENSCAN_PACKAGE = "com.zenvetia.worldpenscan";
    public static int FREEWRITER_LITE_PLAY;
    public static String FREEWRITER_LITE_PLAY_PACKAGE = "com.zenvetia.ime.freewriter.play";
    public static final int LITE_VERSION_LIMITATION = 300;
    /**
     * VALUE_1M is 1,048,576, so MAX_FILE_SIZE starts at 10,485,760; it is not final and can be
     * changed.
     */
    public static final long VALUE_1M = 1024 * 1024;
    public static long MAX_FILE_SIZE = VALUE_1M * 10;
    /**
     * 10 * 60 * 1000 = 600,000 milliseconds, i.e. ten minutes.
     */
    public static final long MAX_TEST_PERIOD = 10 * 60 * 1000;

    public static int mStatusBarHeight = 0;

    /**
     * LVLChecker.checkLVL lowercases each account type and tests whether it contains this string.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Request codes 100 to 105 are consecutive and distinct within this group.
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 100;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 101;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_REMOVE_CRASH_LOG = 102;
    public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 103;
    public static final int ACTIVITY_REQUEST_ACCOUNT_PICKER = 104;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 105;

    // Constant value for the device authorization recheck interval.
    public static final long MAX_RECHECK_DAYS_1= 1000 * 60 * 60 * 24; // 1 day.
    /**
     * MAX_RECHECK_DAYS_1 is 86,400,000; because it is a long, the 30-day product 2,592,000,000 is
     * computed in long and does not overflow an int.
     */
    public static final long MAX_RECHECK_DAYS_30= MAX_RECHECK_DAYS_1 * 30;

    public static final String PERMISSION_RATIONAL = "Rational";
    public static final String PERMISSION_SILENCE = "Silence";

    public static final String BORIS_DEBUG_TAG = "20170921BorisLogA";
    public static final boolean NEED_SAVE_DEBUG_INK = false;

    public static boolean isLiteVersion = true;

    /**
     * Holds no directory until InitRootDir runs; once set it ends with File.separator.
     */
    public static String ROOT_DIR = "";

    // (arbitrary) request code for the purchase flow
    public static final int REQ_PURCHASE_FULL_LICENSE = 101;

    public static final class LICENSE_MODE {
        public final static int NONE = 0;
        public final static int CODE = 1;
        public final static int CHINA = 2;
        public final static int CHUNGHWA = 3;
        public final static int PLAY = 4;
        public final static int AMAZON = 5;
    }

    public static final class Activate {
        public final static int BIND_NONE = 0;
        public final static int BIND_GMAIL = 1;
        public final static int BIND_DEVICE = 2;
    }

    public static final class LicenseCheckMechanism {
        public final static int USE_NONE = 0;
        public final static int USE_LVL = 1;
        public final static int USE_ACTIVATE_CODE = 2;
    }

    public static final class IAP {
        // SKU for the full license
        public static final String LICENSE_FULL = "freewriter_license";

        /**
         * Holds one entry, the full-license SKU.
         */
        public static final String[] ITEM = {
                LICENSE_FULL
        };
    }

    /**
     * Appends File.separator to the app's data directory, e.g. /data/data/x becomes /data/data/x/,
     * so callers can append file names directly; it must run before ROOT_DIR is read.
     */
    public static void InitRootDir(Context pContext) {
        ROOT_DIR = pContext.getApplicationInfo().dataDir + File.separator;
    }
}
