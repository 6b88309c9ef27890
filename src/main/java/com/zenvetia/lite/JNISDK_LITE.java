/*
 * Declares status codes, version identifiers, length caps and mode selectors as short constants,
 * next to static native entry points whose bodies live in a native library that is loaded when the
 * class is initialized. Callers pass file paths and other data as byte or char arrays, along with
 * product IDs, modes and explicit lengths, and get an int back from each native call. Nothing in
 * this class ties a constant to a particular native return value or argument, so the caller
 * decides how they are paired.
 */
package com.zenvetia.lite;

public class JNISDK_LITE{
	/**
	 * Zero means success, and every error code below is negative, grouped in bands of one hundred
	 * (-100s, -200s, -300s).
	 */
	public static final short ERROR_NONE							= (short) 0;
	public static final short ERROR_TIMES_STRING					= (short) -100;
	public static final short ERROR_DATE_STRING						= (short) -101;
	public static final short ERROR_MODEL_STRING					= (short) -102;
	public static final short ERROR_MANUFACTURE_STRING				= (short) -103;
	public static final short ERROR_IMEI_STRING						= (short) -104;
	public static final short ERROR_NAME_STRING						= (short) -105;	
	public static final short ERROR_ENCODE_STRING_EMPTY				= (short) -200;
	public static final short ERROR_TIMES_CHECKSUM					= (short) -201;
	public static final short ERROR_TIMES_OPENFILE					= (short) -202;
	public static final short ERROR_VERIFY_FAILED					= (short) -203;
	
	public static final short ERROR_RECOG_TIMES_STRING				= (short) -300;
	public static final short ERROR_IMPORT_TIMES_STRING				= (short) -301;
	public static final short ERROR_OTHER_TIMES_STRING				= (short) -302;
	public static final short ERROR_ALLOC_MEMORY					= (short) -303;
	public static final short ERROR_OVER_RECOG_TIMES_STRING			= (short) -304;
	public static final short ERROR_OVER_IMPORT_TIMES_STRING		= (short) -305;
	public static final short ERROR_DECODE							= (short) -306;
	public static final short ERROR_INPUT_DATA						= (short) -307;
	public static final short ERROR_NOT_FOUND_FILE					= (short) -308;
	public static final short ERROR_ACCOUNT							= (short) -309;
	public static final short ERROR_PATH							= (short) -310;
	public static final short ERROR_PACKAGENAME						= (short) -311;
	public static final short ERROR_INIT							= (short) -312;
	public static final short ERROR_PRODUCTID						= (short) -313;
	public static final short ERROR_VERSION							= (short) -314;
	
		
	/**
	 * The identifiers are distinct; 1 through 10 run in order, and the last three jump to 1000,
	 * 100 and 200, so compare them for equality and not by range.
	 */
	public static final short WEUP_VERSION							= (short) 1;
	public static final short CHINESE_VERSION						= (short) 2;
	public static final short JAPANESE_VERSION						= (short) 3;
	public static final short KOREAN_VERSION						= (short) 4;
	public static final short HD_VERSION							= (short) 5;
	public static final short IME_TV_VERSION						= (short) 6;
	public static final short WDS_VERSION							= (short) 7;
	public static final short WDI_VERSION							= (short) 8;
	public static final short WDS_PLAY_VERSION						= (short) 9;
	public static final short IME_PLAY_VERSION						= (short) 10;
	public static final short SAMSUNG_VERSION						= (short) 1000;
	public static final short AMAZON_VERSION						= (short) 100;
	public static final short AMAZON_HD_VERSION						= (short) 200;
	
	
	/**
	 * Nothing in this class checks these two caps against the arrays passed to the native methods.
	 */
	public static final short MAX_REPRESENT_NUMBER_LENGTH			= (short) 10;
	public static final short MAX_PLAINTEXT_LENGTH					= (short) 8;
  	
	/**
	 * Both mode pairs use the values 1 and 2, so a mode value only means something within the set
	 * it came from.
	 */
	public static final short RECOG_MODE							= (short) 1;
	public static final short IMPORT_MODE							= (short) 2;
	
	public static final short BILLING_MODE							= (short) 1;
	public static final short ACTIVE_CODE_MODE						= (short) 2;	
	
	/**
	 * Each method is static and native. Its body is looked up in the loaded library on the first
	 * call, and a missing symbol throws UnsatisfiedLinkError at that call.
	 */
	public native static int GetCount(byte[] btFileName, int iProductID);
	public native static int ExportFieldEx(byte[] encFileName, byte[] decFileName, int iProductID,
												char[] cFiledName, char[] cKey);	
	public native static int ExportFieldEx2(byte[] encFileName,  char[] cFiledName,
			 									char[] cKey, char[] cContactum, int iProductID );	
	public native static int GeneratePaymentFile(byte[] btPlainText, byte[] btCipherText, byte[] btKey,
													byte[] btFilePath);	
	public native static int VerifyPaymentFile(byte[] btFilePath, byte[] btKey, int iProductID);	
	public native static int VerifyPaymentFile2(byte[] btFilePath, char[] ServerPassword, int iProductID);	
	public native static int QueryActiveMode(byte[] btServerPasswd);
	public native static int UrlEasyEncodeEx_Bin(byte[] btPlainText, int iMode, byte[] btDeviceInfor, int iLength);
	public native static int ServerEasyDecodeEx_Bin(byte[] btServerPasswd, byte[] btPath, int iMode, char[] btDeviceInfor,
														int iLength);
	public native static int EncodeID(char[] btArrayList, int invalidSlotCount, char[] btEncodeArrayList);
	public native static int Protection(byte[] btSourcePath, byte[] btOutputPath, int iWaterMarkType, 
											char[] cProductID, int iProductIDLength, 
											char[] cDevicePoint, int iCordLength, 
											char[] cMessage, int iMessageLength);

	
	  /**
	   * Runs once, when the class is initialized, and always before any of its static natives can
	   * run. A load failure throws UnsatisfiedLinkError, which passes through unchanged because it
	   * is an Error. Later uses of the class then fail with NoClassDefFoundError.
	   */
	  static
	    {
	        System.loadLibrary("pplite");
	    }
}
