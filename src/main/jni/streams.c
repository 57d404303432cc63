/* JNI: each stream (factory/nibble/S*) connects an upstream buffer under its name in a
   BufferContainer. */
#include "jsc.h"
#include "handles.h"

void bc_put(buffer_container *c, const char *key, jsc_buffer *buf);

#define NIBBLE(cls, m) Java_com_solrivia_jonglasoundcandy_factory_nibble_##cls##_##m

static void set_stream(JNIEnv *env, jobject h, const char *key, jobject v) {
    buffer_container *c = unbox(env, h);
    jsc_buffer *b = c ? unbox(env, v) : NULL;
    if (b) bc_put(c, key, b);
}

/* The connected buffer, or null when the stream is not connected. */
static jobject get_stream(JNIEnv *env, jobject h, const char *key) {
    buffer_container *c = unbox(env, h);
    jsc_buffer *b = c ? bc_get(c, key) : NULL;
    return b ? box(env, b) : NULL;
}

#define STREAM(cls, key) \
    JNIEXPORT void JNICALL NIBBLE(cls, set)(JNIEnv *env, jobject self, jobject h, jobject v) { \
        set_stream(env, h, key, v); \
    } \
    JNIEXPORT jobject JNICALL NIBBLE(cls, get)(JNIEnv *env, jobject self, jobject h) { \
        return get_stream(env, h, key); \
    }

/* The abstract base names no stream: its subclasses redeclare both natives. */
JNIEXPORT void JNICALL NIBBLE(Stream, set)(JNIEnv *env, jobject self, jobject h, jobject v) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"),
                     "Stream names no stream");
}

JNIEXPORT jobject JNICALL NIBBLE(Stream, get)(JNIEnv *env, jobject self, jobject h) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"),
                     "Stream names no stream");
    return NULL;
}

STREAM(Sadd, "add")
STREAM(Samount, "amount")
STREAM(SdBgain, "dBgain")
STREAM(SdBhi, "dBhi")
STREAM(SdBlow, "dBlow")
STREAM(SdBthreshfac, "dBthreshfac")
STREAM(Sfreqhi, "freqhi")
STREAM(Sfreqlow, "freqlow")
STREAM(Sfrequency, "frequency")
STREAM(Sgain, "gain")
STREAM(Sharmadd, "harmadd")
STREAM(Shifreq, "hifreq")
STREAM(Sinput, "input")
STREAM(Sinput1, "input1")
STREAM(Sinput2, "input2")
STREAM(Slowfreq, "lowfreq")
STREAM(Smult, "mult")
STREAM(SpitchSemitones, "pitchSemitones")
STREAM(Swarpshape, "warpshape")
STREAM(Swidth, "width")
