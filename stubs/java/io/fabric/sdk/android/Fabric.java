/*
 * Stand-in for Fabric's crash-reporting SDK, which no registry serves. It reports nothing to any
 * server: the kits log through android.util.Log themselves.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Starts no kit, unlike Fabric's with, which initializes them.
     */
    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
