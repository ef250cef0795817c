/*
 * Stand-in for Fabric (Twitter Kit era): Fabric.with starts the given kits; the started kits are
 * kept for the process (one per kit class), where the Twitter Kit finds its auth config.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Kit> KITS = new HashMap<>();

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            KITS.put(kit.getClass(), kit);
        }
    }

    /** The started kit of that class, or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return type.cast(KITS.get(type));
    }
}
