/*
 * Nibble factory with no declared streams; makeBufferContainer returns an empty container.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class MicrophoneIn extends NoInputNibbleFactory {}
