/* PCMFileIn: plays a raw PCM file as the app's FileEncoderCandy writes it: 32-bit IEEE floats,
   interleaved by frame (frame i, channel ch at float i * nChannels + ch), big-endian unless told. */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "jsc.h"

enum { MULT, ADD, FREQ };

typedef struct {
    char *name;
    int nch, big, start, plays;
    float skip_s;
    FILE *f;
    long skip, len;         /* frames skipped at the start of each play, frames per play */
    long made;              /* frames given, the leading zeros included */
    int play, done;
    double pos;             /* read position in the play, frames */
    long ia;                /* the frame in cur; nxt holds the one after it */
    float *cur, *nxt;
} pcm_in;

static void pcm_close(candy *c) {
    pcm_in *s = c->state;
    if (s->f) fclose(s->f);
    s->f = NULL;
}

/* fileName; nChannels (default 1); endianness 1 big (default), 0 little (audio.format.ByteOrder);
   startAfterNSamples zeros first; nRepeats plays (0 or 1: once); initialPhase seconds skipped at
   the start of each play. Controls: "mult" gain (1), "add" (0), "frequency" playback rate (1). */
static void pcm_fill(candy *c, fill_params *p) {
    pcm_in *s = c->state;
    free(s->name);
    s->name = strdup(fp_string(p, "fileName", ""));
    s->nch = fp_int(p, "nChannels", 1);
    if (s->nch < 1) s->nch = 1;
    s->big = fp_int(p, "endianness", 1) != 0;
    s->start = fp_int(p, "startAfterNSamples", 0);
    s->plays = fp_int(p, "nRepeats", 1);
    if (s->plays < 1) s->plays = 1;
    s->skip_s = fp_float(p, "initialPhase", 0.0f);
    free(s->cur);
    s->cur = calloc(2 * s->nch, sizeof(float));
    s->nxt = s->cur + s->nch;
}

static int pcm_channels(candy *c) {
    pcm_in *s = c->state;
    return s->nch > 0 ? s->nch : 1;
}

/* Reads the next frame into dst (zeros if the file falls short). */
static void pcm_read(pcm_in *s, float *dst) {
    unsigned char b[4];
    for (int ch = 0; ch < s->nch; ch++) {
        uint32_t u = 0;
        if (fread(b, 1, 4, s->f) == 4)
            u = s->big ? (uint32_t) b[0] << 24 | (uint32_t) b[1] << 16 | (uint32_t) b[2] << 8 | b[3]
                       : (uint32_t) b[3] << 24 | (uint32_t) b[2] << 16 | (uint32_t) b[1] << 8 | b[0];
        memcpy(dst + ch, &u, 4);
    }
}

/* Moves on one frame: cur takes nxt, nxt the next frame (or stays the last one at the end). */
static void pcm_step(pcm_in *s) {
    memcpy(s->cur, s->nxt, s->nch * sizeof(float));
    if (++s->ia + 1 < s->len) pcm_read(s, s->nxt);
}

/* Back to the start of a play. */
static void pcm_rewind(pcm_in *s) {
    fseek(s->f, s->skip * s->nch * 4L, SEEK_SET);
    s->ia = 0;
    pcm_read(s, s->cur);
    if (s->len > 1) pcm_read(s, s->nxt);
    else memcpy(s->nxt, s->cur, s->nch * sizeof(float));
}

static void pcm_open(candy *c) {
    pcm_in *s = c->state;
    pcm_close(c);
    s->made = 0;
    s->play = 0;
    s->pos = 0.0;
    s->len = 0;
    s->f = s->name && s->cur ? fopen(s->name, "rb") : NULL;
    s->done = s->f == NULL;
    if (!s->f) return;
    s->skip = s->skip_s > 0.0f ? (long) (s->skip_s * c->sample_rate + 0.5f) : 0;
    fseek(s->f, 0, SEEK_END);
    long size = ftell(s->f);
    s->len = (size > 0 ? size / (4L * s->nch) : 0) - s->skip;
    if (s->len > 0) pcm_rewind(s);
}

/* Up to out->size frames a call: the leading zeros, then the file, linearly interpolated at the
   playback rate, times mult plus add; 0 frames and finished after the last play. */
static int pcm_process(candy *c, jsc_buffer *out) {
    pcm_in *s = c->state;
    if (!s->f) s->done = 1;
    int n = s->done ? 0 : out->size, k = 0;
    float **o = buf_frames(out, n);
    for (; k < n && !s->done; k++, s->made++) {
        if (s->made < s->start) {
            for (int ch = 0; ch < s->nch; ch++) o[ch][k] = 0.0f;
            continue;
        }
        if (s->len <= 0) {
            s->done = 1;
            break;
        }
        while ((long) s->pos > s->ia) pcm_step(s);
        float fr = (float) (s->pos - s->ia), mult = ctl_at(c, MULT, k, 1.0f);
        float add = ctl_at(c, ADD, k, 0.0f), rate = ctl_at(c, FREQ, k, 1.0f);
        for (int ch = 0; ch < s->nch; ch++)
            o[ch][k] = (s->cur[ch] + (s->nxt[ch] - s->cur[ch]) * fr) * mult + add;
        s->pos += rate > 0.0f ? rate : 0.0f;
        if (s->pos >= s->len) {
            if (++s->play >= s->plays) {
                s->done = 1;
            } else {
                s->pos -= s->len;
                pcm_rewind(s);
            }
        }
    }
    out->index = k;
    consume(c, k);
    return k;
}

static int pcm_finished(candy *c) { return ((pcm_in *) c->state)->done; }

static void pcm_release(candy *c) {
    pcm_in *s = c->state;
    pcm_close(c);
    free(s->name);
    free(s->cur);
    s->name = NULL;
    s->cur = s->nxt = NULL;
}

const candy_ops pcm_file_in_ops = {
    .name = "PCMFileIn", .streams = {"mult", "add", "frequency", NULL}, .n_audio = 0,
    .state_size = sizeof(pcm_in), .fill = pcm_fill, .channels = pcm_channels, .open = pcm_open,
    .process = pcm_process, .finished = pcm_finished, .close = pcm_close, .release = pcm_release,
};
