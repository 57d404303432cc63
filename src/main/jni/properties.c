/* JNI: each fill property (factory/fill/P*) reads and writes its key in a FillParameters. */
#include <stdlib.h>
#include <string.h>
#include "jsc.h"
#include "handles.h"

fp_entry *fp_put(fill_params *p, const char *key, int type);

#define FILL(cls, m) Java_com_solrivia_jonglasoundcandy_factory_fill_##cls##_##m

static void set_int(JNIEnv *env, jobject h, const char *key, jint v) {
    fill_params *p = unbox(env, h);
    if (p) fp_put(p, key, FP_INT)->i = v;
}

static void set_float(JNIEnv *env, jobject h, const char *key, jfloat v) {
    fill_params *p = unbox(env, h);
    if (p) fp_put(p, key, FP_FLOAT)->f = v;
}

static void set_floats(JNIEnv *env, jobject h, const char *key, jfloatArray v) {
    fill_params *p = unbox(env, h);
    if (!p) return;
    fp_entry *e = fp_put(p, key, FP_FLOATS);
    e->n = v ? (*env)->GetArrayLength(env, v) : 0;
    e->floats = calloc(e->n ? e->n : 1, sizeof(float));
    if (e->n) (*env)->GetFloatArrayRegion(env, v, 0, e->n, e->floats);
}

static void set_string(JNIEnv *env, jobject h, const char *key, jstring v) {
    fill_params *p = unbox(env, h);
    if (p) fp_put(p, key, FP_STRING)->s = jstring_dup(env, v);
}

static jint get_int(JNIEnv *env, jobject h, const char *key) {
    fill_params *p = unbox(env, h);
    return p ? fp_int(p, key, 0) : 0;
}

static jfloat get_float(JNIEnv *env, jobject h, const char *key) {
    fill_params *p = unbox(env, h);
    return p ? fp_float(p, key, 0.0f) : 0.0f;
}

static jfloatArray get_floats(JNIEnv *env, jobject h, const char *key) {
    fill_params *p = unbox(env, h);
    int n = 0;
    const float *v = p ? fp_floats(p, key, &n) : NULL;
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (n) (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}

static jstring get_string(JNIEnv *env, jobject h, const char *key) {
    fill_params *p = unbox(env, h);
    const char *s = p ? fp_string(p, key, NULL) : NULL;
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

#define PROPERTY(cls, key, jtype, kind) \
    JNIEXPORT void JNICALL FILL(cls, set)(JNIEnv *env, jobject self, jobject h, jtype v) { \
        set_##kind(env, h, key, v); \
    } \
    JNIEXPORT jtype JNICALL FILL(cls, get)(JNIEnv *env, jobject self, jobject h) { \
        return get_##kind(env, h, key); \
    }

/* The abstract bases name no key: their subclasses redeclare both natives. */
#define ABSTRACT_PROPERTY(cls, jtype) \
    JNIEXPORT void JNICALL FILL(cls, set)(JNIEnv *env, jobject self, jobject h, jtype v) { \
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"), \
                         #cls " names no key"); \
    } \
    JNIEXPORT jtype JNICALL FILL(cls, get)(JNIEnv *env, jobject self, jobject h) { \
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"), \
                         #cls " names no key"); \
        return (jtype) 0; \
    }

ABSTRACT_PROPERTY(NativeIntegerProperty, jint)
ABSTRACT_PROPERTY(NativeFloatProperty, jfloat)
ABSTRACT_PROPERTY(NativeFloatArrayProperty, jfloatArray)
ABSTRACT_PROPERTY(NativeStringProperty, jstring)

PROPERTY(PN, "N", jint, int)
PROPERTY(PaudioFormat, "audioFormat", jint, int)
PROPERTY(PchanOffset, "chanOffset", jint, int)
PROPERTY(Pendianness, "endianness", jint, int)
PROPERTY(PfilterType, "filterType", jint, int)
PROPERTY(Pfilttype, "filttype", jint, int)
PROPERTY(PframesPerSec, "framesPerSec", jint, int)
PROPERTY(Pmode, "mode", jint, int)
PROPERTY(PnChannels, "nChannels", jint, int)
PROPERTY(PnRepeats, "nRepeats", jint, int)
PROPERTY(Pquality, "quality", jint, int)
PROPERTY(PsampleRate, "sampleRate", jint, int)
PROPERTY(Psmashop, "smashop", jint, int)
PROPERTY(PstartAfterNSamples, "startAfterNSamples", jint, int)
PROPERTY(PwindowType, "windowType", jint, int)

PROPERTY(PadditionalGain, "additionalGain", jfloat, float)
PROPERTY(Pattack, "attack", jfloat, float)
PROPERTY(Pdelay, "delay", jfloat, float)
PROPERTY(Pfreq, "freq", jfloat, float)
PROPERTY(Pgain, "gain", jfloat, float)
PROPERTY(PhfDamping, "hfDamping", jfloat, float)
PROPERTY(PinGain, "inGain", jfloat, float)
PROPERTY(PinitialGain, "initialGain", jfloat, float)
PROPERTY(PinitialPhase, "initialPhase", jfloat, float)
PROPERTY(PmaxDuration, "maxDuration", jfloat, float)
PROPERTY(PoutGain, "outGain", jfloat, float)
PROPERTY(PpreDelayMS, "preDelayMS", jfloat, float)
PROPERTY(Prelease, "release", jfloat, float)
PROPERTY(Preverberance, "reverberance", jfloat, float)
PROPERTY(ProomScale, "roomScale", jfloat, float)
PROPERTY(PstereoDepth, "stereoDepth", jfloat, float)
PROPERTY(Ptfactor, "tfactor", jfloat, float)
PROPERTY(PupdatePeriodicity, "updatePeriodicity", jfloat, float)
PROPERTY(Pvalue, "value", jfloat, float)
PROPERTY(PwetGainDB, "wetGainDB", jfloat, float)
PROPERTY(Pwidth, "width", jfloat, float)

PROPERTY(Pdecays, "decays", jfloatArray, floats)
PROPERTY(Pdelays, "delays", jfloatArray, floats)
PROPERTY(Ppoints, "points", jfloatArray, floats)

PROPERTY(PfileName, "fileName", jstring, string)
PROPERTY(PtransferFunction, "transferFunction", jstring, string)
