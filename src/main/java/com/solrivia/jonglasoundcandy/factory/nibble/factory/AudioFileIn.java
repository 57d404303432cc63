/*
 * Wavetable nibble factory; its curry must bind the MULT, ADD and FREQUENCY streams.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class AudioFileIn<T> extends WavetableNibbleFactory<T> {

}
