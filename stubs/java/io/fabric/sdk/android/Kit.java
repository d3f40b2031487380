/*
 * Stand-in for Fabric's kit type (crash-reporting SDK, not served): what Fabric.Builder.kits takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
