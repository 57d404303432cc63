/* Spectral: FFT, PhaseVocoder. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "jsc.h"

#define TWO_PI 6.283185307179586

/* ---- a radix-2 complex FFT ---- */

typedef struct { int n; float *cs, *sn; } fft_plan;   /* size and twiddles e^(-2 pi i k / n) */

/* The power of two at least n (def when n < 2), within [4, 65536]. */
static int pow2_size(int n, int def) {
    int p = 4;
    if (n < 2) n = def;
    while (p < n && p < 65536) p <<= 1;
    return p;
}

static void fft_init(fft_plan *f, int n) {
    f->n = n;
    f->cs = malloc(n / 2 * sizeof(float));
    f->sn = malloc(n / 2 * sizeof(float));
    for (int k = 0; k < n / 2; k++) {
        f->cs[k] = (float) cos(TWO_PI * k / n);
        f->sn[k] = (float) -sin(TWO_PI * k / n);
    }
}

static void fft_free(fft_plan *f) {
    free(f->cs);
    free(f->sn);
    f->cs = f->sn = NULL;
}

/* In place; the inverse is unscaled (divide by n). */
static void fft_run(const fft_plan *f, float *re, float *im, int inverse) {
    int n = f->n;
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1)
        for (int i = 0, half = len / 2, step = n / len; i < n; i += len)
            for (int k = 0; k < half; k++) {
                float wr = f->cs[k * step], wi = inverse ? -f->sn[k * step] : f->sn[k * step];
                int a = i + k, b = a + half;
                float xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                re[b] = re[a] - xr;
                im[b] = im[a] - xi;
                re[a] += xr;
                im[a] += xi;
            }
}

/* Periodic windows: 0 rectangular, 1 Hann, 2 Hamming. */
static float *make_window(int n, int type) {
    float *w = malloc(n * sizeof(float));
    for (int i = 0; i < n; i++) {
        double c = cos(TWO_PI * i / n);
        w[i] = type == 1 ? (float) (0.5 - 0.5 * c) : type == 2 ? (float) (0.54 - 0.46 * c) : 1.0f;
    }
    return w;
}

/* ---- FFT ---- */

typedef struct {
    int n, wtype, nch, fill;
    fft_plan plan;
    float *win, *re, *im, *block;       /* block: nch rows of n input frames, fill of them valid */
    float wsum;
} fft_state;

static void fft_release(candy *c) {
    fft_state *s = c->state;
    fft_free(&s->plan);
    free(s->win);
    free(s->re);
    free(s->im);
    free(s->block);
    s->win = s->re = s->im = s->block = NULL;
    s->nch = 0;
}

/* FFT: a magnitude spectrum stream. For every N input frames (per channel) it outputs the N/2
   magnitudes of the windowed block's bins 0..N/2-1 as N/2 frames, scaled so that a full-scale
   sine peaks near 1; a partial last block is zero-padded. fill: N (power of two, 1024),
   windowType (0 rectangular, 1 Hann (default), 2 Hamming); stream: input. */
static void fft_fill(candy *c, fill_params *p) {
    fft_state *s = c->state;
    fft_release(c);
    s->n = pow2_size(fp_int(p, "N", 1024), 1024);
    s->wtype = fp_int(p, "windowType", 1);
    c->tail_len = s->n - 1;
}

static void fft_open(candy *c) {
    fft_state *s = c->state;
    s->fill = 0;
}

static int fft_process(candy *c, jsc_buffer *out) {
    fft_state *s = c->state;
    if (!s->n) {
        s->n = 1024;
        s->wtype = 1;
        c->tail_len = s->n - 1;
    }
    int n = s->n, h = n / 2, nch = out->nch;
    if (!s->win) {
        fft_init(&s->plan, n);
        s->win = make_window(n, s->wtype);
        s->re = malloc(n * sizeof(float));
        s->im = malloc(n * sizeof(float));
        s->wsum = 0.0f;
        for (int i = 0; i < n; i++) s->wsum += s->win[i];
    }
    if (!s->block || s->nch != nch) {
        free(s->block);
        s->block = calloc((size_t) (nch > 0 ? nch : 1) * n, sizeof(float));
        s->nch = nch;
        s->fill = 0;
    }
    /* once input is dry the tail pads the partial block to n (or ends when there is none) */
    int m = fx_frames(c, s->fill ? n - s->fill : n - 1), made = 0;
    float **o = buf_frames(out, (s->fill + m) / n * h);
    for (int k = 0; k < m; k++) {
        for (int ch = 0; ch < nch; ch++) s->block[(size_t) ch * n + s->fill] = in_at(c, 0, ch, k);
        if (++s->fill < n) continue;
        for (int ch = 0; ch < nch; ch++) {
            const float *x = s->block + (size_t) ch * n;
            for (int i = 0; i < n; i++) {
                s->re[i] = x[i] * s->win[i];
                s->im[i] = 0.0f;
            }
            fft_run(&s->plan, s->re, s->im, 0);
            for (int i = 0; i < h; i++)
                o[ch][made + i] = (i ? 2.0f : 1.0f) * hypotf(s->re[i], s->im[i]) / s->wsum;
        }
        made += h;
        s->fill = 0;
    }
    consume(c, m);
    return made;
}

const candy_ops fft_ops = {
    .name = "FFT", .streams = {"input", NULL}, .n_audio = 1, .state_size = sizeof(fft_state),
    .fill = fft_fill, .open = fft_open, .process = fft_process, .release = fft_release,
};

/* ---- PhaseVocoder ---- */

enum { PV_IN, PV_PITCH, PV_GAIN, PV_FLOW, PV_FHI, PV_LOWF, PV_HIF, PV_DBLOW, PV_DBHI, PV_WARP,
       PV_HARM, PV_THRESH };

typedef struct {
    int n, ha, hs, wtype, filt, nch, fill, first, ready;
    float tf;                           /* the stretch actually made: hs / ha */
    long skip, nin, made, given;        /* output frames to drop; real input taken; made; given */
    fft_plan plan;
    float *win, *wsum;                  /* window; overlap-added squared windows (n) */
    float *fifo, *ola;                  /* nch rows of n: input frames, output accumulator */
    float *last, *acc;                  /* nch rows of n/2+1: analysis / synthesis phases */
    float *re, *im, *mag, *frq, *pha, *yr, *yi, *smag, *env;   /* work */
    int *own;
} pv_state;

static void pv_free(pv_state *s) {
    fft_free(&s->plan);
    float **f[] = {&s->win, &s->wsum, &s->fifo, &s->ola, &s->last, &s->acc, &s->re, &s->im, &s->mag,
                   &s->frq, &s->pha, &s->yr, &s->yi, &s->smag, &s->env};
    for (size_t i = 0; i < sizeof f / sizeof f[0]; i++) {
        free(*f[i]);
        *f[i] = NULL;
    }
    free(s->own);
    s->own = NULL;
    s->ready = 0;
}

static void pv_release(candy *c) { pv_free(c->state); }

/* PhaseVocoder: STFT analysis, per-bin true frequencies, pitch shift (each spectral peak with its
   region moves to its frequency * ratio, phases locked to the peak), spectral edits, resynthesis
   by overlap-add normalised by the summed squared windows. Per channel. fill: N (FFT size, power
   of two, 1024), framesPerSec (analysis frames per second: hop = sampleRate / framesPerSec, at
   most N/2 and N/2/tfactor; 0: hop = N/4),
   filttype (0 none, 1 band-pass keeping freqlow..freqhi, 2 band-stop removing them), tfactor
   (time stretch: output hop = analysis hop * tfactor, 1), windowType (0 rectangular, 1 Hann
   (default), 2 Hamming). Streams (read once per analysis frame): input; pitchSemitones (0);
   dBgain (0); freqlow, freqhi (Hz, 0 and sampleRate/2); lowfreq, hifreq (Hz: bins below lowfreq
   get dBlow, above hifreq get dBhi; 0 and sampleRate/2); dBlow, dBhi (dB, 0); warpshape (ratio
   the spectral envelope is moved by, 1 none); harmadd (0..1, amount of an added octave-up
   copy, 0); dBthreshfac (dB under the frame's peak below which bins are zeroed, -200). */
static void pv_fill(candy *c, fill_params *p) {
    pv_state *s = c->state;
    pv_free(s);
    s->n = pow2_size(fp_int(p, "N", 1024), 1024);
    s->filt = fp_int(p, "filttype", 0);
    s->wtype = fp_int(p, "windowType", 1);
    int n = s->n, fps = fp_int(p, "framesPerSec", 0);
    int ha = fps > 0 ? (int) lroundf((float) c->sample_rate / fps) : n / 4;
    float tf = fp_float(p, "tfactor", 1.0f);
    tf = tf > 0.0f ? fminf(fmaxf(tf, 0.05f), 20.0f) : 1.0f;
    if (ha < 1) ha = 1;
    if (ha > n / 2) ha = n / 2;
    if (ha * tf > n / 2) ha = (int) (n / 2 / tf) > 0 ? (int) (n / 2 / tf) : 1;   /* keep overlap */
    s->ha = ha;
    s->hs = (int) lroundf(ha * tf) > 0 ? (int) lroundf(ha * tf) : 1;
    s->tf = (float) s->hs / s->ha;
    c->tail_len = n / 2 + (int) ceilf(n / (2.0f * s->tf)) + 2 * s->ha;
}

static void pv_setup(candy *c, int nch) {
    pv_state *s = c->state;
    int n = s->n ? s->n : 1024, h = n / 2 + 1, rows = nch > 0 ? nch : 1;
    if (!s->n) {
        s->n = n;
        s->ha = s->hs = n / 4;
        s->tf = 1.0f;
        s->wtype = 1;
        c->tail_len = n + n / 2;
    }
    pv_free(s);
    fft_init(&s->plan, n);
    s->win = make_window(n, s->wtype);
    s->wsum = calloc(n, sizeof(float));
    s->fifo = calloc((size_t) rows * n, sizeof(float));
    s->ola = calloc((size_t) rows * n, sizeof(float));
    s->last = calloc((size_t) rows * h, sizeof(float));
    s->acc = calloc((size_t) rows * h, sizeof(float));
    float **w[] = {&s->re, &s->im, &s->mag, &s->frq, &s->pha, &s->yr, &s->yi, &s->smag, &s->env};
    for (size_t i = 0; i < sizeof w / sizeof w[0]; i++) *w[i] = calloc(n + 1, sizeof(float));
    s->own = calloc(h, sizeof(int));
    s->nch = nch;
    s->fill = n - s->ha;               /* zeros first: the first frame is ready after one hop */
    s->first = 1;
    s->skip = lroundf((n / 2.0f - s->ha) * s->tf + n / 2.0f);   /* where input time 0 lands */
    s->nin = s->made = s->given = 0;
    s->ready = 1;
}

static void pv_open(candy *c) { ((pv_state *) c->state)->ready = 0; }

static float db(float x) { return powf(10.0f, x / 20.0f); }

/* Each bin's spectral peak (own), found by walking uphill over the magnitudes. */
static void pv_peaks(pv_state *s) {
    int h = s->n / 2;
    for (int k = 0; k <= h; k++) {                     /* peaks and left-leaning bins */
        int up = k;
        if (k > 0 && s->mag[k - 1] > s->mag[up]) up = k - 1;
        if (k < h && s->mag[k + 1] > s->mag[up]) up = k + 1;
        s->own[k] = up == k ? k : up == k - 1 ? s->own[k - 1] : -1;
    }
    for (int k = h; k >= 0; k--)                       /* right-leaning bins */
        if (s->own[k] < 0) s->own[k] = s->own[k + 1];
}

/* Adds g times the spectrum pitch-shifted by ratio to yr/yi: each peak's region moves by the
   (fractional) number of bins that takes the peak's true frequency f to f * ratio, split between
   the two nearest bins. Phases are locked to the peak's: the peak advances its last synthesis
   phase (acc, at its target) by its new frequency over the output hop, the region's bins keep
   their analysed offsets from the peak. */
static void pv_shift(pv_state *s, const float *acc, float ratio, float g) {
    int h = s->n / 2;
    double adv = TWO_PI * s->hs / s->n;
    for (int k = 0; k <= h; k++) {
        int p = s->own[k], t, tp;
        float d = s->frq[p] * (ratio - 1.0f), x = k + d, fr, th, m = s->mag[k] * g;
        if (x < 0.0f || x > h || m <= 0.0f) continue;
        t = (int) x;
        fr = x - t;
        tp = (int) lroundf(p + d);
        tp = tp < 0 ? 0 : tp > h ? h : tp;
        th = s->first ? s->pha[k]
                      : (float) (acc[tp] + adv * s->frq[p] * ratio + s->pha[k] - s->pha[p]);
        s->yr[t] += (1.0f - fr) * m * cosf(th);
        s->yi[t] += (1.0f - fr) * m * sinf(th);
        if (t < h) {
            s->yr[t + 1] += fr * m * cosf(th);
            s->yi[t + 1] += fr * m * sinf(th);
        }
    }
}

/* Moves the spectral envelope by the ratio w: the envelope is the log magnitude spectrum smoothed
   by keeping its cepstrum below lifter quefrencies (in samples); each bin j gets the envelope's
   value at j / w in place of its own. */
static void pv_warp(pv_state *s, float w, int lifter) {
    int n = s->n, h = n / 2;
    float fl = 1e-20f;
    for (int j = 0; j <= h; j++) fl = fmaxf(fl, s->smag[j] * 1e-4f);
    for (int j = 0; j <= h; j++) {
        s->re[j] = logf(s->smag[j] + fl);
        s->im[j] = 0.0f;
        if (j > 0 && j < h) {
            s->re[n - j] = s->re[j];
            s->im[n - j] = 0.0f;
        }
    }
    fft_run(&s->plan, s->re, s->im, 0);                /* the cepstrum (times n) */
    for (int q = lifter; q <= n - lifter; q++) s->re[q] = s->im[q] = 0.0f;
    fft_run(&s->plan, s->re, s->im, 1);                /* the smoothed log spectrum (times n) */
    for (int j = 0; j <= h; j++) s->env[j] = s->re[j] / n;
    for (int j = 0; j <= h; j++) {
        float x = j / w, e = s->env[h];
        if (x < h) {
            int i = (int) x;
            e = s->env[i] + (x - i) * (s->env[i + 1] - s->env[i]);
        }
        s->smag[j] *= expf(fminf(fmaxf(e - s->env[j], -7.0f), 7.0f));   /* within 60 dB */
    }
}

/* One analysis/synthesis frame for every channel; the controls are read at input frame k. */
static void pv_frame(candy *c, int k) {
    pv_state *s = c->state;
    int n = s->n, h = n / 2;
    float sr = c->sample_rate, bin_hz = sr / n;
    int lifter = (int) (sr / 700) < h / 2 ? (int) (sr / 700) : h / 2;   /* envelope detail ~700 Hz */
    float ratio = powf(2.0f, ctl_at(c, PV_PITCH, k, 0.0f) / 12.0f);
    float gain = db(ctl_at(c, PV_GAIN, k, 0.0f)), harm = ctl_at(c, PV_HARM, k, 0.0f);
    float flow = ctl_at(c, PV_FLOW, k, 0.0f), fhi = ctl_at(c, PV_FHI, k, sr / 2);
    float lowf = ctl_at(c, PV_LOWF, k, 0.0f), hif = ctl_at(c, PV_HIF, k, sr / 2);
    float glow = db(ctl_at(c, PV_DBLOW, k, 0.0f)), ghi = db(ctl_at(c, PV_DBHI, k, 0.0f));
    float warp = ctl_at(c, PV_WARP, k, 1.0f), thresh = db(ctl_at(c, PV_THRESH, k, -200.0f));
    ratio = fminf(fmaxf(ratio, 1.0f / 16), 16.0f);
    for (int ch = 0; ch < s->nch; ch++) {
        float *x = s->fifo + (size_t) ch * n, *last = s->last + (size_t) ch * (h + 1);
        float *acc = s->acc + (size_t) ch * (h + 1), *ola = s->ola + (size_t) ch * n, peak = 0.0f;
        for (int i = 0; i < n; i++) {                  /* zero-phase: the frame's centre at 0 */
            int j = (i + h) % n;
            s->re[i] = x[j] * s->win[j];
            s->im[i] = 0.0f;
        }
        fft_run(&s->plan, s->re, s->im, 0);
        for (int j = 0; j <= h; j++) {
            float ph = atan2f(s->im[j], s->re[j]);
            double d = ph - last[j] - TWO_PI * j * s->ha / n;
            d -= TWO_PI * floor(d / TWO_PI + 0.5);
            s->frq[j] = s->first ? j : (float) (j + d * n / (TWO_PI * s->ha));   /* in bins */
            s->mag[j] = hypotf(s->re[j], s->im[j]);
            s->pha[j] = last[j] = ph;
            s->yr[j] = s->yi[j] = 0.0f;
        }
        pv_peaks(s);
        pv_shift(s, acc, ratio, 1.0f);
        if (harm > 0.0f) pv_shift(s, acc, 2.0f * ratio, harm);
        for (int j = 0; j <= h; j++) {
            s->smag[j] = hypotf(s->yr[j], s->yi[j]);
            acc[j] = atan2f(s->yi[j], s->yr[j]);
            if (s->smag[j] > peak) peak = s->smag[j];
        }
        for (int j = 0; j <= h; j++)
            if (s->smag[j] < peak * thresh) s->smag[j] = 0.0f;
        if (warp > 0.0f && fabsf(warp - 1.0f) > 1e-4f) pv_warp(s, warp, lifter);
        for (int j = 0; j <= h; j++) {
            float f = j * bin_hz, m = s->smag[j] * gain;
            if ((s->filt == 1 && (f < flow || f > fhi)) || (s->filt == 2 && f >= flow && f <= fhi))
                m = 0.0f;
            if (f < lowf) m *= glow;
            if (f > hif) m *= ghi;
            s->re[j] = m * cosf(acc[j]);
            s->im[j] = m * sinf(acc[j]);
            if (j > 0 && j < h) {
                s->re[n - j] = s->re[j];
                s->im[n - j] = -s->im[j];
            }
        }
        fft_run(&s->plan, s->re, s->im, 1);
        for (int i = 0; i < n; i++) ola[i] += s->re[(i + h) % n] / n * s->win[i];
    }
    for (int i = 0; i < n; i++) s->wsum[i] += s->win[i] * s->win[i];
    s->first = 0;
}

static int pv_process(candy *c, jsc_buffer *out) {
    pv_state *s = c->state;
    if (!s->ready || s->nch != out->nch) pv_setup(c, out->nch);
    int real = c->in[PV_IN] && c->in[PV_IN]->index > 0, n = s->n, nch = s->nch, got = 0;
    int m = fx_frames(c, out->size);
    float wfloor = 0.0f;
    for (int i = 0; i < n; i++) wfloor += s->win[i] * s->win[i];
    wfloor *= 0.1f / s->hs;                            /* a tenth of the steady sum */
    if (real) s->nin += m;
    long want = real ? -1 : lround((double) s->nin * s->tf);   /* tail: up to the stretched length */
    for (int k = 0; k < m; k++) {
        for (int ch = 0; ch < nch; ch++) s->fifo[(size_t) ch * n + s->fill] = in_at(c, PV_IN, ch, k);
        if (++s->fill < n) continue;
        pv_frame(c, k);
        for (int i = 0; i < s->hs; i++, s->made++) {
            if (s->made < s->skip || (want >= 0 && s->given >= want)) continue;
            buf_reserve(out, got + 1);
            for (int ch = 0; ch < nch; ch++)
                out->data[ch][got] = s->ola[(size_t) ch * n + i] / fmaxf(s->wsum[i], wfloor);
            got++;
            s->given++;
        }
        for (int ch = 0; ch < nch; ch++) {
            float *x = s->fifo + (size_t) ch * n, *o = s->ola + (size_t) ch * n;
            memmove(x, x + s->ha, (n - s->ha) * sizeof(float));
            memmove(o, o + s->hs, (n - s->hs) * sizeof(float));
            memset(o + n - s->hs, 0, s->hs * sizeof(float));
        }
        memmove(s->wsum, s->wsum + s->hs, (n - s->hs) * sizeof(float));
        memset(s->wsum + n - s->hs, 0, s->hs * sizeof(float));
        s->fill = n - s->ha;
    }
    consume(c, m);
    buf_frames(out, got);
    return got;
}

const candy_ops phase_vocoder_ops = {
    .name = "PhaseVocoder",
    .streams = {"input", "pitchSemitones", "dBgain", "freqlow", "freqhi", "lowfreq", "hifreq", "dBlow",
                "dBhi", "warpshape", "harmadd", "dBthreshfac", NULL},
    .n_audio = 1, .state_size = sizeof(pv_state), .fill = pv_fill, .open = pv_open,
    .process = pv_process, .release = pv_release,
};
