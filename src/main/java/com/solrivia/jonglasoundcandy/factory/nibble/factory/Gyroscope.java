/*
 * Nibble factory that declares no streams, so its buffer container stays empty.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class Gyroscope<T> extends NoInputNibbleFactory<T>{
}
