/*
 * Single-input nibble factory with no streams beyond the inherited INPUT.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class FixedBiquad<T> extends SingleInputNibbleFactory<T>{
}
