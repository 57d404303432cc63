/* Routing: Splitter, Merger, Smasher. They move or combine channels of their audio inputs. */
#include <stdlib.h>
#include "jsc.h"

/* Splitter: stream "input"; gives the one channel chanOffset of it (clamped to its channels). */
static void splitter_fill(candy *c, fill_params *p) {
    *(int *) c->state = fp_int(p, "chanOffset", 0);
}

static int splitter_channels(candy *c) { return 1; }

static int splitter_process(candy *c, jsc_buffer *out) {
    int n = fx_frames(c, out->size), nch = in_channels(c, 0), ch = *(int *) c->state;
    ch = ch >= nch ? nch - 1 : ch;
    ch = ch < 0 ? 0 : ch;
    float *o = buf_frames(out, n)[0];
    for (int k = 0; k < n; k++) o[k] = in_at(c, 0, ch, k);
    consume(c, n);
    return n;
}

const candy_ops splitter_ops = {
    .name = "Splitter", .streams = {"input", NULL}, .n_audio = 1, .state_size = sizeof(int),
    .fill = splitter_fill, .channels = splitter_channels, .process = splitter_process,
};

/* Merger: streams "input1", "input2"; gives input1's channels followed by input2's. */
static int merger_channels(candy *c) {
    int n = in_channels(c, 0) + in_channels(c, 1);
    return n > 0 ? n : 1;
}

static int merger_process(candy *c, jsc_buffer *out) {
    int n = fx_frames(c, out->size), n1 = in_channels(c, 0);
    float **o = buf_frames(out, n);
    for (int ch = 0; ch < out->nch; ch++)
        for (int k = 0; k < n; k++)
            o[ch][k] = ch < n1 ? in_at(c, 0, ch, k) : in_at(c, 1, ch - n1, k);
    consume(c, n);
    return n;
}

const candy_ops merger_ops = {
    .name = "Merger", .streams = {"input1", "input2", NULL}, .n_audio = 2,
    .channels = merger_channels, .process = merger_process,
};

/* Smasher: streams "input1", "input2"; combines them sample by sample with smashop: 0 a + b,
   1 a * b, 2 a - b, 3 max(a, b), 4 min(a, b) (a from input1, b from input2; any other value gives
   a). Output has input1's channels; input2's channel is clamped to its own. */
static void smasher_fill(candy *c, fill_params *p) {
    *(int *) c->state = fp_int(p, "smashop", 0);
}

static int smasher_channels(candy *c) {
    int n = in_channels(c, 0);
    if (n <= 0) n = in_channels(c, 1);
    return n > 0 ? n : 1;
}

static int smasher_process(candy *c, jsc_buffer *out) {
    int n = fx_frames(c, out->size), op = *(int *) c->state;
    float **o = buf_frames(out, n);
    for (int ch = 0; ch < out->nch; ch++)
        for (int k = 0; k < n; k++) {
            float a = in_at(c, 0, ch, k), b = in_at(c, 1, ch, k);
            switch (op) {
            case 0: a += b; break;
            case 1: a *= b; break;
            case 2: a -= b; break;
            case 3: a = a > b ? a : b; break;
            case 4: a = a < b ? a : b; break;
            }
            o[ch][k] = a;
        }
    consume(c, n);
    return n;
}

const candy_ops smasher_ops = {
    .name = "Smasher", .streams = {"input1", "input2", NULL}, .n_audio = 2,
    .state_size = sizeof(int), .fill = smasher_fill, .channels = smasher_channels,
    .process = smasher_process,
};
