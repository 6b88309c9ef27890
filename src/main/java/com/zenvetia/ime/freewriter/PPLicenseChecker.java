/*
 * Registers or queries a license with a remote server over an HTTP POST and reduces the outcome to
 * one integer code. getUrlData builds the newline-separated key:value request text, and
 * getWifiMacAddress/getMACAddress can supply a colon-free hardware id for it. doServerChecker
 * encodes that text through JNISDK_LITE and posts the encoded bytes. It then reads either an "ng"
 * error reply or a hex reply, which it turns into bytes and decodes through JNISDK_LITE with the
 * caller's key and path. The class itself produces the constants in the -5000 range when a step
 * fails locally.
 */
package com.zenvetia.ime.freewriter;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenvetia.lite.JNISDK_LITE;
import com.zenvetia.ppbasicsupport.PPLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;

public class PPLicenseChecker {
    public static final String PARAM_CMD_QUERY = "query";
    public static final String PARAM_CMD_REGISTER = "register";

    public static final int RET_UNKNOW_ERR = -1;
    public static final int RET_PARAM_ERR = -2;
    public static final int RET_SNID_ERR = -3;
    public static final int RET_QUOTA_ERR = -4;
    
    public static final int RET_CODE_REGISTER_SVR_ERR = -24;
    public static final int RET_REGISTER_SN_ERR = -21;
    public static final int RET_REGISTER_PLATFORM_ERR = -30;
    public static final int RET_NOFOUND = -11;

    public static final int RET_DEVID_NOFOUND = -25;

    public static final int RET_REGISTER_OK = 1;
    public static final int RET_QUERY_ACTIVED = 3;

    // --- PPLicenseChecker 傳出 ---
    public static final int RET_LICENSE_CHECKER_UNKNOW_ERROR = -5000;
    /**
     * Returned by doServerChecker when aURL or aSendData is null; it is checked before the lengths
     * so that length() is never called on null.
     */
    public static final int RET_LICENSE_CHECKER_DATA_NULL_ERROR = -5001;
    /**
     * Returned when either aURL or aSendData is an empty string.
     */
    public static final int RET_LICENSE_CHECKER_DATA_LENGTH_ERROR = -5002;
    /**
     * Set when the connection throws SocketTimeoutException, for example when the 5000 ms connect
     * timeout runs out.
     */
    public static final int RET_LICENSE_CHECKER_TIMEOUT_ERROR = -5003;
    public static final int RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR = -5004;
    /**
     * Returned by doServerChecker when the native encode yields a length of zero or less, so
     * nothing is posted.
     */
    public static final int RET_LICENSE_CHECKER_URL_NULL_ERROR = -5005;

    private static final String TAG = "PPLicenseChecker";

    /**
     * Distinct bits, so values can be OR-ed together; getUrlData writes the int in decimal, e.g.
     * PARAM_DTYPE_ANDROID gives "dtype:2".
     */
    public static final int PARAM_DTYPE_IPHONE = 0x01;
    public static final int PARAM_DTYPE_ANDROID = 0x02;
    public static final int PARAM_DTYPE_WP7 = 0x04;
    public static final int PARAM_DTYPE_WP8 = 0x08;

    /**
     * Passed to both the native encode and the native decode in doServerChecker, so both calls use
     * the same product id.
     */
    public static final short ENCODE_DECODE_PRODUCT_ID = 10;

    /**
     * doServerChecker does not read this field; it connects to whatever aURL the caller passes.
     */
    public static final String URL = "https://license.example/Register/PPRManage.dll?v=100&dt=YOUR_DT_TOKEN";

    /**
     * Key names for the request lines that getUrlData builds.
     */
    private static final String PARAM_CMD = "cmd";
    private static final String PARAM_SNID = "snid";
    private static final String PARAM_HWID = "hwid";
    private static final String PARAM_DTYPE = "dtype";
    private static final String PARAM_EMAIL = "email";

    private static final String PARAM_RET_CODE = "code";
    private static final String PARAM_RET_HWID = "hwid";

    private Context mContext;

    public PPLicenseChecker(Context aContext) {
        mContext = aContext;
    }

    /**
     * Tries WifiManager first, then the wlan0 interface, then eth0, and returns the address
     * without colons, e.g. "aa:bb:cc:dd:ee:ff" from WifiManager becomes "AABBCCDDEEFF". It returns
     * "" when no source gives an address.
     */
    public static String getWifiMacAddress(Context context) {
        String hardwareAddress = "";
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager the value stays "", which is neither null nor the placeholder, so
        // it passes through the else branch unchanged and "" is returned.
        if ( wifiManager != null )
            hardwareAddress = wifiManager.getConnectionInfo().getMacAddress();

        // 取不到有效的 MAC 時, 改從網路介面讀取
        if ( hardwareAddress == null || "02:00:00:00:00:00".equalsIgnoreCase(hardwareAddress) ){
            // A null or all-"02:00:00:00:00:00" answer is not used as a hardware id, so the
            // address is read from the network interface, with eth0 as the second choice when
            // wlan0 gives nothing.
            hardwareAddress = getMACAddress("wlan0");
            PPLog.debugLog("Dev20180410","get wlan0");
            if (hardwareAddress.isEmpty()) {
                PPLog.debugLog("Dev20180410","get eth0");
                hardwareAddress = getMACAddress("eth0");
            }
        }else {
            // Only this branch upper-cases the result; getMACAddress already formats its digits in
            // upper case.
            if ( wifiManager != null )
                hardwareAddress = wifiManager.getConnectionInfo().getMacAddress().toUpperCase();
        }
        PPLog.debugLog("Dev20180410","getWifiMacAddress = "+ hardwareAddress);
        hardwareAddress=hardwareAddress.replace(":", "");
        return hardwareAddress;
    }
    /**
     * Scans the network interfaces for the one named interfaceName, ignoring case. A null name
     * takes the first interface listed. It returns "" when no interface matches, when the match
     * has no hardware address, or when any exception is thrown.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            java.util.List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx=0; idx<mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                // The colon separators are stripped, so bytes {0x0A, 0x1B} give "0A1B".
                return buf.toString().replace(":","");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Builds one "name:value" line per field, in a fixed order, each ending in "\n". For example,
     * ("query", "S1", "AABB", 2, "e") gives "cmd:query\nsnid:S1\nhwid:AABB\ndtype:2\nemail:e\n". A
     * null argument appears as the text "null" through string concatenation.
     */
    public static String getUrlData(String aCmd, String aSnId, String aHwId,
            int aDtype, String aEmail) {
        String aSendData = PARAM_CMD + ":" + aCmd + "\n";
        aSendData += (PARAM_SNID + ":" + aSnId) + "\n";
        aSendData += (PARAM_HWID + ":" + aHwId) + "\n";
        aSendData += (PARAM_DTYPE + ":" + aDtype) + "\n";
        aSendData += (PARAM_EMAIL + ":" + aEmail) + "\n";

        return aSendData;
    }

    /**
     * Posts the encoded aSendData to aURL and returns either the server's "ng" error number or the
     * native decode result. A local failure returns one of the -5000 codes. aKey and aPath are
     * only used to decode a hex reply. A null aKey at that point throws inside the try block, and
     * the generic catch turns that into RET_LICENSE_CHECKER_UNKNOW_ERROR.
     */
    public int doServerChecker(String aURL, String aSendData, String aKey, String aPath) {
        PPLog.debugLog(TAG, TAG + "/doServerChecker : aURL = " + aURL);
        PPLog.debugLog(TAG, TAG + "/doServerChecker : aSendData = "
                + aSendData);

        // The key's value is never logged; only whether it is null.
        PPLog.debugLog(TAG, TAG + "/doServerChecker : aKey = "
                + (null == aKey ? "null" : "***"));

        PPLog.debugLog(TAG, TAG + "/doServerChecker : aPath = "
                + aPath);

        // 防呆防止閃退
        if (null == aURL || null == aSendData) {
            PPLog.debugLog(TAG, TAG + " : final, duSuccess = " + RET_LICENSE_CHECKER_DATA_NULL_ERROR);
            return RET_LICENSE_CHECKER_DATA_NULL_ERROR;
        }

        int urlLength = aURL.length();
        int postDataLength = aSendData.length();
        if ((urlLength <= 0) || (postDataLength <= 0)) {
            PPLog.debugLog(TAG, TAG + " : final, duSuccess = " + RET_LICENSE_CHECKER_DATA_LENGTH_ERROR);
            return RET_LICENSE_CHECKER_DATA_LENGTH_ERROR;
        }
        // ---

        String getReceiveData = "";

        // Every branch below overwrites this, so it is only returned unchanged if openConnection
        // yields null.
        int doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
        try {
            URL url = new URL(aURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if (null != conn) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(5000); // msc

                // 要確保資料陣列的大小是否足夠
                int nDataSize = (aSendData.length() * 2) + 10;
                byte[] dataLogArrayBuf = new byte[nDataSize];
                PPLog.releaseLog("Dev20181022", "要確保資料陣列的大小是否足夠? 預期大小 = "+nDataSize+", nDataSize = "+aSendData.length());
                doSuccess = JNISDK_LITE.UrlEasyEncodeEx_Bin(aSendData.getBytes(),
                        aSendData.getBytes().length, dataLogArrayBuf, ENCODE_DECODE_PRODUCT_ID);
                PPLog.releaseLog("Dev20181022", "要確保資料陣列的大小是否足夠? 預期大小 = "+nDataSize+", nDataSize = "+aSendData.length());

                // A second encode into a separate buffer; this buffer and its result only go to
                // the files and logs below, and the request uses the first buffer.
                byte[] dataLogArrayBuf_zeroed = new byte[nDataSize];
                for(int i = 0; i < nDataSize; i++){
                    dataLogArrayBuf_zeroed[i]=0;
                }
                int doSuccess_zeroed = JNISDK_LITE.UrlEasyEncodeEx_Bin(aSendData.getBytes(),
                        aSendData.getBytes().length, dataLogArrayBuf_zeroed, ENCODE_DECODE_PRODUCT_ID);
                try {
                    // Both encode buffers are written in full under Const.ROOT_DIR; a failure here
                    // is only logged and does not change the result.
                    File dataLogFile = new File(Const.ROOT_DIR + "notzeroed" + ".bin");
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                            new FileOutputStream(dataLogFile));
                    bufferedOutputStream.write(dataLogArrayBuf, 0, dataLogArrayBuf.length);
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();

                    File dataLogFile_init = new File(Const.ROOT_DIR + "zeroed" + ".bin");
                    BufferedOutputStream bufferedOutputStream_init = new BufferedOutputStream(
                            new FileOutputStream(dataLogFile_init));
                    bufferedOutputStream_init.write(dataLogArrayBuf_zeroed, 0, dataLogArrayBuf_zeroed.length);
                    bufferedOutputStream_init.flush();
                    bufferedOutputStream_init.close();

                } catch (Exception e) {
                    PPLog.releaseLog("Dev20181022", e.getMessage(), e);
                }


                PPLog.releaseLog(TAG, TAG + " : aSendData = " + aSendData);
                PPLog.releaseLog(TAG, TAG
                        + " : query encode result, retCode = " + doSuccess);

                PPLog.releaseLog(TAG, TAG
                        + " : query encode result, retCode_zeroed = " + doSuccess_zeroed);

                // A positive encode result is the encoded length, and it is used as the
                // Content-Length.
                if (doSuccess > 0) {
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length",
                            String.valueOf(doSuccess));

                    // 將陣列資料換成真正的大小, 不足的資料會被清除掉
                    // 避免傳出多餘的資料
                    byte[] postData = new byte[doSuccess];
                    // Copying exactly doSuccess bytes keeps the unused tail of the buffer out of
                    // the request body.
                    System.arraycopy(dataLogArrayBuf, 0, postData, 0, doSuccess);

                    try {
                        File dataLogFile = new File(Const.ROOT_DIR + "senddata" + ".bin");
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                                new FileOutputStream(dataLogFile));
                        bufferedOutputStream.write(postData, 0, postData.length);
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    } catch (Exception e) {
                        PPLog.releaseLog("Dev20181022", e.getMessage(), e);
                    }
                    DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
                    ds.write(postData);

                    // read
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(conn.getInputStream(), "UTF8"));
                    String strLine = "";
                    while ((strLine = in.readLine()) != null) {
                        getReceiveData += strLine;
                    }

                    PPLog.debugLog(TAG, TAG
                            + " : getReceiveData = " + getReceiveData);

                    // 接收的資料以 "ng" 開頭時, 其後為錯誤碼
                    boolean isOnlyNumber = (getReceiveData.charAt(0) == 'n') && (getReceiveData.charAt(1) == 'g');
                    if (isOnlyNumber) {
                        int nLength = getReceiveData.length();
                        String errStr = "";
                        // Digits start at index 3, so the character after "ng" is skipped. For
                        // example, "ng:-21" gives "-21", which becomes -21. Text that is not a
                        // number gives RET_LICENSE_CHECKER_UNKNOW_ERROR.
                        for (int i = 3; i < nLength; i++) {
                            errStr += getReceiveData.charAt(i);
                        }
                        try {
                            doSuccess = Integer.valueOf(errStr);
                        } catch (NumberFormatException e) {
                            PPLog.debugLog(TAG, " length = " + nLength, e);
                            doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
                        }

                        PPLog.releaseLog("Dev20181022", "Server 檢查授權記錄失敗, doSuccess = " + doSuccess);
                        PPLog.releaseLog("Dev20181022", "Server 檢查授權記錄失敗, 資料長度 = " + postData.length);
                        for(int i = 0; i < postData.length; i++){
                            // toHexString sign-extends a byte, so (byte)0x9A is logged as
                            // "ffffff9a".
                            PPLog.releaseLog("Dev20181022", "i = "+i+", data = 0x" + Integer.toHexString(postData[i]));
                        }
                    } else {
                        boolean doDataVaild = false;
                        if (null != getReceiveData) {
                            int recDataSize = getReceiveData.getBytes().length;
                            // 資料必須是數字
                            boolean numberVaild = true;
                            // The reply must contain only hex digits, in either case, and have an
                            // even length. Otherwise the result is
                            // RET_LICENSE_CHECKER_UNKNOW_ERROR.
                            for (int i = 0; i < recDataSize; i++) {
                                byte number = getReceiveData.getBytes()[i];
                                boolean isNumber = ((number >= 'a') && (number <= 'f'))
                                        || ((number >= 'A') && (number <= 'F'))
                                        || ((number >= '0') && (number <= '9'));
                                if (!isNumber) {
                                    numberVaild = false;
                                    break;
                                }
                            }

                            // 長度必須是偶數
                            boolean lengthVaild = ((recDataSize % 2) == 0);
                            doDataVaild = lengthVaild && numberVaild;

                            if (lengthVaild) {
                                PPLog.debugLog(TAG, TAG
                                        + " : after getReceiveData, doDataVaild = "
                                        + doDataVaild);
                            }

                            if (doDataVaild) {
                                int size = recDataSize * 2;
                                byte[] dataArrayBuf = new byte[size + 10];
                                int index = 0;
                                // Each pair of hex characters becomes one byte, high nibble first.
                                // For example, "1aFF" gives {0x1A, 0xFF}, with index ending at 2.
                                // Only those index bytes are passed to the decode, not the whole
                                // buffer.
                                for (int i = 0; i < recDataSize; i = i + 2) {
                                    dataArrayBuf[index] = (byte) (Hex2Value(getReceiveData.getBytes()[i]) << 4);
                                    dataArrayBuf[index] = (byte) (dataArrayBuf[index] | (Hex2Value(getReceiveData.getBytes()[i + 1])));
                                    index++;
                                }

                                // The native decode receives the path bytes, the decoded reply,
                                // its length, the key characters and the product id, and its
                                // return value becomes the method's result.
                                doSuccess = JNISDK_LITE.ServerEasyDecodeEx_Bin(aPath.getBytes(),
                                        dataArrayBuf, index, aKey.toCharArray(), ENCODE_DECODE_PRODUCT_ID);

                                PPLog.debugLog(TAG, TAG
                                        + " : after doDataVaild, decode result = "
                                        + doSuccess);
                            } else {
                                doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
                            }
                        } else {
                            doSuccess = RET_LICENSE_CHECKER_RECEIVE_DATA_NULL_ERROR;
                        }
                    }

                    in.close();
                } else {
                    // 編碼失敗
                    doSuccess = RET_LICENSE_CHECKER_URL_NULL_ERROR;
                }
            }
        } catch (SocketTimeoutException e) {
            doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
            e.printStackTrace();
            doSuccess = RET_LICENSE_CHECKER_TIMEOUT_ERROR;
        } catch (IOException e) {
            doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
            PPLog.releaseLog(TAG, TAG + " IOException, " + e.getMessage(), e);
        } catch (Exception e) {
            doSuccess = RET_LICENSE_CHECKER_UNKNOW_ERROR;
            PPLog.releaseLog(TAG, TAG
                    + " 其他之前沒有攔截到的 Exception, " + e.getMessage(), e);
        }
        PPLog.debugLog(TAG, TAG + " : final, duSuccess = " + doSuccess);
        return doSuccess;
    }

    /**
     * Maps '0'-'9' to 0-9 and letters to 10 plus their offset from 'a' or 'A', so 'c' and 'C' both
     * give 12. Any other byte is returned unchanged. doServerChecker only calls it after
     * confirming that every character is a hex digit.
     */
    private byte Hex2Value(byte aHex) {
        byte result = aHex;
        if ((aHex >= '0') && (aHex <= '9')) {
            result = (byte) (aHex - '0');
        } else if ((aHex >= 'a') && (aHex <= 'z')) {
            result = (byte) ((aHex - 'a') + 10);
        } else if ((aHex >= 'A') && (aHex <= 'Z')) {
            result = (byte) ((aHex - 'A') + 10);
        }
        return (byte) result;
    }
}
