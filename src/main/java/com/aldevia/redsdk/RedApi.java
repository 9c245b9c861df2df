/*
 * Loads the RedSdk native library when the class initializes and exposes one lazily created
 * instance whose counter hands out integer handles for native command execution and interruption.
 */
package com.aldevia.redsdk;

import android.util.Log;

public class RedApi {

    private int mHandle = 1;
    static RedApi mInstance;

    static {
        try{
            System.loadLibrary("RedSdk");
        } catch (UnsatisfiedLinkError e) {
            Log.e("RedApi", "Load libRedSdk.so fail:" + e.getMessage());
        }
    }

    public static RedApi getInstance() {
        if (mInstance == null) {
            mInstance = new RedApi();
        }
        return mInstance;
    }

    public int getHandle() {
        // Post-increment returns the current value, so the first call gives 1, the next 2, and so
        // on.
        return mHandle++;
    }

    public native String execCommand(int handle, String commandLine);
    public native String getSdkVersion();
    public native int interruptCommand(int handle);
}
