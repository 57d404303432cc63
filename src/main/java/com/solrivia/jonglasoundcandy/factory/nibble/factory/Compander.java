package com.solrivia.jonglasoundcandy.factory.nibble.factory;

//COMPANDER  INPUT
public class Compander<T> extends SingleInputNibbleFactory<T> {
}
