package com.solrivia.jonglasoundcandy.factory.nibble.factory;

//ECHO  INPUT
public class Echo<T> extends SingleInputNibbleFactory<T>{
}
