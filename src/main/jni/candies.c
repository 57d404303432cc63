/* JNI: the candies (the candies package). Each class binds its natives to its ops table; the work common to
   all (queues of the connected streams, fill, teardown) is here. */
#include <stdlib.h>
#include <string.h>
#include "jsc.h"
#include "handles.h"

static jobject candy_create(JNIEnv *env, const candy_ops *ops) {
    if (!ops) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"),
                         "candy not built");
        return NULL;
    }
    candy *c = calloc(1, sizeof *c);
    c->ops = ops;
    c->sample_rate = 22050;
    c->state = calloc(1, ops->state_size ? ops->state_size : 1);
    return box(env, c);
}

static void candy_fill(JNIEnv *env, jobject h, jobject par) {
    candy *c = unbox(env, h);
    fill_params *p = c ? unbox(env, par) : NULL;
    if (!p) return;
    c->sample_rate = fp_int(p, "sampleRate", c->sample_rate);
    if (c->ops->fill) c->ops->fill(c, p);
}

/* Makes a queue for each connected stream; returns the output's channel count. */
static jint candy_channelize(JNIEnv *env, jobject h, jobject par) {
    candy *c = unbox(env, h);
    buffer_container *bc = c ? unbox(env, par) : NULL;
    if (!bc) return 0;
    for (int i = 0; c->ops->streams[i]; i++) {
        jsc_buffer *src = bc_get(bc, c->ops->streams[i]);
        buf_free(c->in[i]);
        c->in[i] = src ? buf_new(src->size, src->nch) : NULL;
    }
    if (c->ops->channels) return c->ops->channels(c);
    return c->in[0] && c->in[0]->nch > 0 ? c->in[0]->nch : 1;
}

static void candy_init(JNIEnv *env, jobject h) {
    candy *c = unbox(env, h);
    if (!c) return;
    for (int i = 0; i < CANDY_MAX_STREAMS; i++) {
        if (c->in[i]) c->in[i]->index = 0;
        c->held[i] = 0.0f;
    }
    c->tail = 0;
    c->dry = 0;
    if (c->ops->open) c->ops->open(c);
}

/* Appends what each connected stream's upstream made in its last call. */
static jint candy_buffer(JNIEnv *env, jobject h, jobject par) {
    candy *c = unbox(env, h);
    buffer_container *bc = c ? unbox(env, par) : NULL;
    if (!bc) return 0;
    int fed = 0;
    for (int i = 0; c->ops->streams[i]; i++) {
        jsc_buffer *src = bc_get(bc, c->ops->streams[i]);
        if (!src || !c->in[i]) continue;
        buf_append(c->in[i], src);
        if (i == 0) fed = src->index;
    }
    return fed;
}

static jint candy_nibble(JNIEnv *env, jobject h, jobject output) {
    candy *c = unbox(env, h);
    jsc_buffer *out = c ? unbox(env, output) : NULL;
    return out ? c->ops->process(c, out) : 0;
}

static jint candy_residue(JNIEnv *env, jobject h) {
    candy *c = unbox(env, h);
    return c && c->in[0] ? c->in[0]->index : 0;
}

static jboolean candy_isendable(JNIEnv *env, jobject h) {
    candy *c = unbox(env, h);
    if (!c) return JNI_TRUE;
    return (c->ops->finished ? c->ops->finished(c) : c->dry) ? JNI_TRUE : JNI_FALSE;
}

static void candy_close(JNIEnv *env, jobject h) {
    candy *c = unbox(env, h);
    if (c && c->ops->close) c->ops->close(c);
}

static void candy_destroy(JNIEnv *env, jobject h) {
    candy *c = unbox(env, h);
    if (!c) return;
    if (c->ops->release) c->ops->release(c);
    for (int i = 0; i < CANDY_MAX_STREAMS; i++) buf_free(c->in[i]);
    free(c->state);
    free(c);
}

#define CANDY_FN(cls, m) Java_com_solrivia_jonglasoundcandy_candies_##cls##_##m

#define CANDY_COMMON(cls) \
    JNIEXPORT void JNICALL CANDY_FN(cls, fill)(JNIEnv *e, jobject s, jobject h, jobject p) { \
        candy_fill(e, h, p); } \
    JNIEXPORT jint JNICALL CANDY_FN(cls, channelize)(JNIEnv *e, jobject s, jobject h, jobject p) { \
        return candy_channelize(e, h, p); } \
    JNIEXPORT void JNICALL CANDY_FN(cls, init)(JNIEnv *e, jobject s, jobject h) { candy_init(e, h); } \
    JNIEXPORT jint JNICALL CANDY_FN(cls, nibble)(JNIEnv *e, jobject s, jobject h, jobject o) { \
        return candy_nibble(e, h, o); } \
    JNIEXPORT jint JNICALL CANDY_FN(cls, residue)(JNIEnv *e, jobject s, jobject h) { \
        return candy_residue(e, h); } \
    JNIEXPORT jboolean JNICALL CANDY_FN(cls, isendable)(JNIEnv *e, jobject s, jobject h) { \
        return candy_isendable(e, h); } \
    JNIEXPORT void JNICALL CANDY_FN(cls, destroy)(JNIEnv *e, jobject s, jobject h) { \
        candy_destroy(e, h); } \
    JNIEXPORT jint JNICALL CANDY_FN(cls, buffer)(JNIEnv *e, jobject s, jobject h, jobject p) { \
        return candy_buffer(e, h, p); } \
    JNIEXPORT void JNICALL CANDY_FN(cls, close)(JNIEnv *e, jobject s, jobject h) { candy_close(e, h); }

#define CANDY(cls, ops) \
    JNIEXPORT jobject JNICALL CANDY_FN(cls, create)(JNIEnv *e, jobject s) { \
        return candy_create(e, &ops); } \
    CANDY_COMMON(cls)

/* The base class is abstract: every candy redeclares create. The rest work on any handle. */
JNIEXPORT jobject JNICALL CANDY_FN(SolriviaNativeSoundCandy, create)(JNIEnv *e, jobject s) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/UnsupportedOperationException"),
                   "SolriviaNativeSoundCandy is abstract");
    return NULL;
}
CANDY_COMMON(SolriviaNativeSoundCandy)

CANDY(Accelerometer, accelerometer_ops)
CANDY(Biquad, biquad_ops)
CANDY(Clip, clip_ops)
CANDY(Compander, compander_ops)
CANDY(Echo, echo_ops)
CANDY(Envelope, envelope_ops)
CANDY(FFT, fft_ops)
CANDY(FixedBiquad, fixed_biquad_ops)
CANDY(Gyroscope, gyroscope_ops)
CANDY(Merger, merger_ops)
CANDY(Overdrive, overdrive_ops)
CANDY(PCMFileIn, pcm_file_in_ops)
CANDY(PhaseVocoder, phase_vocoder_ops)
CANDY(Reverb, reverb_ops)
CANDY(Saw, saw_ops)
CANDY(SinOsc, sin_osc_ops)
CANDY(Singleton, singleton_ops)
CANDY(Smasher, smasher_ops)
CANDY(Splitter, splitter_ops)
CANDY(WhiteNoise, white_noise_ops)
