/*
 * Stand-in for the native map engine "tencentmapsdk" (a renderer, not rebuilt here). It declares
 * every native method of com.tencent.map.lib.gl.JNI and answers with plain values: a non-zero
 * engine and line handle, success codes, nothing to draw or redraw, empty results. It draws no
 * map, holds no map data and never calls back into Java; the projection and camera the Java side
 * needs are worked out in Java.
 */
#include <jni.h>

#define JNI_FN(name) Java_com_tencent_map_lib_gl_JNI_##name

static jlong next_handle = 1;

JNIEXPORT void JNICALL JNI_FN(nativeStartProfile)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL JNI_FN(nativeEndProfile)(JNIEnv *env, jclass cls) {}

/* Puts 0 (success) in result[0] and hands out a new engine handle. */
JNIEXPORT jlong JNICALL JNI_FN(nativeInitEngine)(JNIEnv *env, jobject obj, jstring dataPath, jstring fontPath,
        jstring sourceDir, jfloat density, jint appVersion, jintArray result) {
    jint ok = 0;
    if (result != NULL && (*env)->GetArrayLength(env, result) > 0) {
        (*env)->SetIntArrayRegion(env, result, 0, 1, &ok);
    }
    return next_handle++;
}

JNIEXPORT void JNICALL JNI_FN(nativeDestroyEngine)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT void JNICALL JNI_FN(nativeResetRootPath)(JNIEnv *env, jobject obj, jlong engine, jstring root, jstring font) {}
JNIEXPORT void JNICALL JNI_FN(nativeSetGlVersion)(JNIEnv *env, jobject obj, jlong engine, jint major, jboolean npot) {}
JNIEXPORT void JNICALL JNI_FN(nativeSetTextureCacheSize)(JNIEnv *env, jobject obj, jlong engine, jlong images, jlong fonts) {}
JNIEXPORT void JNICALL JNI_FN(nativeResetTextureCache)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT void JNICALL JNI_FN(nativeResetTextureCacheButNoGLDelete)(JNIEnv *env, jobject obj, jlong engine) {}

/* The distance of the eye from the map plane: half the viewport's height. */
JNIEXPORT jfloat JNICALL JNI_FN(nativeSetViewport)(JNIEnv *env, jobject obj, jlong engine, jint x, jint y, jint width, jint height) {
    return height / 2.0f;
}

JNIEXPORT void JNICALL JNI_FN(nativeSetMapParam)(JNIEnv *env, jobject obj, jlong engine, jbyteArray param) {}
JNIEXPORT jboolean JNICALL JNI_FN(nativeDrawFrame)(JNIEnv *env, jobject obj, jlong engine) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL JNI_FN(nativeDrawAnnotation)(JNIEnv *env, jobject obj, jlong engine) { return JNI_FALSE; }
JNIEXPORT void JNICALL JNI_FN(nativeSetCallback)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT jboolean JNICALL JNI_FN(nativePrepareData)(JNIEnv *env, jobject obj, jlong engine) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL JNI_FN(nativeNeedRedraw)(JNIEnv *env, jobject obj, jlong engine) { return JNI_FALSE; }
JNIEXPORT jbyteArray JNICALL JNI_FN(nativeOnTap)(JNIEnv *env, jobject obj, jlong engine, jfloat x, jfloat y) { return NULL; }
JNIEXPORT jint JNICALL JNI_FN(nativeWriteMapDataBlock)(JNIEnv *env, jobject obj, jlong engine, jstring name, jbyteArray data) { return 0; }
JNIEXPORT jint JNICALL JNI_FN(nativeClearDownloadURLCache)(JNIEnv *env, jobject obj, jlong engine) { return 0; }
JNIEXPORT void JNICALL JNI_FN(nativeLockEngineTextures)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT void JNICALL JNI_FN(nativeUnlockEngineTextures)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT jboolean JNICALL JNI_FN(nativeIsMapDrawFinished)(JNIEnv *env, jobject obj, jlong engine) { return JNI_TRUE; }
JNIEXPORT void JNICALL JNI_FN(nativeClearCache)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT jboolean JNICALL JNI_FN(nativeHasStreetRoad)(JNIEnv *env, jobject obj, jlong engine, jstring owner) { return JNI_FALSE; }
JNIEXPORT void JNICALL JNI_FN(nativeShowStreetRoad)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT void JNICALL JNI_FN(nativeHideStreetRoad)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT void JNICALL JNI_FN(nativeShowTraffic)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT void JNICALL JNI_FN(nativeHideTraffic)(JNIEnv *env, jobject obj, jlong engine) {}
JNIEXPORT void JNICALL JNI_FN(nativeSetTrafficColor)(JNIEnv *env, jobject obj, jlong engine, jint red, jint green, jint blue) {}
JNIEXPORT jint JNICALL JNI_FN(nativeRefreshTrafficData)(JNIEnv *env, jobject obj, jlong engine, jbyteArray data, jint len,
        jboolean handy, jstring owner, jboolean increment) { return 0; }
JNIEXPORT jint JNICALL JNI_FN(nativeIsCityHasTraffic)(JNIEnv *env, jobject obj, jlong engine, jstring owner) { return 0; }
JNIEXPORT jboolean JNICALL JNI_FN(nativeGetTrafficCityInfo)(JNIEnv *env, jobject obj, jlong engine, jstring owner, jobject out) { return JNI_FALSE; }
JNIEXPORT jobjectArray JNICALL JNI_FN(nativeGetTrafficData)(JNIEnv *env, jobject obj, jlong engine, jlong time, jobject out) { return NULL; }
JNIEXPORT void JNICALL JNI_FN(nativeDrawPillarWith2DStyle)(JNIEnv *env, jobject obj, jlong engine, jboolean flat) {}
JNIEXPORT jint JNICALL JNI_FN(nativeAddPolygon)(JNIEnv *env, jobject obj, jlong engine, jobject polygon) { return 0; }
JNIEXPORT void JNICALL JNI_FN(nativeDeletePolygon)(JNIEnv *env, jobject obj, jlong engine, jint index) {}
JNIEXPORT jint JNICALL JNI_FN(nativeFromScreenLocation)(JNIEnv *env, jobject obj, jlong engine, jbyteArray param,
        jfloat x, jfloat y, jdoubleArray out) { return 0; }
JNIEXPORT jint JNICALL JNI_FN(nativeToScreenLocation)(JNIEnv *env, jobject obj, jlong engine, jbyteArray param,
        jdouble lat, jdouble lng, jfloatArray out) { return 0; }

/* No city names: an empty GBK string. */
JNIEXPORT jbyteArray JNICALL JNI_FN(getCityName)(JNIEnv *env, jobject obj, jlong engine, jfloat x, jfloat y) {
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jint JNICALL JNI_FN(nativeGetDataVersion)(JNIEnv *env, jobject obj, jlong engine) { return 0; }
JNIEXPORT void JNICALL JNI_FN(nativeUpdateMapResource)(JNIEnv *env, jobject obj, jlong engine, jstring resource) {}
JNIEXPORT void JNICALL JNI_FN(QMapGpsEncrypt)(JNIEnv *env, jclass cls, jdouble lat, jdouble lng, jdoubleArray latOut, jdoubleArray lngOut) {}

/* Hands out a new line handle. */
JNIEXPORT jlong JNICALL JNI_FN(nativeCreateLine)(JNIEnv *env, jobject obj, jlong engine, jintArray xs, jintArray ys, jint size,
        jobjectArray segments, jint count, jfloat width, jint order) {
    return next_handle++;
}

JNIEXPORT void JNICALL JNI_FN(nativeDrawLine)(JNIEnv *env, jclass cls, jlong line) {}
JNIEXPORT void JNICALL JNI_FN(nativeCreateArrow)(JNIEnv *env, jclass cls, jlong line, jint point, jint length) {}
JNIEXPORT void JNICALL JNI_FN(nativeDrawArrow)(JNIEnv *env, jclass cls, jlong line) {}
JNIEXPORT void JNICALL JNI_FN(nativeLineInsertPoint)(JNIEnv *env, jclass cls, jlong line, jint x, jint y, jint index) {}
JNIEXPORT void JNICALL JNI_FN(nativeSetLibState)(JNIEnv *env, jclass cls, jlong line, jint state) {}
JNIEXPORT void JNICALL JNI_FN(nativeSetLineDrawArrow)(JNIEnv *env, jclass cls, jlong line, jboolean arrow) {}
JNIEXPORT void JNICALL JNI_FN(nativeSetLineSelected)(JNIEnv *env, jclass cls, jlong line, jboolean selected) {}
JNIEXPORT void JNICALL JNI_FN(nativeDeleteLine)(JNIEnv *env, jclass cls, jlong line) {}
JNIEXPORT jboolean JNICALL JNI_FN(nativeOnTapLine)(JNIEnv *env, jclass cls, jlong line, jfloat x, jfloat y) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL JNI_FN(nativeSetDrawTexture)(JNIEnv *env, jclass cls, jlong line, jint type, jstring file, jint rows) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL JNI_FN(nativeSetDrawCap)(JNIEnv *env, jclass cls, jlong line, jboolean cap) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL JNI_FN(nativeSetLineAlpha)(JNIEnv *env, jclass cls, jlong line, jfloat alpha) { return JNI_TRUE; }
