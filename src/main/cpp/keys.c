/* The native library "keys": SplashActivity.gethosturl returns the API base URL that the build
 * gives as HOST_URL. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_fenremex_king_policy_Activity_SplashActivity_gethosturl(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, HOST_URL);
}
