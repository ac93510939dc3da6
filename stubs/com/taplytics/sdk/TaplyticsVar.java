/*
 * Replacement for the Taplytics SDK's TaplyticsVar: a named variable with a default, whose
 * listener gets the value once Taplytics has started.
 */
package com.taplytics.sdk;

import java.util.Map;

public class TaplyticsVar<T> {

    private final String _name;
    private final T _defaultValue;
    private final TaplyticsVarListener _listener;

    public TaplyticsVar(String name, T defaultValue, TaplyticsVarListener listener) {
        _name = name;
        _defaultValue = defaultValue;
        _listener = listener;
        Taplytics.register(this);
    }

    void update(Map<String, Object> experimentVariables) {
        Object value = experimentVariables.containsKey(_name) ? experimentVariables.get(_name) : _defaultValue;
        if (_listener != null) {
            _listener.variableUpdated(value);
        }
    }
}
