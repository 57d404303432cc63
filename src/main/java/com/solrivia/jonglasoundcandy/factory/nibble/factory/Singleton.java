/*
 * Nibble factory that declares no streams, so its buffer container is empty.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class Singleton<T> extends NoInputNibbleFactory<T> {
}
