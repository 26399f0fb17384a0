/*
 * Stand-in for Google Mobile Ads' InitializationStatus: the result handed to the initialization
 * listener. The stand-in has no mediation adapters, so it carries nothing.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
