/*
 * Replacement for the Taplytics SDK's TaplyticsRunningExperimentsListener.
 */
package com.taplytics.sdk;

import java.util.Map;

public interface TaplyticsRunningExperimentsListener {
    void runningExperimentsAndVariation(Map<String, String> experimentsAndVariations);
}
