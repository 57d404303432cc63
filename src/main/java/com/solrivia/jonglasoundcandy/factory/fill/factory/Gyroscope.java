/*
 * Relies wholly on LiveInput, so its fill needs SAMPLERATE and MODE.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

public class Gyroscope extends LiveInput {
	public Gyroscope() {
	}
}
