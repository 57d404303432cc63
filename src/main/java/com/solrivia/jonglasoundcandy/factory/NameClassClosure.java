/*
 * Pairs a key name with the class that is instantiated for that key.
 */
package com.solrivia.jonglasoundcandy.factory;

public class NameClassClosure<T> {
	String name = null;
	Class<? extends T> kls = null;
	public NameClassClosure(String name, Class kls) {
		super();
		this.name = name;
		this.kls = kls;
	}
	public String getName() {
		return name;
	}
	
	public Class<? extends T>  getKls() {
		return kls;
	}
}
