/*
 * Wavetable nibble factory, so its curry binds the MULT, ADD and FREQUENCY streams.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class Envelope<T> extends WavetableNibbleFactory<T> {
}
