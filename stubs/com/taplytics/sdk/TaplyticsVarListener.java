/*
 * Replacement for the Taplytics SDK's TaplyticsVarListener.
 */
package com.taplytics.sdk;

public interface TaplyticsVarListener {
    void variableUpdated(Object value);
}
