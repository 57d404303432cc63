/*
 * Single-input nibble factory declaring just the INPUT stream for its curry to bind.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class AudioFileOut extends SingleInputNibbleFactory {
}
