/*
 * Stand-in for the native library tencent_loc that NativeLocator loads. What the real library
 * does is not known from the code (nothing calls its three entries), so each entry takes its
 * argument and answers -1: not done.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_tencent_tencentmap_lbssdk_service_NativeLocator_v(JNIEnv *env, jclass cls, jstring value) {
    return -1;
}

JNIEXPORT jint JNICALL Java_com_tencent_tencentmap_lbssdk_service_NativeLocator_o(JNIEnv *env, jclass cls, jbyteArray data) {
    return -1;
}

JNIEXPORT jint JNICALL Java_com_tencent_tencentmap_lbssdk_service_NativeLocator_g(JNIEnv *env, jclass cls) {
    return -1;
}
