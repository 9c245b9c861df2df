// Stands in for the native half of com.aldevia.redsdk.RedApi (libRedSdk.so): a Robolectric shadow
// that hands each command to the in-process RedServer instead of the app's server.
package com.aldevia.redserver;

import com.aldevia.redsdk.RedApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RedApi.class)
public class ShadowRedApi {

    @Implementation
    protected String execCommand(int handle, String commandLine) {
        return RedServer.get().execCommand(handle, commandLine);
    }

    @Implementation
    protected int interruptCommand(int handle) {
        return RedServer.get().interruptCommand(handle);
    }
}
