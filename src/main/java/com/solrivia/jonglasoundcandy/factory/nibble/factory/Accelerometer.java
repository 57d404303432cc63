/*
 * Nibble factory that declares no streams, so its buffer container comes out empty.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class Accelerometer<T> extends NoInputNibbleFactory<T> {
}
