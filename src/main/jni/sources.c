/* Sources: WhiteNoise, Saw, SinOsc, Envelope, Singleton. They have no audio input and pace
   themselves; their output is mono. The oscillators and the envelope read the controls "mult"
   (default 1), "add" (default 0) and "frequency" and give wave * mult + add. With a control
   connected they make as many frames as their connected controls have queued (the shortest) and
   are finished once those gave nothing in the last call; with none connected they make out->size
   frames a call (the oscillators are then free-running and always finished, so an endless
   modulator never holds the curry open; the envelope runs to its end). */
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "jsc.h"

#define TWO_PI 6.283185307179586

enum { MULT, ADD, FREQ };

/* The frames to make this call: the shortest connected control's queue, or max when none is
   connected (*free_run is then set). */
static int src_frames(candy *c, int max, int *free_run) {
    int n = -1;
    for (int i = 0; c->ops->streams[i]; i++)
        if (c->in[i] && (n < 0 || c->in[i]->index < n)) n = c->in[i]->index;
    *free_run = n < 0;
    return n < 0 ? max : n;
}

/* ---- the oscillators ---- */

typedef struct {
    float phase0;           /* initialPhase, in periods */
    int repeats;            /* nRepeats: periods to make, 0 endless */
    double phase, made;     /* position in the period [0, 1), periods made so far */
    int done, starved, free_run;
    uint32_t rng;
} osc;

static void osc_fill(candy *c, fill_params *p) {
    osc *s = c->state;
    s->phase0 = fp_float(p, "initialPhase", 0.0f);
    s->repeats = fp_int(p, "nRepeats", 0);
}

static void osc_open(candy *c) {
    static uint32_t count;
    osc *s = c->state;
    s->phase = s->phase0 - floor(s->phase0);
    s->made = 0.0;
    s->done = s->starved = 0;
    s->free_run = 1;
    s->rng = (uint32_t) time(NULL) ^ (uint32_t) (uintptr_t) c ^ (++count * 2654435761u);
    if (!s->rng) s->rng = 1;
}

/* kind: 0 noise, 1 saw, 2 sine. */
static int osc_run(candy *c, jsc_buffer *out, int kind) {
    osc *s = c->state;
    int avail = src_frames(c, out->size, &s->free_run), n = 0;
    s->starved = !s->free_run && avail == 0;
    float *o = buf_frames(out, avail)[0];
    while (n < avail && !s->done) {
        double inc = ctl_at(c, FREQ, n, 440.0f) / (double) c->sample_rate, w;
        if (kind == 0) {
            s->rng ^= s->rng << 13;
            s->rng ^= s->rng >> 17;
            s->rng ^= s->rng << 5;
            w = (s->rng >> 8) * (2.0 / 16777215.0) - 1.0;
        } else if (kind == 1) {
            double x = s->phase + 0.5;
            w = 2.0 * (x - floor(x)) - 1.0;
        } else {
            w = sin(TWO_PI * s->phase);
        }
        o[n] = (float) w * ctl_at(c, MULT, n, 1.0f) + ctl_at(c, ADD, n, 0.0f);
        n++;
        s->phase += inc;
        s->phase -= floor(s->phase);
        s->made += fabs(inc);
        /* a hundredth of a frame's slack absorbs the rounding of the sums */
        if (s->repeats > 0 && s->made >= s->repeats - 0.01 * fabs(inc)) s->done = 1;
    }
    out->index = n;
    consume(c, avail);
    return n;
}

static int osc_finished(candy *c) {
    osc *s = c->state;
    return s->free_run || s->starved || s->done;
}

static int one_channel(candy *c) { return 1; }

/* WhiteNoise: uniform noise in [-1, 1]; nRepeats counts periods of "frequency" (default 440 Hz). */
static int noise_process(candy *c, jsc_buffer *out) { return osc_run(c, out, 0); }

/* Saw: rises from 0 at phase 0 to 1 just before phase 1/2, jumps to -1 and rises back to 0;
   initialPhase in periods (0..1), nRepeats periods to make (0 endless), frequency in Hz. */
static int saw_process(candy *c, jsc_buffer *out) { return osc_run(c, out, 1); }

/* SinOsc: sin(2 pi phase); initialPhase in periods (0..1), nRepeats periods (0 endless),
   frequency in Hz (default 440). */
static int sin_process(candy *c, jsc_buffer *out) { return osc_run(c, out, 2); }

#define OSC_OPS(nm, proc) \
    .name = nm, .streams = {"mult", "add", "frequency", NULL}, .n_audio = 0, \
    .state_size = sizeof(osc), .fill = osc_fill, .channels = one_channel, .open = osc_open, \
    .process = proc, .finished = osc_finished

const candy_ops white_noise_ops = { OSC_OPS("WhiteNoise", noise_process) };
const candy_ops saw_ops = { OSC_OPS("Saw", saw_process) };
const candy_ops sin_osc_ops = { OSC_OPS("SinOsc", sin_process) };

/* ---- Envelope ---- */

typedef struct {
    float *pts;             /* np (time s, value) pairs */
    int np, runs;
    float offset;           /* initialPhase: seconds skipped at the start of each run */
    double t;               /* time in the envelope, s */
    int run, done, starved, free_run;
} env;

static void env_fill(candy *c, fill_params *p) {
    env *s = c->state;
    int n;
    const float *pts = fp_floats(p, "points", &n);
    free(s->pts);
    s->np = pts ? n / 2 : 0;
    s->pts = s->np ? malloc(2 * s->np * sizeof(float)) : NULL;
    if (s->np) memcpy(s->pts, pts, 2 * s->np * sizeof(float));
    s->offset = fp_float(p, "initialPhase", 0.0f);
    if (s->offset < 0.0f) s->offset = 0.0f;
    s->runs = fp_int(p, "nRepeats", 1);
    if (s->runs < 1) s->runs = 1;
}

static void env_open(candy *c) {
    env *s = c->state;
    s->t = s->offset;
    s->run = 0;
    s->starved = 0;
    s->free_run = 1;
    s->done = s->np == 0 || s->offset >= s->pts[2 * s->np - 2];
}

/* Linear between the points; the first value before the first point, the last after the last. */
static float env_value(const env *s, double t) {
    const float *p = s->pts;
    if (t <= p[0]) return p[1];
    for (int i = 1; i < s->np; i++)
        if (t < p[2 * i])
            return p[2 * i - 1] + (p[2 * i + 1] - p[2 * i - 1]) * (float) ((t - p[2 * i - 2]) /
                                                                        (p[2 * i] - p[2 * i - 2]));
    return p[2 * s->np - 1];
}

/* Envelope: points = (time s, value) pairs, piecewise linear, lasting until the last point's time;
   initialPhase = seconds skipped at the start of each run; nRepeats = runs (0 or 1: once);
   "frequency" = rate factor (default 1, 2 runs twice as fast). Then 0 frames and finished. */
static int env_process(candy *c, jsc_buffer *out) {
    env *s = c->state;
    int avail = src_frames(c, out->size, &s->free_run), n = 0;
    s->starved = !s->free_run && avail == 0;
    float *o = buf_frames(out, avail)[0];
    double end = s->np ? s->pts[2 * s->np - 2] : 0.0;
    while (n < avail && !s->done) {
        o[n] = env_value(s, s->t) * ctl_at(c, MULT, n, 1.0f) + ctl_at(c, ADD, n, 0.0f);
        s->t += ctl_at(c, FREQ, n, 1.0f) / (double) c->sample_rate;
        n++;
        if (s->t >= end - 0.01 / c->sample_rate) {
            if (++s->run >= s->runs) s->done = 1;
            else s->t = s->offset + (s->t - end);
        }
    }
    out->index = n;
    consume(c, avail);
    return n;
}

static int env_finished(candy *c) {
    env *s = c->state;
    return s->done || s->starved;
}

static void env_release(candy *c) {
    env *s = c->state;
    free(s->pts);
    s->pts = NULL;
    s->np = 0;
}

const candy_ops envelope_ops = {
    .name = "Envelope", .streams = {"mult", "add", "frequency", NULL}, .n_audio = 0,
    .state_size = sizeof(env), .fill = env_fill, .channels = one_channel, .open = env_open,
    .process = env_process, .finished = env_finished, .release = env_release,
};

/* ---- Singleton ---- */

typedef struct {
    int start;
    float value;
    long made;
} single;

static void single_fill(candy *c, fill_params *p) {
    single *s = c->state;
    s->start = fp_int(p, "startAfterNSamples", 0);
    s->value = fp_float(p, "value", 0.0f);
}

static void single_open(candy *c) { ((single *) c->state)->made = 0; }

/* Singleton: startAfterNSamples zeros, then the constant value; free-running, always finished. */
static int single_process(candy *c, jsc_buffer *out) {
    single *s = c->state;
    int n = out->size;
    float *o = buf_frames(out, n)[0];
    for (int k = 0; k < n; k++, s->made++) o[k] = s->made < s->start ? 0.0f : s->value;
    return n;
}

static int always_finished(candy *c) { return 1; }

const candy_ops singleton_ops = {
    .name = "Singleton", .streams = {NULL}, .n_audio = 0, .state_size = sizeof(single),
    .fill = single_fill, .channels = one_channel, .open = single_open, .process = single_process,
    .finished = always_finished,
};
