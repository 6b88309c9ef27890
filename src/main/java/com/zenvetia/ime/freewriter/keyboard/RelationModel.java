/*
 * Wraps the native JNISDK_ASW phrase library. initASWSDK reconnects it with a language number and
 * paths to the app data folder and an AI record file, getAssociate asks it for phrases that follow
 * given text, and updateAssociate sends chosen text, paired with the last looked-up text, to a
 * background record update. Every native call is made while holding the shared objASWSDK lock, so
 * a reconnect, a lookup and an update never overlap. The context kept by getInstance must be set
 * before initASWSDK runs.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvetia.ime.asw.JNISDK_ASW;
import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.preference.HWSettings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RelationModel {
    private static final String TAG = "RelationModel";

    /**
     * These are negative markers for initASWSDK: -1 takes the language from the recognition
     * setting and -2 takes it from the locale's country. Any other value is passed to the connect
     * unchanged unless the Japan check overrides it.
     */
    private static final int LANG_FROM_SETTING = -1;
    private static final int LANG_FROM_COUNTRY = -2;
    private static final short MAX_PHRASE = 1024;

    /**
     * This is replaced on every getInstance call, so initASWSDK uses whichever context was passed
     * last.
     */
    private static Context mContext;
    private static RelationModel mInstance;
    private static final Object objASWSDK = new Object();

    /**
     * Holds a NUL-terminated copy of the input from the most recent getAssociate call;
     * updateAssociate passes it to the native update as the relation text.
     */
    private static char[] mRelationCode;

    // AI updating status
    private boolean mIsUpdatingAi = false;

    public static RelationModel getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RelationModel();
        }

        mContext = context;
        return mInstance;
    }

    public void initASWSDK(int SpecifyLang) {

        synchronized (objASWSDK) {
            // Any existing connection is dropped first, so calling this again reconnects with the
            // newly chosen language.
            JNISDK_ASW.PhraseDisconnect();

            String localestr = mContext.getResources().getConfiguration().locale.getCountry();

            String StrASWpath = mContext.getApplicationInfo().dataDir + "/";

            File obbPath=mContext.getObbDir();

            String StrAIpath=obbPath.getAbsolutePath() + "/asw_ai.bin";

            File aiFile = new File(StrAIpath);
            // A missing record file is created with 0x10000 (65536) bytes before connecting. Write
            // failures are only printed, and the connect still goes ahead.
            if (!aiFile.exists()) {
                PPLog.debugLog(TAG, "aiFile.exists = false");
                byte[] buffer = new byte[0x10000];
                for (byte temp : buffer) {
                    temp = (byte) 0;
                }
                try (FileOutputStream output = new FileOutputStream(aiFile)) {
                    output.write(buffer);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            PPLog.debugLog(TAG, "SpecifyLang = " + SpecifyLang);
            PPLog.debugLog(TAG, "localestr = " + localestr);

            // For example, a call with -2 outside the Japan environment and country "cn" matches
            // case-insensitively and yields 936, while "TW" or any other country yields 950.
            if (Utility.isJapanEnv(mContext)) {
                SpecifyLang = 932;
                PPLog.debugLog(TAG, "日文詞庫");
            } else {
                if (SpecifyLang == LANG_FROM_SETTING) {
                    switch (HWSettings.getRecognizeResult()) {
                        case Const.RESULT.TRADITIONAL:
                            SpecifyLang = 950;
                            break;
                        case Const.RESULT.SIMPLIFIED:
                            SpecifyLang = 936;
                            break;
                        case Const.RESULT.ALL:
                            SpecifyLang = 950;
                            break;
                        default:
                            SpecifyLang = 1024;
                            break;
                    }
                } else if (SpecifyLang == LANG_FROM_COUNTRY) {
                    if (localestr.compareToIgnoreCase("TW") == 0)
                        SpecifyLang = 950;
                    else if (localestr.compareToIgnoreCase("CN") == 0)
                        SpecifyLang = 936;
                    else
                        SpecifyLang = 950;
                }
            }

            // The paths go to the native side as bytes in the platform default charset; the
            // connect result is only logged.
            byte[] StrASWpathTemp = StrASWpath.getBytes();
            byte[] StrAIpathTemp = StrAIpath.getBytes();

            PPLog.debugLog(TAG, "initASWSDK StrASWpath= " + StrASWpath);
            PPLog.debugLog(TAG, "initASWSDK StrAIpath= " + StrAIpath);

            int iASWRlt = JNISDK_ASW.PhraseConnect(SpecifyLang, StrASWpathTemp, StrAIpathTemp);

            PPLog.debugLog(TAG, "initASWSDK ASWArea= " + SpecifyLang);
            PPLog.debugLog(TAG, "initASWSDK iASWRlt= " + iASWRlt);
        }
    }

    /**
     * Returns null when the native call reports no words. For example, an empty string gives a
     * one-slot array holding 0, which fails the range check, so the lookup is skipped and null is
     * returned.
     */
    public String[] getAssociate(String oStrBuffer) {

        PPLog.releaseLog(TAG, "getAssociate");

        char[] code = new char[MAX_PHRASE];
        // The array is one slot longer than the text so that the last char stays 0 as a
        // terminator.
        char[] codeSpace = new char[oStrBuffer.length() + 1];

        for (int i = 0; i < oStrBuffer.length(); i++) {
            codeSpace[i] = oStrBuffer.charAt(i);
        }

        int UsingWordsCount = 0;

        synchronized (objASWSDK) {
            // Only the first character is tested, and the lookup runs only when it lies in
            // 0x2E00..0xE000 inclusive.
            if(codeSpace[0] >= 0x2E00 && codeSpace[0] <= 0xE000 ) {
                UsingWordsCount = JNISDK_ASW.PhraseAssociateCharsV2(codeSpace, code);
            }
        }

        mRelationCode = codeSpace;

        PPLog.debugLog(TAG, "****** UsingWordsCount = " + UsingWordsCount);

        if (UsingWordsCount > 0) {
            // The native output is cut at its first 0 char and split on single spaces into the
            // phrase list.
            String result = new String(code);
            result = result.substring(0, result.indexOf(0));
            return result.split(String.valueOf(' '));
        } else {
            return null;
        }
    }

    public void updateAssociate(String code) {
        char[] codeSpace = new char[code.length() + 1];

        for (char c : codeSpace) {
            c = (char) 0;
        }

        for (int i = 0; i < code.length(); i++) {
            codeSpace[i] = code.charAt(i);
        }

        // A request that arrives while an update task is running is dropped, not queued; the flag
        // is set in onPreExecute and cleared in onPostExecute.
        if (!mIsUpdatingAi) {
            AiUpdateTask aiUpdateTask=new AiUpdateTask(codeSpace, mRelationCode);
            aiUpdateTask.execute();
        }
    }

    private class AiUpdateTask extends AsyncTask<Void, Void, Void> {

        private char[] mCode;
        private char[] mRelationCode;

        public AiUpdateTask(char[] code, char[] relationCode) {
            mCode = code;
            mRelationCode = relationCode;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                synchronized (objASWSDK) {
                     JNISDK_ASW.UpdateAIRecord(mCode, mRelationCode);
                 }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsUpdatingAi = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mIsUpdatingAi = false;
        }
    }
}
