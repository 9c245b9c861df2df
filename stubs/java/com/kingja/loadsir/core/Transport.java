// Stand-in for LoadSir's Transport (LoadSir is not served by any registry here): lets the caller
// adjust a callback's page once it exists.
package com.kingja.loadsir.core;

import android.content.Context;
import android.view.View;

public interface Transport {
    void order(Context context, View view);
}
