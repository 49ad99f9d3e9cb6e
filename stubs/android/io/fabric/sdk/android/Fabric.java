// Stand-in for the Fabric SDK (io.fabric.sdk.android) that starts the crash-reporting kits, which
// no package registry serves: written only from how this app calls it. with() keeps the kits it
// is given and starts no service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";
    private static volatile List<Object> kits = Collections.emptyList();

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        Fabric.kits = Collections.unmodifiableList(Arrays.asList(kits));
        Log.i(TAG, "with " + Fabric.kits);
        // Each call returns a new Fabric here; the real with() keeps one shared instance.
        return new Fabric();
    }

    /** The kits of the last with() call. */
    public static List<Object> getKits() {
        return kits;
    }
}
