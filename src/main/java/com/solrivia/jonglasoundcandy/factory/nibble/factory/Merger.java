/*
 * Two-input nibble factory; its curry must bind both INPUT1 and INPUT2.
 */
package com.solrivia.jonglasoundcandy.factory.nibble.factory;

public class Merger extends TwoInputNibbleFactory {
}
