/*
 * Wavetable nibble factory taking the MULT, ADD and FREQUENCY streams.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class WhiteNoise<T> extends WavetableNibbleFactory<T> {
}
