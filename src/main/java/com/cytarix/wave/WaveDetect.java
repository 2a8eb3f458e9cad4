/*
 * Static bindings to the native library wave_detect, loaded once when the class is first
 * initialized; waveUpdate takes a short array with a length and returns a byte array.
 */
package com.cytarix.wave;

public class WaveDetect {

    static { System.loadLibrary("wave_detect"); }

    //WaveDetect
    public static native void        waveInit();
    public static native void        waveDeinit();
    public static native void        waveReset();
    public static native byte[]      waveUpdate(short[] in, int len);

}
