/*
 * Stand-in for the AndroidX Ads identifier library (androidx.ads.identifier), an ad service that
 * this build does not ship. No instance is ever made here (see AdvertisingIdClient).
 */
package androidx.ads.identifier;

/** An advertising id given by a provider. */
public abstract class AdvertisingIdInfo {

    public abstract String getId();
}
