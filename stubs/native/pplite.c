/*
 * Stand-in for the native licence engine "pplite" behind com.zenvetia.lite.JNISDK_LITE
 * (loaded there with System.loadLibrary("pplite")); only the native methods the tree calls.
 *
 * This engine holds no keys: every verify, generate, encode and decode refuses with
 * JNISDK_LITE's own error codes. It reads no file, writes no file (so no licence file is ever
 * made) and leaves the caller's buffers untouched.
 */
#include <jni.h>

/* Error codes, as declared in JNISDK_LITE.java */
#define ERROR_ENCODE_STRING_EMPTY	(-200)
#define ERROR_VERIFY_FAILED		(-203)
#define ERROR_DECODE			(-306)
#define ERROR_INIT			(-312)

/* LiteChecker: unlock + create the payment licence file. Refused: no file is made. */
JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_GeneratePaymentFile(JNIEnv *env,
		jclass clazz, jbyteArray btPlainText, jbyteArray btCipherText, jbyteArray btKey,
		jbyteArray btFilePath)
{
	(void) env; (void) clazz; (void) btPlainText; (void) btCipherText; (void) btKey;
	(void) btFilePath;
	return ERROR_INIT;
}

/* LiteChecker: payment licence file check; 0 would mean licensed. */
JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_VerifyPaymentFile(JNIEnv *env,
		jclass clazz, jbyteArray btFilePath, jbyteArray btKey, jint iProductID)
{
	(void) env; (void) clazz; (void) btFilePath; (void) btKey; (void) iProductID;
	return ERROR_VERIFY_FAILED;
}

/* LiteChecker: activation-code licence file check; 1 or 3 would mean licensed. */
JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_VerifyPaymentFile2(JNIEnv *env,
		jclass clazz, jbyteArray btFilePath, jcharArray ServerPassword, jint iProductID)
{
	(void) env; (void) clazz; (void) btFilePath; (void) ServerPassword; (void) iProductID;
	return ERROR_VERIFY_FAILED;
}

/* PPLicenseChecker: encodes the request body; a result <= 0 means nothing was encoded. */
JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_UrlEasyEncodeEx_1Bin(JNIEnv *env,
		jclass clazz, jbyteArray btPlainText, jint iMode, jbyteArray btDeviceInfor, jint iLength)
{
	(void) env; (void) clazz; (void) btPlainText; (void) iMode; (void) btDeviceInfor;
	(void) iLength;
	return ERROR_ENCODE_STRING_EMPTY;
}

/* PPLicenseChecker: decodes the server's answer into the activation licence file. Refused. */
JNIEXPORT jint JNICALL Java_com_zenvetia_lite_JNISDK_1LITE_ServerEasyDecodeEx_1Bin(JNIEnv *env,
		jclass clazz, jbyteArray btServerPasswd, jbyteArray btPath, jint iMode,
		jcharArray btDeviceInfor, jint iLength)
{
	(void) env; (void) clazz; (void) btServerPasswd; (void) btPath; (void) iMode;
	(void) btDeviceInfor; (void) iLength;
	return ERROR_DECODE;
}
