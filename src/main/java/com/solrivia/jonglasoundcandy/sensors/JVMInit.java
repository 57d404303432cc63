/*
 * Loads the native library and declares its static JVM initialization call.
 */
package com.solrivia.jonglasoundcandy.sensors;

public class JVMInit {
    static {
        System.loadLibrary("jonglanativesoundcandy");
    }

    public native static void initializeJVM();
}
