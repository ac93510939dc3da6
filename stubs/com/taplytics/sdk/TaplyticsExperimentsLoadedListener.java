/*
 * Replacement for the Taplytics SDK's TaplyticsExperimentsLoadedListener.
 */
package com.taplytics.sdk;

public interface TaplyticsExperimentsLoadedListener {
    void loaded();
}
