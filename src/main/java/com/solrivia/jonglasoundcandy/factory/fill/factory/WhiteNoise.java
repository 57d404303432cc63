/*
 * Declares nothing of its own and carries only the tokens its superclasses' constructors add.
 */
package com.solrivia.jonglasoundcandy.factory.fill.factory;

public class WhiteNoise extends Wavetable {
}
