/*
 * libjonglanativesoundcandy: the sound engine's native side. The Java classes under
 * com.solrivia.jonglasoundcandy declare their work native; this library holds the sample buffers
 * (JSCBuffer), the fill parameters and buffer containers a curry is built from, and each candy's
 * processing. Handles cross JNI as boxed java.lang.Long pointers (the Java side keeps them as T).
 */
#ifndef JSC_H
#define JSC_H

#include <jni.h>

/* A sample buffer: nch rows of frames; index frames are valid. size is the size asked for. */
typedef struct {
    int nch, size, cap, index;
    float **data;
} jsc_buffer;

jsc_buffer *buf_new(int size, int nch);
void buf_alloc(jsc_buffer *b, int nch, int size);
void buf_free(jsc_buffer *b);
void buf_reserve(jsc_buffer *b, int frames);
void buf_append(jsc_buffer *dst, const jsc_buffer *src);
void buf_shift(jsc_buffer *b, int frames);
/* Makes room for n frames, sets index to n and returns the rows to write them to. */
float **buf_frames(jsc_buffer *b, int n);

/* The "fill" of a curry entry: typed values by key. */
enum { FP_INT, FP_FLOAT, FP_FLOATS, FP_STRING };
typedef struct fp_entry {
    char *key;
    int type, i, n;
    float f, *floats;
    char *s;
    struct fp_entry *next;
} fp_entry;
typedef struct { fp_entry *head; } fill_params;

int fp_has(fill_params *p, const char *key);
int fp_int(fill_params *p, const char *key, int def);
float fp_float(fill_params *p, const char *key, float def);
/* The array under key (NULL if none); its length goes to n. */
const float *fp_floats(fill_params *p, const char *key, int *n);
const char *fp_string(fill_params *p, const char *key, const char *def);

/* The "nibble" of a curry entry: stream name -> the upstream candy's output buffer. */
typedef struct bc_entry {
    char *key;
    jsc_buffer *buf;
    struct bc_entry *next;
} bc_entry;
typedef struct { bc_entry *head; } buffer_container;

jsc_buffer *bc_get(buffer_container *c, const char *key);

#define CANDY_MAX_STREAMS 12

typedef struct candy candy;
typedef struct {
    const char *name;
    /* The streams the candy reads, NULL-terminated; the first n_audio are audio inputs that pace
       it, the rest are controls read sample by sample (the last value holds when one runs dry). */
    const char *streams[CANDY_MAX_STREAMS + 1];
    int n_audio;
    size_t state_size;
    void (*fill)(candy *c, fill_params *p);
    int (*channels)(candy *c);          /* output channels; NULL: those of the first input, or 1 */
    void (*open)(candy *c);             /* a new session: clear the state */
    int (*process)(candy *c, jsc_buffer *out);
    int (*finished)(candy *c);          /* NULL: dry (inputs and tail used up) */
    void (*close)(candy *c);
    void (*release)(candy *c);          /* frees what the state points to */
} candy_ops;

struct candy {
    const candy_ops *ops;
    int sample_rate;
    jsc_buffer *in[CANDY_MAX_STREAMS];  /* own queue of each connected stream, else NULL */
    float held[CANDY_MAX_STREAMS];      /* last value of each control */
    int tail, tail_len;                 /* frames still to give after the input ran dry */
    int dry;
    void *state;
};

/* Effects: the frames to make this call (the audio inputs' common length or, once they ran
   dry, the rest of the tail up to max); in_at gives 0 past the queued frames. */
int fx_frames(candy *c, int max);
float in_at(candy *c, int stream, int ch, int frame);
/* A control's value at frame, def when it is not connected. */
float ctl_at(candy *c, int stream, int frame, float def);
int connected(candy *c, int stream);
/* Drops n frames from each queue after a call, keeping each control's last value. */
void consume(candy *c, int n);
int in_channels(candy *c, int stream);

/* The candies: one ops table each. */
extern const candy_ops __attribute__((weak)) biquad_ops, fixed_biquad_ops, compander_ops, echo_ops, envelope_ops,
    white_noise_ops, saw_ops, sin_osc_ops, overdrive_ops, clip_ops, splitter_ops, merger_ops,
    smasher_ops, singleton_ops, reverb_ops, fft_ops, phase_vocoder_ops, pcm_file_in_ops,
    accelerometer_ops, gyroscope_ops;

#endif
