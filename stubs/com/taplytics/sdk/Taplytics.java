/*
 * A small working replacement for the Taplytics SDK (not served by any registry): only the members
 * TaplyticsManager calls, plus setRunningExperiment, with which a run or a test says which
 * experiments run. Started, it gives each TaplyticsVar made so far the value that a running
 * experiment sets, else its default, then reports that the experiments have loaded.
 */
package com.taplytics.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Taplytics {

    private static final Map<String, String> _experimentsAndVariations = new LinkedHashMap<String, String>();
    private static final Map<String, Object> _experimentVariables = new HashMap<String, Object>();
    private static final List<TaplyticsVar<?>> _variables = new ArrayList<TaplyticsVar<?>>();

    /**
     * Runs an experiment in the given variation, which sets the given variables.
     */
    public static synchronized void setRunningExperiment(String experiment, String variation, Map<String, Object> variables) {
        _experimentsAndVariations.put(experiment, variation);
        _experimentVariables.putAll(variables);
    }

    /**
     * Stops every experiment.
     */
    public static synchronized void clearRunningExperiments() {
        _experimentsAndVariations.clear();
        _experimentVariables.clear();
    }

    static synchronized void register(TaplyticsVar<?> variable) {
        _variables.add(variable);
    }

    public static void startTaplytics(Context context, String apiKey, Map<String, Object> options,
                                      final TaplyticsExperimentsLoadedListener listener) {
        // apiKey and options are ignored and nothing is fetched; values come only from
        // setRunningExperiment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<TaplyticsVar<?>> variables;
                synchronized (Taplytics.class) {
                    variables = new ArrayList<TaplyticsVar<?>>(_variables);
                    _variables.clear();
                }
                for (TaplyticsVar<?> variable : variables) {
                    variable.update(_experimentVariables);
                }
                if (listener != null) {
                    listener.loaded();
                }
            }
        });
    }

    public static void getRunningExperimentsAndVariations(TaplyticsRunningExperimentsListener listener) {
        Map<String, String> running;
        synchronized (Taplytics.class) {
            running = new LinkedHashMap<String, String>(_experimentsAndVariations);
        }
        listener.runningExperimentsAndVariation(running);
    }
}
