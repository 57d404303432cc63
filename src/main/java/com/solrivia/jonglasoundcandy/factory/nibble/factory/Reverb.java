/*
 * Single-input nibble factory declaring only the INPUT stream.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class Reverb<T> extends SingleInputNibbleFactory<T> {
}
