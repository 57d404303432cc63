/*
 * Stand-in for the device's motion sensors (a device is not rebuilt here): Accelerometer and
 * Gyroscope read a phone lying still, gravity on z and no rotation. fill: sampleRate, mode (0 the
 * vector's length, 1..3 the x, y or z axis). They run free: out->size frames a call, always
 * finished, so they never hold a curry open.
 */
#include <math.h>
#include "jsc.h"

typedef struct { int mode; } sensor_state;

static const float at_rest[2][3] = {{0.0f, 0.0f, 9.81f}, {0.0f, 0.0f, 0.0f}};

static void sensor_fill(candy *c, fill_params *p) {
    ((sensor_state *) c->state)->mode = fp_int(p, "mode", 0);
}

static int sensor_channels(candy *c) { return 1; }

static int sensor_process(candy *c, jsc_buffer *out, int type) {
    int mode = ((sensor_state *) c->state)->mode;
    const float *v = at_rest[type];
    float x = mode >= 1 && mode <= 3 ? v[mode - 1] : sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    float **o = buf_frames(out, out->size);
    for (int ch = 0; ch < out->nch; ch++)
        for (int k = 0; k < out->size; k++) o[ch][k] = x;
    return out->size;
}

static int accelerometer_process(candy *c, jsc_buffer *out) { return sensor_process(c, out, 0); }
static int gyroscope_process(candy *c, jsc_buffer *out) { return sensor_process(c, out, 1); }
static int always(candy *c) { return 1; }

const candy_ops accelerometer_ops = {
    .name = "Accelerometer", .streams = {NULL}, .state_size = sizeof(sensor_state),
    .fill = sensor_fill, .channels = sensor_channels, .process = accelerometer_process,
    .finished = always,
};

const candy_ops gyroscope_ops = {
    .name = "Gyroscope", .streams = {NULL}, .state_size = sizeof(sensor_state),
    .fill = sensor_fill, .channels = sensor_channels, .process = gyroscope_process,
    .finished = always,
};
