/* Stand-in for Fabric: a kit Fabric.with starts. */
package io.fabric.sdk.android;

public abstract class Kit {
}
