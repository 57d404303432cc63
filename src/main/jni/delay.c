/* Delays: Echo, Reverb. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "jsc.h"

/* ---- Echo ---- */

#define ECHO_MAX 32

typedef struct {
    float in_gain, out_gain, decay[ECHO_MAX];
    int n, delay[ECHO_MAX], len, nch, pos;
    float *line;                        /* nch rows of len frames: the input's recent history */
} echo_state;

/* Echo (as SoX echo): out = (in * inGain + sum_i in(t - delays[i]) * decays[i]) * outGain per
   channel. fill: inGain, outGain (linear, default 1), delays (ms), decays (linear, one per delay,
   0.5 when missing); stream: input. */
static void echo_fill(candy *c, fill_params *p) {
    echo_state *s = c->state;
    int nd, ny;
    const float *d = fp_floats(p, "delays", &nd), *y = fp_floats(p, "decays", &ny);
    s->in_gain = fp_float(p, "inGain", 1.0f);
    s->out_gain = fp_float(p, "outGain", 1.0f);
    s->n = nd < ECHO_MAX ? nd : ECHO_MAX;
    s->len = 1;
    for (int i = 0; i < s->n; i++) {
        int f = (int) lroundf(d[i] * c->sample_rate / 1000.0f);
        s->delay[i] = f < 0 ? 0 : f;
        s->decay[i] = i < ny ? y[i] : 0.5f;
        if (s->delay[i] + 1 > s->len) s->len = s->delay[i] + 1;
    }
    c->tail_len = s->len - 1;
    free(s->line);
    s->line = NULL;
    s->nch = 0;
}

static void echo_open(candy *c) {
    echo_state *s = c->state;
    s->pos = 0;
    if (s->line) memset(s->line, 0, (size_t) s->nch * s->len * sizeof(float));
}

static int echo_process(candy *c, jsc_buffer *out) {
    echo_state *s = c->state;
    int n = fx_frames(c, out->size);
    float **o = buf_frames(out, n);
    if (!s->line || s->nch != out->nch) {
        free(s->line);
        s->nch = out->nch;
        s->line = calloc((size_t) s->nch * s->len + 1, sizeof(float));
        s->pos = 0;
    }
    for (int k = 0; k < n; k++) {
        for (int ch = 0; ch < s->nch; ch++) {
            float *h = s->line + (size_t) ch * s->len, x = in_at(c, 0, ch, k), y = x * s->in_gain;
            h[s->pos] = x;
            for (int i = 0; i < s->n; i++) {
                int j = s->pos - s->delay[i];
                y += h[j < 0 ? j + s->len : j] * s->decay[i];
            }
            o[ch][k] = y * s->out_gain;
        }
        if (++s->pos == s->len) s->pos = 0;
    }
    consume(c, n);
    return n;
}

static void echo_release(candy *c) {
    echo_state *s = c->state;
    free(s->line);
    s->line = NULL;
}

const candy_ops echo_ops = {
    .name = "Echo", .streams = {"input", NULL}, .n_audio = 1, .state_size = sizeof(echo_state),
    .fill = echo_fill, .open = echo_open, .process = echo_process, .release = echo_release,
};

/* ---- Reverb ---- */

#define RV_COMBS 8
#define RV_APS 4

/* Delay lengths (ms) of the parallel damped combs and the series allpasses at roomScale 100. */
static const float rv_comb_ms[RV_COMBS] = {25.3f, 26.9f, 28.9f, 30.7f, 32.3f, 33.9f, 35.3f, 36.7f};
static const float rv_ap_ms[RV_APS] = {12.1f, 9.3f, 7.1f, 4.7f};

typedef struct { float *buf, g, lp; int len, pos; } rv_line;
typedef struct { rv_line comb[RV_COMBS], ap[RV_APS], pre; } rv_chan;

typedef struct {
    float rev, damp, room, depth, rt60, wet;
    int want_nch, pre_len, nch;
    rv_chan *ch;
} reverb_state;

static void rv_line_init(rv_line *l, int len, float g) {
    l->len = len < 1 ? 1 : len;
    l->buf = calloc(l->len, sizeof(float));
    l->g = g;
    l->lp = 0.0f;
    l->pos = 0;
}

static void rv_free(reverb_state *s) {
    for (int i = 0; s->ch && i < s->nch; i++) {
        for (int j = 0; j < RV_COMBS; j++) free(s->ch[i].comb[j].buf);
        for (int j = 0; j < RV_APS; j++) free(s->ch[i].ap[j].buf);
        free(s->ch[i].pre.buf);
    }
    free(s->ch);
    s->ch = NULL;
    s->nch = 0;
}

/* Builds cleared delay lines for nch outputs; odd/higher channels get slightly longer lines
   (by stereoDepth) so that their tails decorrelate. */
static void rv_setup(candy *c, int nch) {
    reverb_state *s = c->state;
    float sr = c->sample_rate, scale = 0.4f + 0.6f * s->room;
    rv_free(s);
    s->nch = nch;
    s->ch = calloc(nch > 0 ? nch : 1, sizeof(rv_chan));
    for (int i = 0; i < nch; i++) {
        float spread = i * 0.53f * s->depth;
        for (int j = 0; j < RV_COMBS; j++) {
            int len = (int) lroundf((rv_comb_ms[j] * scale + spread) * sr / 1000.0f);
            rv_line_init(&s->ch[i].comb[j], len, powf(10.0f, -3.0f * len / (s->rt60 * sr)));
        }
        for (int j = 0; j < RV_APS; j++)
            rv_line_init(&s->ch[i].ap[j], (int) lroundf((rv_ap_ms[j] + 0.5f * spread) * sr / 1000.0f),
                         0.5f);
        rv_line_init(&s->ch[i].pre, s->pre_len + 1, 0.0f);
    }
}

/* Reverb: a room reverberator (8 damped feedback combs into 4 allpasses per channel), output =
   dry + wet. fill: nChannels (output channels when more than the input's, e.g. 2 from mono),
   reverberance (%, 50: decay time, up to 2 s at 100), hfDamping (%, 50: treble loss per
   reflection), roomScale (%, 100: room size, scales line lengths and decay time), stereoDepth
   (%, 100: how different the channels' tails are), preDelayMS (ms, 0), wetGainDB (dB, 0);
   stream: input. */
static void reverb_fill(candy *c, fill_params *p) {
    reverb_state *s = c->state;
    float sr = c->sample_rate;
#define PCT(key, def) fminf(fmaxf(fp_float(p, key, def), 0.0f), 100.0f) / 100.0f
    s->rev = PCT("reverberance", 50.0f);
    s->damp = PCT("hfDamping", 50.0f) * 0.45f;
    s->room = PCT("roomScale", 100.0f);
    s->depth = PCT("stereoDepth", 100.0f);
#undef PCT
    s->want_nch = fp_int(p, "nChannels", 0);
    s->pre_len = (int) lroundf(fmaxf(fp_float(p, "preDelayMS", 0.0f), 0.0f) * sr / 1000.0f);
    s->wet = 0.15f * powf(10.0f, fp_float(p, "wetGainDB", 0.0f) / 20.0f);
    s->rt60 = (0.1f + 1.9f * s->rev) * (0.3f + 0.7f * s->room);
    c->tail_len = s->pre_len + (int) (s->rt60 * sr) + (int) (0.04f * sr);
    rv_free(s);
}

static int reverb_channels(candy *c) {
    reverb_state *s = c->state;
    int n = in_channels(c, 0);
    if (s->want_nch > n) n = s->want_nch;
    return n < 1 ? 1 : n > 32 ? 32 : n;
}

static void reverb_open(candy *c) { rv_free(c->state); }

static int reverb_process(candy *c, jsc_buffer *out) {
    reverb_state *s = c->state;
    int n = fx_frames(c, out->size), nch = out->nch;
    float **o = buf_frames(out, n);
    if (!s->ch || s->nch != nch) rv_setup(c, nch);
    for (int i = 0; i < nch; i++) {
        rv_chan *r = &s->ch[i];
        for (int k = 0; k < n; k++) {
            rv_line *pre = &r->pre;
            pre->buf[pre->pos] = in_at(c, 0, i, k);
            if (++pre->pos == pre->len) pre->pos = 0;
            float x = pre->buf[pre->pos], y = 0.0f;   /* the oldest: pre_len frames ago */
            for (int j = 0; j < RV_COMBS; j++) {
                rv_line *l = &r->comb[j];
                float v = l->buf[l->pos];
                l->lp = v * (1.0f - s->damp) + l->lp * s->damp;
                l->buf[l->pos] = x + l->g * l->lp;
                if (++l->pos == l->len) l->pos = 0;
                y += v;
            }
            for (int j = 0; j < RV_APS; j++) {
                rv_line *l = &r->ap[j];
                float v = l->buf[l->pos], w = y + l->g * v;
                l->buf[l->pos] = w;
                if (++l->pos == l->len) l->pos = 0;
                y = v - l->g * w;
            }
            o[i][k] = y * s->wet;
        }
    }
    if (nch == 2) {                     /* stereoDepth 0: both get the same wet mix */
        float a = 0.5f + 0.5f * s->depth;
        for (int k = 0; k < n; k++) {
            float l = o[0][k], r = o[1][k];
            o[0][k] = a * l + (1.0f - a) * r;
            o[1][k] = a * r + (1.0f - a) * l;
        }
    }
    for (int i = 0; i < nch; i++)
        for (int k = 0; k < n; k++) o[i][k] += in_at(c, 0, i, k);
    consume(c, n);
    return n;
}

const candy_ops reverb_ops = {
    .name = "Reverb", .streams = {"input", NULL}, .n_audio = 1, .state_size = sizeof(reverb_state),
    .fill = reverb_fill, .channels = reverb_channels, .open = reverb_open, .process = reverb_process,
    .release = reverb_open,
};
