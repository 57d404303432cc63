/*
 * Converts audio samples between floats in -1..1 and 16-bit shorts, scaling by Short.MAX_VALUE
 * both ways and clamping each result to its range. Float to short rounds each scaled value up or
 * down at random using one shared Random. The row methods apply the single-array methods to each
 * row.
 */
package audio;

import java.util.Random;

public final class SampleConverter {
  private static final Random random = new Random();

  public static short[] toShortSamples(float[] floatSamples) {
    short[] shortSamples = new short[floatSamples.length];
    for (int i = 0; i < floatSamples.length; i++) {
      float scaledSample = floatSamples[i] * Short.MAX_VALUE;
      float floor = (float) Math.floor(scaledSample);
      float decimalPart = scaledSample - floor;
      // round up or down at random, weighted by the fractional part
      int sample;
      // nextFloat is uniform in [0, 1), so the value rounds up with probability equal to its
      // fraction: 0.25 * 32767 = 8191.75 gives 8192 about 75% of the time and 8191 otherwise.
      if (decimalPart < random.nextFloat()) {
        sample = (int) floor;
      } else {
        sample = (int) (floor + 1.0);
      }
      if (sample > Short.MAX_VALUE) {
        sample = Short.MAX_VALUE;
      }
      if (sample < Short.MIN_VALUE) {
        sample = Short.MIN_VALUE;
      }
      shortSamples[i] = (short) sample;
    }
    return shortSamples;
  }

  public static short[][] toShortSampleRows(float[][] floatSampleRows) {
    short[][] shortSampleRows = new short[floatSampleRows.length][];
    for (int i = 0; i < floatSampleRows.length; i++) {
      shortSampleRows[i] = toShortSamples(floatSampleRows[i]);
    }
    return shortSampleRows;
  }

  public static float[] toFloatSamples(short[] shortSamples) {
    float[] floatSamples = new float[shortSamples.length];
    for (int i = 0; i < shortSamples.length; i++) {
      float floatSample = (float) shortSamples[i] / Short.MAX_VALUE;
      if (floatSample > 1.0) {
        floatSample = 1;
      }
      // Short.MIN_VALUE gives -32768 / 32767, about -1.00003, so it lands here and becomes exactly
      // -1.
      if (floatSample < -1.0) {
        floatSample = -1;
      }
      floatSamples[i] = floatSample;
    }
    return floatSamples;
  }

  public static float[][] toFloatSampleRows(short[][] shortSampleRows) {
    float[][] floatSampleRows = new float[shortSampleRows.length][];
    for (int i = 0; i < shortSampleRows.length; i++) {
      floatSampleRows[i] = toFloatSamples(shortSampleRows[i]);
    }
    return floatSampleRows;
  }
}
