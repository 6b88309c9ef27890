/*
 * Keeps process-wide static state for the IME: a first-check flag, a compose flag that
 * CheckEnableCompose returns, and the registered service.
 */
package com.zenvetia.ime.freewriter;

public class ImeShareProcess {
    private static final String TAG = "ImeShareProcess";
    public static boolean mIsFirstCheck = true;

    /**
     * A boxed Boolean, unboxed when CheckEnableCompose returns it.
     */
    private static Boolean mIsCompose = true;
    private static FreeWriterIme mService = null;

    public static void setService(FreeWriterIme service) {
        mService = service;
    }

    public static boolean CheckEnableCompose() {
        return mIsCompose;
    }
}
