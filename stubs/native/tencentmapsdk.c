/*
 * Stand-in for the native map engine "tencentmapsdk" (a renderer, not rebuilt here). It declares
 * every native method of com.tencent.map.lib.gl.JNI and answers with plain values: a non-zero
 * engine and line handle, success codes, nothing to draw or redraw, empty results. It draws no
 * map and never calls back into Java; the projection and camera the Java side needs are worked
 * out in Java. Its only map data is a box for each of two cities, so that it can name the city
 * at a point and keep the time of the traffic data handed in for it.
 */
#include <jni.h>
#include <string.h>

#define JNI_FN(name) Java_com_tencent_map_lib_gl_JNI_##name

static jlong next_handle = 1;

/* The camera's scale, 2^(zoom - 20), from the last map parameters (MapState.getFrameState). */
static float last_scale = 0;

/* The cities known: name in UTF-8 (as Java hands it) and GBK (as getCityName answers), box in
 * world pixels at level 20 (y growing northward), and the time stamp of the traffic data last
 * handed in for it. The whole country has traffic data but no box. */
static struct city {
    const char *name;
    const char *gbk;
    jint west, south, east, north;
    jint traffic_time;
} cities[] = {
    {"北京", "\xb1\xb1\xbe\xa9", 220281118, 166268508, 221839535, 167851325, 0},
    {"上海", "\xc9\xcf\xba\xa3", 224330019, 158264485, 225336652, 159320161, 0},
    {"全国", "\xc8\xab\xb9\xfa", 0, 0, 0, 0, 0},
};
#define CITY_COUNT (sizeof(cities) / sizeof(cities[0]))

static struct city *city_named(JNIEnv *env, jstring name) {
    struct city *found = NULL;
    const char *chars = name == NULL ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
    for (unsigned i = 0; chars != NULL && i < CITY_COUNT; i++) {
        if (strcmp(cities[i].name, chars) == 0) {
            found = &cities[i];
        }
    }
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, name, chars);
    }
    return found;
}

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

/* Keeps the scale: after the centre's latitude and longitude (E6), a float in native order. */
JNIEXPORT void JNICALL JNI_FN(nativeSetMapParam)(JNIEnv *env, jobject obj, jlong engine, jbyteArray param) {
    jbyte bytes[12];
    if (param != NULL && (*env)->GetArrayLength(env, param) >= 12) {
        (*env)->GetByteArrayRegion(env, param, 0, 12, bytes);
        memcpy(&last_scale, bytes + 8, sizeof(float));
    }
}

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
/* Data for a known city: keeps its time stamp (little-endian at bytes 2..5); no data: traffic is
 * off and every city's data gone. -1 for a city it does not know or data too short. */
JNIEXPORT jint JNICALL JNI_FN(nativeRefreshTrafficData)(JNIEnv *env, jobject obj, jlong engine, jbyteArray data, jint len,
        jboolean handy, jstring owner, jboolean increment) {
    jbyte header[6];
    struct city *city;
    if (data == NULL) {
        for (unsigned i = 0; i < CITY_COUNT; i++) {
            cities[i].traffic_time = 0;
        }
        return 0;
    }
    city = city_named(env, owner);
    if (city == NULL || len < 6 || (*env)->GetArrayLength(env, data) < 6) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, 6, header);
    city->traffic_time = (header[2] & 0xff) | (header[3] & 0xff) << 8 | (header[4] & 0xff) << 16 | (header[5] & 0xff) << 24;
    return 0;
}

/* 1 for a city with its own traffic data (one with a box), else 0. */
JNIEXPORT jint JNICALL JNI_FN(nativeIsCityHasTraffic)(JNIEnv *env, jobject obj, jlong engine, jstring owner) {
    struct city *city = city_named(env, owner);
    return city != NULL && city->east > city->west;
}

/* The time stamp of the city's traffic data, 0 when none came in. */
JNIEXPORT jboolean JNICALL JNI_FN(nativeGetTrafficCityInfo)(JNIEnv *env, jobject obj, jlong engine, jstring owner, jobject out) {
    struct city *city = city_named(env, owner);
    if (city == NULL || out == NULL) {
        return JNI_FALSE;
    }
    (*env)->SetLongField(env, out, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, out), "timeStamp", "J"), city->traffic_time);
    return JNI_TRUE;
}
JNIEXPORT jobjectArray JNICALL JNI_FN(nativeGetTrafficData)(JNIEnv *env, jobject obj, jlong engine, jlong time, jobject out) { return NULL; }
JNIEXPORT void JNICALL JNI_FN(nativeDrawPillarWith2DStyle)(JNIEnv *env, jobject obj, jlong engine, jboolean flat) {}
JNIEXPORT jint JNICALL JNI_FN(nativeAddPolygon)(JNIEnv *env, jobject obj, jlong engine, jobject polygon) { return 0; }
JNIEXPORT void JNICALL JNI_FN(nativeDeletePolygon)(JNIEnv *env, jobject obj, jlong engine, jint index) {}
JNIEXPORT jint JNICALL JNI_FN(nativeFromScreenLocation)(JNIEnv *env, jobject obj, jlong engine, jbyteArray param,
        jfloat x, jfloat y, jdoubleArray out) { return 0; }
JNIEXPORT jint JNICALL JNI_FN(nativeToScreenLocation)(JNIEnv *env, jobject obj, jlong engine, jbyteArray param,
        jdouble lat, jdouble lng, jfloatArray out) { return 0; }

/* The name (GBK) of the city whose box holds the point, given in world pixels at the scale level
 * of the last map parameters; empty elsewhere or before any. */
JNIEXPORT jbyteArray JNICALL JNI_FN(getCityName)(JNIEnv *env, jobject obj, jlong engine, jfloat x, jfloat y) {
    /* The level as MapState.getScaleLevel works it out: 20 less the halvings in the scale. */
    float scale = last_scale * 1.0001f;
    int level = 20;
    double wx, wy;
    while (scale > 0 && scale < 1 && level > 0) {
        scale *= 2;
        level--;
    }
    wx = (double) x * (1 << (20 - level));
    wy = (double) y * (1 << (20 - level));
    for (unsigned i = 0; last_scale > 0 && i < CITY_COUNT; i++) {
        if (wx >= cities[i].west && wx <= cities[i].east && wy >= cities[i].south && wy <= cities[i].north) {
            jbyteArray name = (*env)->NewByteArray(env, (jsize) strlen(cities[i].gbk));
            (*env)->SetByteArrayRegion(env, name, 0, (jsize) strlen(cities[i].gbk), (const jbyte *) cities[i].gbk);
            return name;
        }
    }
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
