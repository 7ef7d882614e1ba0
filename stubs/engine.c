/* Stand-in for the game's native engine: logs the purchase callback through android.util.Log. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_alradex_telltale_TelltaleActivity_nativeOnPurchaseComplete(JNIEnv *env, jclass cls,
		jstring sku, jboolean success, jstring message)
{
	const char *skuChars = sku ? (*env)->GetStringUTFChars(env, sku, NULL) : "null";
	const char *messageChars = message ? (*env)->GetStringUTFChars(env, message, NULL) : "null";
	char line[1024];
	snprintf(line, sizeof line, "nativeOnPurchaseComplete: sku (%s) success (%s) message (%s)", skuChars,
			success ? "true" : "false", messageChars);
	if( sku )
		(*env)->ReleaseStringUTFChars(env, sku, skuChars);
	if( message )
		(*env)->ReleaseStringUTFChars(env, message, messageChars);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "SDL"), (*env)->NewStringUTF(env, line));
}
