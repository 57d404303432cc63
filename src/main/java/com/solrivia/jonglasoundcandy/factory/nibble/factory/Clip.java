/*
 * Single-input nibble factory; its curry must bind the INPUT stream to a candy.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class Clip<T> extends SingleInputNibbleFactory<T> {
}
