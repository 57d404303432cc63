/*
 * Base for sound units backed by native code. The constructor obtains a handle from create, and
 * each interface method forwards to a native call on that handle, passing the native pointer of
 * the parameter object it receives. Subclasses redeclare the natives so that each type binds its
 * own implementations. clearBuffer is the release step and must run before the object is
 * collected, since finalize throws otherwise.
 */
package com.solrivia.jonglasoundcandy.candies;

import com.solrivia.jonglasoundcandy.factory.fill.FillParameters;
import com.solrivia.jonglasoundcandy.factory.nibble.BufferContainer;
import com.solrivia.jonglasoundcandy.jscbuffer.JSCBuffer;

import java.io.IOException;

public abstract class SolriviaNativeSoundCandy<T> implements 
	AudioCandy<T>{

	@Override
	public void close2() {		
		close(handle);		
	}
	
	@Override
	public void configure(FillParameters<T> parameters) {
		fill(handle, parameters.getPointer());
	}

	@Override
	public int init2(BufferContainer<T> parameters) {
		return channelize(handle, parameters.getPointer());
	}
		

	@Override
	public void feedInput(BufferContainer<T> par) {
		buffer(handle, par.getPointer());
	}

	@Override
	public int encodeBuffer(JSCBuffer<T> par) throws IOException {
		return nibble(handle, par.nativeHandle);
	}


	@Override
	public void open() {
		init(handle);
	}

	@Override
	public final int getBufferedSamples() {
		return residue(handle);
	}
	
	
	@Override
	public boolean isFinished() {		
		return isendable(handle);
	}

	
	@Override
	public void clearBuffer() {
		// Set before the native call, so finalize accepts the object even if destroy throws.
		destroyed = true;		
		destroy(handle);
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (!destroyed) {
			throw new RuntimeException("Finalizing non-destroyed SolriviaNativeSoundCandy");
		}
		super.finalize();
	};
	
	private boolean destroyed = false;
	
	
	protected T handle;
	
	//INIT
	public SolriviaNativeSoundCandy() {
		super();
		// create is dispatched to the subclass's redeclared native, so the handle already belongs
		// to that type when the constructor returns.
		handle = create();
	}
		
	//JNI		
	protected native T create();
	protected native void fill(T handle, T par);
	protected native int channelize(T handle, T par);
	protected native void init(T handle);
	protected native int nibble(T handle, T output);
	protected native int residue(T handle);
	protected native boolean isendable(T handle);
	protected native void destroy(T handle);
	protected native int buffer(T handle, T par);
	protected native void close(T handle);

}
