/*
 * Stand-in for the Facebook SDK's GraphResponse: the JSON that a Graph request answered.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject _jsonObject;

    GraphResponse(JSONObject jsonObject) {
        _jsonObject = jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + _jsonObject + "}";
    }
}
