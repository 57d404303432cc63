/* The plumbing: JSCBuffer, FillParameters, BufferContainer and the helpers candies share. */
#include <stdlib.h>
#include <string.h>
#include "jsc.h"
#include "handles.h"

/* ---- buffers ---- */

jsc_buffer *buf_new(int size, int nch) {
    jsc_buffer *b = calloc(1, sizeof *b);
    buf_alloc(b, nch, size);
    return b;
}

static void buf_drop_rows(jsc_buffer *b) {
    for (int ch = 0; ch < b->nch; ch++) free(b->data[ch]);
    free(b->data);
    b->data = NULL;
}

void buf_alloc(jsc_buffer *b, int nch, int size) {
    buf_drop_rows(b);
    b->nch = nch < 0 ? 0 : nch;
    b->size = size < 0 ? 0 : size;
    b->cap = b->size > 0 ? b->size : 1;
    b->index = 0;
    b->data = calloc(b->nch ? b->nch : 1, sizeof(float *));
    for (int ch = 0; ch < b->nch; ch++) b->data[ch] = calloc(b->cap, sizeof(float));
}

void buf_free(jsc_buffer *b) {
    if (!b) return;
    buf_drop_rows(b);
    free(b);
}

void buf_reserve(jsc_buffer *b, int frames) {
    if (frames <= b->cap) return;
    int cap = b->cap;
    while (cap < frames) cap *= 2;
    for (int ch = 0; ch < b->nch; ch++) {
        b->data[ch] = realloc(b->data[ch], cap * sizeof(float));
        memset(b->data[ch] + b->cap, 0, (cap - b->cap) * sizeof(float));
    }
    b->cap = cap;
}

void buf_append(jsc_buffer *dst, const jsc_buffer *src) {
    if (src->nch == 0) return;
    buf_reserve(dst, dst->index + src->index);
    for (int ch = 0; ch < dst->nch; ch++)
        memcpy(dst->data[ch] + dst->index, src->data[ch < src->nch ? ch : src->nch - 1],
               src->index * sizeof(float));
    dst->index += src->index;
}

void buf_shift(jsc_buffer *b, int frames) {
    if (frames <= 0) return;
    if (frames > b->index) frames = b->index;
    for (int ch = 0; ch < b->nch; ch++)
        memmove(b->data[ch], b->data[ch] + frames, (b->index - frames) * sizeof(float));
    b->index -= frames;
}

float **buf_frames(jsc_buffer *b, int n) {
    buf_reserve(b, n);
    b->index = n;
    return b->data;
}

/* ---- fill parameters ---- */

static fp_entry *fp_find(fill_params *p, const char *key) {
    for (fp_entry *e = p ? p->head : NULL; e; e = e->next)
        if (!strcmp(e->key, key)) return e;
    return NULL;
}

int fp_has(fill_params *p, const char *key) { return fp_find(p, key) != NULL; }

int fp_int(fill_params *p, const char *key, int def) {
    fp_entry *e = fp_find(p, key);
    return !e ? def : e->type == FP_FLOAT ? (int) e->f : e->i;
}

float fp_float(fill_params *p, const char *key, float def) {
    fp_entry *e = fp_find(p, key);
    return !e ? def : e->type == FP_INT ? (float) e->i : e->f;
}

const float *fp_floats(fill_params *p, const char *key, int *n) {
    fp_entry *e = fp_find(p, key);
    *n = e ? e->n : 0;
    return e ? e->floats : NULL;
}

const char *fp_string(fill_params *p, const char *key, const char *def) {
    fp_entry *e = fp_find(p, key);
    return e && e->s ? e->s : def;
}

/* The entry for key, emptied for a new value. */
fp_entry *fp_put(fill_params *p, const char *key, int type) {
    fp_entry *e = fp_find(p, key);
    if (!e) {
        e = calloc(1, sizeof *e);
        e->key = strdup(key);
        e->next = p->head;
        p->head = e;
    }
    free(e->floats);
    free(e->s);
    e->floats = NULL;
    e->s = NULL;
    e->n = 0;
    e->type = type;
    return e;
}

static void fp_free(fill_params *p) {
    while (p->head) {
        fp_entry *e = p->head;
        p->head = e->next;
        free(e->key);
        free(e->floats);
        free(e->s);
        free(e);
    }
    free(p);
}

/* ---- buffer containers ---- */

jsc_buffer *bc_get(buffer_container *c, const char *key) {
    for (bc_entry *e = c ? c->head : NULL; e; e = e->next)
        if (!strcmp(e->key, key)) return e->buf;
    return NULL;
}

void bc_put(buffer_container *c, const char *key, jsc_buffer *buf) {
    for (bc_entry *e = c->head; e; e = e->next)
        if (!strcmp(e->key, key)) { e->buf = buf; return; }
    bc_entry *e = calloc(1, sizeof *e);
    e->key = strdup(key);
    e->buf = buf;
    e->next = c->head;
    c->head = e;
}

static void bc_free(buffer_container *c) {
    while (c->head) {
        bc_entry *e = c->head;
        c->head = e->next;
        free(e->key);
        free(e);
    }
    free(c);
}

/* ---- helpers for candies ---- */

int connected(candy *c, int stream) { return c->in[stream] != NULL; }

int in_channels(candy *c, int stream) { return c->in[stream] ? c->in[stream]->nch : 0; }

int fx_frames(candy *c, int max) {
    int n = -1;
    for (int i = 0; i < c->ops->n_audio; i++)
        if (c->in[i] && (n < 0 || c->in[i]->index < n)) n = c->in[i]->index;
    if (n > 0) {
        c->tail = c->tail_len;
        c->dry = 0;
        return n;
    }
    n = c->tail < max ? c->tail : max;
    c->tail -= n;
    c->dry = c->tail == 0;
    return n;
}

float in_at(candy *c, int stream, int ch, int frame) {
    jsc_buffer *b = c->in[stream];
    if (!b || frame >= b->index || b->nch == 0) return 0.0f;
    return b->data[ch < b->nch ? ch : b->nch - 1][frame];
}

float ctl_at(candy *c, int stream, int frame, float def) {
    jsc_buffer *b = c->in[stream];
    if (!b || b->nch == 0) return def;
    if (frame < b->index) return b->data[0][frame];
    return b->index > 0 ? b->data[0][b->index - 1] : c->held[stream];
}

void consume(candy *c, int n) {
    for (int i = 0; i < CANDY_MAX_STREAMS; i++) {
        jsc_buffer *b = c->in[i];
        if (!b) continue;
        int k = n < b->index ? n : b->index;
        if (k > 0 && b->nch > 0) c->held[i] = b->data[0][k - 1];
        buf_shift(b, k);
    }
}

/* ---- JNI: JSCBuffer ---- */

#define JSC(name) Java_com_solrivia_jonglasoundcandy_jscbuffer_JSCBuffer_##name

JNIEXPORT jobject JNICALL JSC(create)(JNIEnv *env, jobject self) {
    return box(env, buf_new(0, 0));
}

JNIEXPORT void JNICALL JSC(JSCBufferAlloc)(JNIEnv *env, jclass k, jobject h, jint nch, jint size) {
    jsc_buffer *b = unbox(env, h);
    if (b) buf_alloc(b, nch, size);
}

JNIEXPORT void JNICALL JSC(destroy)(JNIEnv *env, jclass k, jobject h) { buf_free(unbox(env, h)); }

JNIEXPORT void JNICALL JSC(reset)(JNIEnv *env, jclass k, jobject h) {
    jsc_buffer *b = unbox(env, h);
    if (b) b->index = 0;
}

JNIEXPORT jint JNICALL JSC(getIndex)(JNIEnv *env, jclass k, jobject h) {
    jsc_buffer *b = unbox(env, h);
    return b ? b->index : 0;
}

JNIEXPORT jint JNICALL JSC(getNChannels)(JNIEnv *env, jclass k, jobject h) {
    jsc_buffer *b = unbox(env, h);
    return b ? b->nch : 0;
}

JNIEXPORT jint JNICALL JSC(getSize)(JNIEnv *env, jclass k, jobject h) {
    jsc_buffer *b = unbox(env, h);
    return b ? b->size : 0;
}

JNIEXPORT void JNICALL JSC(shiftToLeft)(JNIEnv *env, jclass k, jint n, jobject h) {
    jsc_buffer *b = unbox(env, h);
    if (b) buf_shift(b, n);
}

JNIEXPORT void JNICALL JSC(transferToTail)(JNIEnv *env, jclass k, jobject src, jobject dst) {
    jsc_buffer *s = unbox(env, src), *d = s ? unbox(env, dst) : NULL;
    if (d) buf_append(d, s);
}

/* Copies the first n frames of each channel into out's rows (zeros past the valid frames). */
JNIEXPORT void JNICALL JSC(getArray)(JNIEnv *env, jclass k, jobject h, jobjectArray out, jint n) {
    jsc_buffer *b = unbox(env, h);
    if (!b) return;
    int rows = (*env)->GetArrayLength(env, out);
    for (int ch = 0; ch < rows && ch < b->nch; ch++) {
        jfloatArray row = (*env)->GetObjectArrayElement(env, out, ch);
        int len = (*env)->GetArrayLength(env, row), m = n < len ? n : len;
        buf_reserve(b, m);
        (*env)->SetFloatArrayRegion(env, row, 0, m, b->data[ch]);
        (*env)->DeleteLocalRef(env, row);
    }
}

/* Writes n frames from in's rows; they become the buffer's valid frames. */
JNIEXPORT void JNICALL JSC(setArray)(JNIEnv *env, jclass k, jobject h, jobjectArray in, jint n) {
    jsc_buffer *b = unbox(env, h);
    if (!b) return;
    int rows = (*env)->GetArrayLength(env, in);
    float **d = buf_frames(b, n < 0 ? 0 : n);
    for (int ch = 0; ch < b->nch; ch++) {
        if (ch >= rows) { memset(d[ch], 0, n * sizeof(float)); continue; }
        jfloatArray row = (*env)->GetObjectArrayElement(env, in, ch);
        int len = (*env)->GetArrayLength(env, row), m = n < len ? n : len;
        (*env)->GetFloatArrayRegion(env, row, 0, m, d[ch]);
        memset(d[ch] + m, 0, (n - m) * sizeof(float));
        (*env)->DeleteLocalRef(env, row);
    }
}

/* ---- JNI: FillParameters and BufferContainer ---- */

JNIEXPORT jobject JNICALL Java_com_solrivia_jonglasoundcandy_factory_fill_FillParameters_create(
        JNIEnv *env, jobject self) {
    return box(env, calloc(1, sizeof(fill_params)));
}

JNIEXPORT void JNICALL Java_com_solrivia_jonglasoundcandy_factory_fill_FillParameters_destroy(
        JNIEnv *env, jobject self, jobject h) {
    fill_params *p = unbox(env, h);
    if (p) fp_free(p);
}

JNIEXPORT jobject JNICALL Java_com_solrivia_jonglasoundcandy_factory_nibble_BufferContainer_create(
        JNIEnv *env, jobject self) {
    return box(env, calloc(1, sizeof(buffer_container)));
}

JNIEXPORT void JNICALL Java_com_solrivia_jonglasoundcandy_factory_nibble_BufferContainer_destroy(
        JNIEnv *env, jobject self, jobject h) {
    buffer_container *c = unbox(env, h);
    if (c) bc_free(c);
}
