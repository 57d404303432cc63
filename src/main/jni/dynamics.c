/* Dynamics: Clip, Overdrive, Compander. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "jsc.h"

/* Clip: limits each sample to [-1, 1]. */
static int clip_process(candy *c, jsc_buffer *out) {
    int n = fx_frames(c, out->size);
    float **o = buf_frames(out, n);
    for (int ch = 0; ch < out->nch; ch++)
        for (int k = 0; k < n; k++) {
            float x = in_at(c, 0, ch, k);
            o[ch][k] = x > 1.0f ? 1.0f : x < -1.0f ? -1.0f : x;
        }
    consume(c, n);
    return n;
}

const candy_ops clip_ops = {
    .name = "Clip", .streams = {"input", NULL}, .n_audio = 1, .process = clip_process,
};

/* Overdrive: amplifies "input" by the "amount" control (gain in dB, 20 when unconnected) and
   soft-clips it with a cubic curve: unity slope for small signals, +-1 at full drive. */
typedef struct {
    float amount, gain;         /* the amount the gain was made for */
} overdrive;

static void overdrive_open(candy *c) {
    overdrive *s = c->state;
    s->amount = NAN;
}

static int overdrive_process(candy *c, jsc_buffer *out) {
    overdrive *s = c->state;
    int n = fx_frames(c, out->size);
    float **o = buf_frames(out, n);
    for (int k = 0; k < n; k++) {
        float a = ctl_at(c, 1, k, 20.0f);
        if (a != s->amount) {
            s->amount = a;
            s->gain = powf(10.0f, a / 20.0f);
        }
        for (int ch = 0; ch < out->nch; ch++) {
            float x = in_at(c, 0, ch, k) * s->gain;
            /* y = x - 4x^3/27 rises from slope 1 at 0 to 1 with slope 0 at x = 1.5 */
            o[ch][k] = x >= 1.5f ? 1.0f : x <= -1.5f ? -1.0f : x - x * x * x * (4.0f / 27.0f);
        }
    }
    consume(c, n);
    return n;
}

const candy_ops overdrive_ops = {
    .name = "Overdrive", .streams = {"input", "amount", NULL}, .n_audio = 1,
    .state_size = sizeof(overdrive), .open = overdrive_open, .process = overdrive_process,
};

/* Compander (SoX compand): a per-channel envelope of |input| rising with "attack" and falling with
   "release" (s) sets the gain from "transferFunction", "[knee-dB:]in,out,in,out,..." in dB (an odd
   count makes the first point in,in; 0,0 is added after the last point if it is below 0 dB; the
   gain is constant below the first point and above the last; the corners are rounded over +-knee
   dB). "additionalGain" (dB) is added to it, "initialGain" (dB) is the envelope's starting level,
   "delay" (s) delays the signal behind the envelope (look-ahead). */
#define COMP_MAX 40
#define COMP_FLOOR (-200.0f)

typedef struct {
    int filled, n, delay, nch, pos;
    float ca, cr, knee, add, init;
    float x[COMP_MAX], y[COMP_MAX], sl[COMP_MAX], sr[COMP_MAX], h[COMP_MAX];
    float *mem;                 /* env[nch], then ring[nch * delay] */
} compander;

static float time_coef(float t, int rate) { return t > 0.0f ? 1.0f - expf(-1.0f / (t * rate)) : 1.0f; }

static void comp_curve_parse(compander *s, const char *tf) {
    float v[2 * COMP_MAX];
    int nv = 0;
    const char *p = tf, *colon = strchr(tf, ':');
    s->knee = 0.0f;
    if (colon) {
        s->knee = fmaxf(strtof(tf, NULL), 0.0f);
        p = colon + 1;
    }
    while (*p && nv < 2 * COMP_MAX - 4) {
        char *end;
        float f = strtof(p, &end);
        if (end == p) { p++; continue; }    /* separators */
        v[nv++] = fmaxf(f, COMP_FLOOR);     /* -inf (and nan) to the floor */
        p = end;
    }
    s->n = 0;
    for (int i = 0; i < nv; ) {
        float x = v[i], y = (nv % 2 && i == 0) ? v[i] : i + 1 < nv ? v[i + 1] : v[i];
        i += (nv % 2 && i == 0) ? 1 : 2;
        if (s->n > 0 && x <= s->x[s->n - 1]) continue;  /* inputs must rise */
        s->x[s->n] = x;
        s->y[s->n++] = y;
    }
    if (s->n == 0 || s->x[s->n - 1] < 0.0f) {
        s->x[s->n] = 0.0f;
        s->y[s->n++] = 0.0f;
    }
    for (int j = 0; j < s->n; j++) {
        s->sl[j] = j == 0 ? 1.0f : (s->y[j] - s->y[j - 1]) / (s->x[j] - s->x[j - 1]);
        s->sr[j] = j == s->n - 1 ? 1.0f : (s->y[j + 1] - s->y[j]) / (s->x[j + 1] - s->x[j]);
        s->h[j] = s->knee;
        if (j > 0) s->h[j] = fminf(s->h[j], (s->x[j] - s->x[j - 1]) / 2.0f);
        if (j < s->n - 1) s->h[j] = fminf(s->h[j], (s->x[j + 1] - s->x[j]) / 2.0f);
    }
}

/* The output level in dB for input level x dB. */
static float comp_curve(const compander *s, float x) {
    int j = 0;
    while (j < s->n - 1 && x >= s->x[j + 1]) j++;
    for (int v = j; v <= j + 1 && v < s->n; v++) {
        float d = x - s->x[v], h = s->h[v];
        if (fabsf(d) < h)   /* quadratic from the left slope to the right one */
            return s->y[v] + s->sl[v] * d + (s->sr[v] - s->sl[v]) * (d + h) * (d + h) / (4.0f * h);
    }
    if (x < s->x[0]) return s->y[0] + x - s->x[0];
    return s->y[j] + s->sr[j] * (x - s->x[j]);
}

static void comp_drop(compander *s) {
    free(s->mem);
    s->mem = NULL;
    s->nch = 0;
    s->pos = 0;
}

static void comp_fill(candy *c, fill_params *p) {
    compander *s = c->state;
    s->filled = 1;
    s->ca = time_coef(fp_float(p, "attack", 0.02f), c->sample_rate);
    s->cr = time_coef(fp_float(p, "release", 0.3f), c->sample_rate);
    s->add = fp_float(p, "additionalGain", 0.0f);
    s->init = powf(10.0f, fp_float(p, "initialGain", 0.0f) / 20.0f);
    s->delay = (int) lroundf(fmaxf(fp_float(p, "delay", 0.0f), 0.0f) * c->sample_rate);
    c->tail_len = s->delay;
    comp_curve_parse(s, fp_string(p, "transferFunction", ""));
    comp_drop(s);
}

static void comp_open(candy *c) {
    compander *s = c->state;
    if (!s->filled) comp_fill(c, NULL);
    comp_drop(s);
}

static int comp_process(candy *c, jsc_buffer *out) {
    compander *s = c->state;
    int n = fx_frames(c, out->size), nch = out->nch, d = s->delay;
    float **o = buf_frames(out, n);
    if (s->nch != nch) {
        comp_drop(s);
        s->mem = calloc((size_t) nch * (1 + d) + 1, sizeof(float));
        s->nch = nch;
        for (int ch = 0; ch < nch; ch++) s->mem[ch] = s->init;
    }
    float *env = s->mem, *ring = s->mem + nch;
    for (int k = 0; k < n; k++) {
        for (int ch = 0; ch < nch; ch++) {
            float x = in_at(c, 0, ch, k), a = fabsf(x);
            env[ch] += (a - env[ch]) * (a > env[ch] ? s->ca : s->cr);
            float db = env[ch] > 1e-10f ? 20.0f * log10f(env[ch]) : COMP_FLOOR;
            if (db < COMP_FLOOR) db = COMP_FLOOR;
            float g = powf(10.0f, (comp_curve(s, db) - db + s->add) / 20.0f);
            if (d > 0) {
                float *r = ring + (size_t) ch * d + s->pos;
                float late = *r;
                *r = x;
                x = late;
            }
            o[ch][k] = x * g;
        }
        if (d > 0 && ++s->pos == d) s->pos = 0;
    }
    consume(c, n);
    return n;
}

static void comp_release(candy *c) { comp_drop(c->state); }

const candy_ops compander_ops = {
    .name = "Compander", .streams = {"input", NULL}, .n_audio = 1, .state_size = sizeof(compander),
    .fill = comp_fill, .open = comp_open, .process = comp_process, .release = comp_release,
};
