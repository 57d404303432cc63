package com.solrivia.jonglasoundcandy.factory.nibble.factory;

//SMASHER  INPUT1 INPUT2
public class Smasher<T> extends TwoInputNibbleFactory<T> {
}
