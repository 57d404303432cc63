/*
 * Wraps one native parameter object, made by the native create() during construction and released
 * by destroy(), and exposes it through getPointer() to the native-backed property classes.
 * Quality, maxDuration and audioFormat live instead in package fields that property classes here
 * read and write. destroy() must run before finalization, or finalize throws.
 */
package com.solrivia.jonglasoundcandy.factory.fill.parameters;

import com.solrivia.jonglasoundcandy.factory.NameClassClosure;

public class FillParameters<T> {
    public boolean isDestroyed;
    String fileName;
    int quality;
    float updatePeriodicity;

    {
        isDestroyed = false;
    }

    {
        fileName = null;
    }

    float maxDuration;

    int audioFormat;

    private T _fillParameters;

    static {
        System.loadLibrary("jonglanativesoundcandy");
    }

    {
        // Instance initializers run in textual order, so the handle is created after isDestroyed
        // and fileName are set; the static block has already loaded the library.
        _fillParameters = create();
    }

    public T getPointer() {
        return _fillParameters;
    }

    private native void destroy(T t);

    private native T create();

    public void destroy() {
        // The flag is set before the native release, so finalize treats the object as destroyed.
        isDestroyed = true;
        destroy(_fillParameters);
    }

    protected void finalize() throws Throwable {
        // if not already destroyed an error:
        if (!isDestroyed)
            throw new RuntimeException("Finalizing non-destroyed FillParameters");
        super.finalize();
    }

    // Instantiates the closure's property class and reads its value from the given parameters.
    public static <T,V> V get(
     NameClassClosure<Property> nameClassClosure,
     FillParameters<T> fp
    ) {
        Property<T,V> property = null;
        try {
            // newInstance needs an accessible no-arg constructor; any failure is rethrown
            // unchecked. For example, get(PropertyTokens.QUALITY, fp) builds a Pquality and
            // returns fp.quality boxed.
            property = (Property<T,V>)nameClassClosure.getKls().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        property.setFillParameters(fp);
        return property.get();
    }
}
