/* Filters: Biquad, FixedBiquad, second-order sections after the usual audio-EQ formulas.
   filterType: 0 lowpass, 1 highpass, 2 bandpass (0 dB at the centre), 3 notch (band-reject),
   4 allpass, 5 peaking EQ, 6 low shelf, 7 high shelf; any other value passes the input through.
   frequency/freq is the cutoff or centre in Hz, width the Q, gain the boost or cut in dB (used by
   5-7). */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "jsc.h"

#define TWO_PI 6.283185307179586

typedef struct {
    int type, filled, nch;
    float freq, q, gain;            /* what the coefficients were made for */
    double b0, b1, b2, a1, a2;      /* normalised by a0 */
    double *z;                      /* two state values per channel */
} biquad;

static void bq_design(biquad *s, float freq, float q, float gain, int rate) {
    s->freq = freq;
    s->q = q;
    s->gain = gain;
    double f = freq < 1.0f ? 1.0 : freq > 0.49 * rate ? 0.49 * rate : freq;
    double w = TWO_PI * f / rate, cw = cos(w), sw = sin(w);
    double alpha = sw / (2.0 * (q > 0.01f ? q : 0.01)), A = pow(10.0, gain / 40.0);
    double sa = 2.0 * sqrt(A) * alpha;
    double b0 = 1, b1 = 0, b2 = 0, a0 = 1, a1 = 0, a2 = 0;
    switch (s->type) {
    case 0: b0 = b2 = (1 - cw) / 2; b1 = 1 - cw; a0 = 1 + alpha; a1 = -2 * cw; a2 = 1 - alpha; break;
    case 1: b0 = b2 = (1 + cw) / 2; b1 = -(1 + cw); a0 = 1 + alpha; a1 = -2 * cw; a2 = 1 - alpha; break;
    case 2: b0 = alpha; b2 = -alpha; a0 = 1 + alpha; a1 = -2 * cw; a2 = 1 - alpha; break;
    case 3: b0 = b2 = 1; b1 = -2 * cw; a0 = 1 + alpha; a1 = -2 * cw; a2 = 1 - alpha; break;
    case 4: b0 = a2 = 1 - alpha; b1 = a1 = -2 * cw; b2 = a0 = 1 + alpha; break;
    case 5:
        b0 = 1 + alpha * A; b1 = a1 = -2 * cw; b2 = 1 - alpha * A;
        a0 = 1 + alpha / A; a2 = 1 - alpha / A;
        break;
    case 6:
        b0 = A * ((A + 1) - (A - 1) * cw + sa);
        b1 = 2 * A * ((A - 1) - (A + 1) * cw);
        b2 = A * ((A + 1) - (A - 1) * cw - sa);
        a0 = (A + 1) + (A - 1) * cw + sa;
        a1 = -2 * ((A - 1) + (A + 1) * cw);
        a2 = (A + 1) + (A - 1) * cw - sa;
        break;
    case 7:
        b0 = A * ((A + 1) + (A - 1) * cw + sa);
        b1 = -2 * A * ((A - 1) + (A + 1) * cw);
        b2 = A * ((A + 1) + (A - 1) * cw - sa);
        a0 = (A + 1) - (A - 1) * cw + sa;
        a1 = 2 * ((A - 1) - (A + 1) * cw);
        a2 = (A + 1) - (A - 1) * cw - sa;
        break;
    }
    s->b0 = b0 / a0;
    s->b1 = b1 / a0;
    s->b2 = b2 / a0;
    s->a1 = a1 / a0;
    s->a2 = a2 / a0;
}

static void bq_open(candy *c) {
    biquad *s = c->state;
    free(s->z);
    s->z = NULL;
    s->nch = 0;
    c->tail_len = c->sample_rate / 50;
}

/* Filters n frames of input 0 into out; live: follow the frequency/width/gain controls. */
static int bq_run(candy *c, jsc_buffer *out, int live) {
    biquad *s = c->state;
    int n = fx_frames(c, out->size);
    float **o = buf_frames(out, n);
    if (s->nch != out->nch) {
        free(s->z);
        s->z = calloc(2 * (size_t) out->nch + 1, sizeof(double));
        s->nch = out->nch;
    }
    for (int k = 0; k < n; k++) {
        if (live) {
            float f = ctl_at(c, 1, k, 1000.0f), q = ctl_at(c, 2, k, 0.707f), g = ctl_at(c, 3, k, 0.0f);
            if (f != s->freq || q != s->q || g != s->gain) bq_design(s, f, q, g, c->sample_rate);
        }
        for (int ch = 0; ch < out->nch; ch++) {
            double *z = s->z + 2 * ch, x = in_at(c, 0, ch, k);
            double y = s->b0 * x + z[0];
            z[0] = s->b1 * x - s->a1 * y + z[1];
            z[1] = s->b2 * x - s->a2 * y;
            if (fabs(z[0]) < 1e-30 && fabs(z[1]) < 1e-30) z[0] = z[1] = 0.0;   /* no denormals */
            o[ch][k] = (float) y;
        }
    }
    consume(c, n);
    return n;
}

static void bq_release(candy *c) {
    biquad *s = c->state;
    free(s->z);
    s->z = NULL;
}

/* Biquad: filters "input"; fill filterType; controls "frequency" (Hz, 1000), "width" (Q, 0.707)
   and "gain" (dB, 0), the coefficients remade whenever one changes. */
static void biquad_fill(candy *c, fill_params *p) {
    biquad *s = c->state;
    s->type = fp_int(p, "filterType", 0);
}

static void biquad_open(candy *c) {
    biquad *s = c->state;
    bq_open(c);
    s->freq = NAN;      /* designed at the first frame */
}

static int biquad_process(candy *c, jsc_buffer *out) { return bq_run(c, out, 1); }

const candy_ops biquad_ops = {
    .name = "Biquad", .streams = {"input", "frequency", "width", "gain", NULL}, .n_audio = 1,
    .state_size = sizeof(biquad), .fill = biquad_fill, .open = biquad_open,
    .process = biquad_process, .release = bq_release,
};

/* FixedBiquad: filters "input"; fill filterType, freq (Hz, 1000), width (Q, 0.707) and gain
   (dB, 0), fixed at fill time. */
static void fixed_fill(candy *c, fill_params *p) {
    biquad *s = c->state;
    s->filled = 1;
    s->type = fp_int(p, "filterType", 0);
    bq_design(s, fp_float(p, "freq", 1000.0f), fp_float(p, "width", 0.707f),
              fp_float(p, "gain", 0.0f), c->sample_rate);
}

static void fixed_open(candy *c) {
    biquad *s = c->state;
    if (!s->filled) fixed_fill(c, NULL);
    bq_open(c);
}

static int fixed_process(candy *c, jsc_buffer *out) { return bq_run(c, out, 0); }

const candy_ops fixed_biquad_ops = {
    .name = "FixedBiquad", .streams = {"input", NULL}, .n_audio = 1, .state_size = sizeof(biquad),
    .fill = fixed_fill, .open = fixed_open, .process = fixed_process, .release = bq_release,
};
