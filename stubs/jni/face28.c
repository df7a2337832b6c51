/* Native stand-in for the face tracker and GL renderer (see README): neither can be had here.
 * It keeps what the callers set, checks the input it can see, counts "faces" from the luma of each
 * preview frame (a half of the frame brighter than FACE_LUMA holds a face) and fills captures from
 * the last frame's luma. It draws nothing with GL. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>

#define FACE_LUMA 128   /* mean luma of a half above this holds a face */
#define FX_FLIP 3       /* the flip effect: parameter 0 toggles the flip (11 in the older screens' ids) */
#define FX_FLIP_OLD 11

static struct {
    int effect, dual, initialized, trackerReady;
    int frameW, frameH, savedW, rotation, mirror;
    unsigned char *luma;
    int lumaSize, hasFrame, faces, flipped, offScreen;
    int watermarkW, watermarkH;
    float params[8];
    float trackMs, frameMs;
    /* values set through JNILib */
    int warpFx, collageFx[4], dispersionDir, dispersionMode, dispersionOn, doubleExpInvert, edgeArtInvert;
    int stickers[8];
    float warpSize, warpSpeed, collageSize, fatness, flightSpeed, doubleExpThreshold, edgeArtThreshold;
    char warpAsset[512], fatModel[512];
} s;

static double nowMs(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static int readable(JNIEnv *env, jstring path, char *copy, size_t n)
{
    if (path == NULL) return 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    if (copy) { strncpy(copy, p, n - 1); copy[n - 1] = 0; }
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) return 0;
    fclose(f);
    return 1;
}

static int bitmapSize(JNIEnv *env, jobject bmp, int *w, int *h)
{
    if (bmp == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    return *w > 0 && *h > 0;
}

static int pointsOk(JNIEnv *env, jfloatArray pts, int count)
{
    return pts != NULL && (*env)->GetArrayLength(env, pts) >= count;
}

/* ---- ActivityLiveBaseGL ---- */

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniFaceTrackerInit(JNIEnv *env, jclass c, jstring detector, jstring landmarks)
{
    s.trackerReady = readable(env, detector, NULL, 0) && readable(env, landmarks, NULL, 0);
    return s.trackerReady ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniFace28Init(JNIEnv *env, jclass c, jint which)
{
    s.effect = which;
    s.initialized = 1;
    s.flipped = 0;
    s.faces = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniFace28CleanUp(JNIEnv *env, jclass c)
{
    free(s.luma);
    s.luma = NULL;
    s.lumaSize = 0;
    s.hasFrame = 0;
    s.initialized = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniSetWatermark(JNIEnv *env, jclass c, jobject bmp)
{
    return bitmapSize(env, bmp, &s.watermarkW, &s.watermarkH) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniSetCameraFrameSize(JNIEnv *env, jclass c, jint w, jint h, jint savedW, jint rotation, jint flip)
{
    if (w <= 0 || h <= 0 || rotation % 90 != 0) return 1;
    s.frameW = w; s.frameH = h; s.savedW = savedW; s.rotation = rotation; s.mirror = flip;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniProcessFrame(JNIEnv *env, jclass c, jbyteArray frame)
{
    double t0 = nowMs();
    int n = s.frameW * s.frameH;
    if (frame == NULL || n <= 0 || (*env)->GetArrayLength(env, frame) < n + n / 2) return 1;
    if (s.lumaSize != n) {
        free(s.luma);
        s.luma = malloc(n);
        s.lumaSize = n;
    }
    (*env)->GetByteArrayRegion(env, frame, 0, n, (jbyte *) s.luma);
    s.hasFrame = 1;

    double t1 = nowMs();
    long long left = 0, right = 0;
    int half = s.frameW / 2;
    for (int y = 0; y < s.frameH; y++) {
        const unsigned char *row = s.luma + (long) y * s.frameW;
        for (int x = 0; x < half; x++) left += row[x];
        for (int x = half; x < s.frameW; x++) right += row[x];
    }
    int l = left > (long long) FACE_LUMA * half * s.frameH;
    int r = right > (long long) FACE_LUMA * (s.frameW - half) * s.frameH;
    if (!s.trackerReady) l = r = 0;
    if (s.dual)   /* set by jniChangeTrackingMode */
        s.faces = (l && r) ? 4 : l ? 2 : r ? 3 : 0;   /* the codes the base's overlays read */
    else
        s.faces = (l || r) ? 1 : 0;
    double t2 = nowMs();
    s.trackMs = (float) (t2 - t1);
    s.frameMs = (float) (t2 - t0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniWhichFacesBeingTracked(JNIEnv *env, jclass c)
{
    return s.hasFrame ? s.faces : -1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniSetAsset(JNIEnv *env, jclass c, jobject bmp, jfloatArray landmarks)
{
    int w, h;
    return bitmapSize(env, bmp, &w, &h) && pointsOk(env, landmarks, 136) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniSetParameters(JNIEnv *env, jclass c, jint type, jfloatArray values)
{
    if (values == NULL || type < 0) return 1;
    int n = (*env)->GetArrayLength(env, values);
    if (n > 8) n = 8;
    (*env)->GetFloatArrayRegion(env, values, 0, n, s.params);
    if (type == 0 && (s.effect == FX_FLIP || s.effect == FX_FLIP_OLD))
        s.flipped = !s.flipped;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniGLDraw(JNIEnv *env, jclass c, jboolean flip, jfloat cropx, jfloat cropy)
{
    if (!s.initialized || cropx < 0 || cropx >= 0.5f || cropy < 0 || cropy >= 0.5f) return 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniCheckGLError(JNIEnv *env, jclass c)
{
    return 0;
}

/* Fills the bitmap with the last frame's luma, turned and mirrored as the renderer shows it
 * (mirrored once more while the flip effect is on). */
JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniCaptureImage(JNIEnv *env, jclass c, jobject bmp, jint left, jint top, jint w, jint h)
{
    int bw, bh;
    if (!bitmapSize(env, bmp, &bw, &bh) || w <= 0 || h <= 0 || w > bw || h > bh) return 1;
    if (!s.hasFrame) return 2;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) return 3;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            float u = (x + 0.5f) / w, v = (y + 0.5f) / h, fu, fv;
            if (s.mirror != s.flipped) u = 1 - u;
            switch (s.rotation) {
                case 90: fu = v; fv = 1 - u; break;
                case 180: fu = 1 - u; fv = 1 - v; break;
                case 270: fu = 1 - v; fv = u; break;
                default: fu = u; fv = v; break;
            }
            int sx = (int) (fu * s.frameW), sy = (int) (fv * s.frameH);
            int l = s.luma[(long) sy * s.frameW + sx];
            px[y * w + x] = (int) (0xFF000000u | (l << 16) | (l << 8) | l);
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    jclass bc = (*env)->GetObjectClass(env, bmp);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixels);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 4; }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniActivateOffScreenBuffer(JNIEnv *env, jclass c, jboolean on)
{
    s.offScreen = on;
    return s.initialized ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveBaseGL_jniBlitOffScreenBuffer(JNIEnv *env, jclass c)
{
    return s.initialized ? 0 : 1;
}

/* ---- JNILib ---- */

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniNeonType(JNIEnv *env, jclass c)
{
#ifdef __ARM_NEON
    return 1;
#else
    return 0;
#endif
}

JNIEXPORT jfloat JNICALL Java_com_brirato_face28_JNILib_jniGetFaceTrackingTimeMSec(JNIEnv *env, jclass c) { return s.trackMs; }
JNIEXPORT jfloat JNICALL Java_com_brirato_face28_JNILib_jniGetFrameProcessingTimeMSec(JNIEnv *env, jclass c) { return s.frameMs; }

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniChangeTrackingMode(JNIEnv *env, jclass c, jint mode)
{
    if (mode != 0 && mode != 1) return 1;
    s.dual = mode;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFaceFlipToggle(JNIEnv *env, jclass c)
{
    s.flipped = !s.flipped;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFaceWarpSetFX__I(JNIEnv *env, jclass c, jint fx)
{
    if (fx < 0) return 1;
    s.warpFx = fx;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFaceWarpSetFX__Ljava_lang_String_2(JNIEnv *env, jclass c, jstring asset)
{
    if (asset == NULL) return 1;
    const char *p = (*env)->GetStringUTFChars(env, asset, NULL);
    strncpy(s.warpAsset, p, sizeof s.warpAsset - 1);
    (*env)->ReleaseStringUTFChars(env, asset, p);
    return s.warpAsset[0] ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFaceWarpSetSize(JNIEnv *env, jclass c, jfloat v) { s.warpSize = v; return v >= 0 && v <= 1 ? 0 : 1; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFaceWarpSetSpeed(JNIEnv *env, jclass c, jfloat v) { s.warpSpeed = v; return 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFaceWarpCollageSetSize(JNIEnv *env, jclass c, jfloat v) { s.collageSize = v; return v >= 0 && v <= 1 ? 0 : 1; }

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFaceWarpCollageSetFX(JNIEnv *env, jclass c, jintArray fx)
{
    if (fx == NULL || (*env)->GetArrayLength(env, fx) < 4) return 1;
    (*env)->GetIntArrayRegion(env, fx, 0, 4, s.collageFx);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFatBoothFatness(JNIEnv *env, jclass c, jfloat v) { s.fatness = v; return 0; }

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniFatBoothSetModel(JNIEnv *env, jclass c, jstring path)
{
    return readable(env, path, s.fatModel, sizeof s.fatModel) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetDispersionDirection(JNIEnv *env, jclass c, jint v) { s.dispersionDir = v; return v < 0 ? 1 : 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetDispersionMode(JNIEnv *env, jclass c, jint v) { s.dispersionMode = v; return v < 0 ? 1 : 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetDispersionFlightSpeed(JNIEnv *env, jclass c, jfloat v) { s.flightSpeed = v; return 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniStartDispersion(JNIEnv *env, jclass c) { s.dispersionOn = 1; return 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniStopDispersion(JNIEnv *env, jclass c) { s.dispersionOn = 0; return 0; }

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetFaceDispersionMaskAsset(JNIEnv *env, jclass c, jobject bmp, jfloatArray pts)
{
    int w, h;
    return bitmapSize(env, bmp, &w, &h) && pointsOk(env, pts, 136) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetFaceMaskAsset(JNIEnv *env, jclass c, jobject bmp, jfloatArray pts)
{
    int w, h;
    return bitmapSize(env, bmp, &w, &h) && pointsOk(env, pts, 136) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetPuppetAsset(JNIEnv *env, jclass c, jobject bmp, jfloatArray pts)
{
    int w, h;
    return bitmapSize(env, bmp, &w, &h) && pointsOk(env, pts, 136) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetFaceSticker(JNIEnv *env, jclass c, jobject bmp, jfloatArray pts, jint id)
{
    int w, h;
    if (id < 0 || id >= 8 || !bitmapSize(env, bmp, &w, &h) || !pointsOk(env, pts, 4)) return 1;
    s.stickers[id] = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniClearFaceSticker(JNIEnv *env, jclass c, jint id)
{
    if (id < 0 || id >= 8) return 1;
    s.stickers[id] = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetDoubleExposureBG(JNIEnv *env, jclass c, jobject bmp) { int w, h; return bitmapSize(env, bmp, &w, &h) ? 0 : 1; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetDoubleExposureInvert(JNIEnv *env, jclass c, jint v) { s.doubleExpInvert = v; return 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetDoubleExposureThreshold(JNIEnv *env, jclass c, jfloat v) { s.doubleExpThreshold = v; return 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetEdgeArtBG(JNIEnv *env, jclass c, jobject bmp) { int w, h; return bitmapSize(env, bmp, &w, &h) ? 0 : 1; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetEdgeArtInvert(JNIEnv *env, jclass c, jint v) { s.edgeArtInvert = v; return 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetEdgeArtThreshold(JNIEnv *env, jclass c, jfloat v) { s.edgeArtThreshold = v; return 0; }
JNIEXPORT jint JNICALL Java_com_brirato_face28_JNILib_jniSetSceneBlendBG(JNIEnv *env, jclass c, jobject bmp) { int w, h; return bitmapSize(env, bmp, &w, &h) ? 0 : 1; }

/* The natives of the oldest live screens (root ActivityLiveDeveloper / ActivityLiveFaceStickers) go below. */

/* These screens process and draw each frame in one call; the stand-in draws nothing on the surface.
 * A frame comes without its size: take the camera shape (4:3, 16:9, 11:9, 5:3) that its luma fills. */
static int frameWidth(int n)
{
    static const int shapes[][2] = {{4, 3}, {16, 9}, {11, 9}, {5, 3}};
    for (int i = 0; i < 4; i++)
        for (int k = 1; (long) shapes[i][0] * k * shapes[i][1] * k <= n; k++)
            if ((long) shapes[i][0] * k * shapes[i][1] * k == n) return shapes[i][0] * k;
    return 0;
}

static int processOldFrame(JNIEnv *env, jclass c, jbyteArray frame, jint mirror)
{
    int len = frame == NULL ? 0 : (*env)->GetArrayLength(env, frame), n = len / 3 * 2, w = frameWidth(n);
    if (w == 0 || len != n + n / 2) return 1;
    s.frameW = w; s.frameH = n / w; s.mirror = mirror;
    s.trackerReady = 1;   /* the older engine loads its own tracker */
    return Java_com_brirato_face28_ActivityLiveBaseGL_jniProcessFrame(env, c, frame);
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveDeveloper_ProcessFrameDeveloper(JNIEnv *env, jclass c, jbyteArray frame, jobject surface, jint mirror)
{
    return processOldFrame(env, c, frame, mirror);
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveDeveloper_ChangeTrackingMode(JNIEnv *env, jclass c, jint mode)
{
    return Java_com_brirato_face28_JNILib_jniChangeTrackingMode(env, c, mode);
}

JNIEXPORT jfloat JNICALL Java_com_brirato_face28_ActivityLiveDeveloper_GetTrackTime(JNIEnv *env, jclass c) { return s.trackMs; }

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveFaceStickers_SetSticker(JNIEnv *env, jclass c, jobject bmp, jfloatArray pts, jint layer)
{
    return Java_com_brirato_face28_JNILib_jniSetFaceSticker(env, c, bmp, pts, layer);
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveFaceStickers_ClearSticker(JNIEnv *env, jclass c, jint layer)
{
    return Java_com_brirato_face28_JNILib_jniClearFaceSticker(env, c, layer);
}

JNIEXPORT jint JNICALL Java_com_brirato_face28_ActivityLiveFaceStickers_ProcessFrameFaceStickers(JNIEnv *env, jclass c, jbyteArray frame, jobject surface, jint mirror)
{
    return processOldFrame(env, c, frame, mirror);
}
