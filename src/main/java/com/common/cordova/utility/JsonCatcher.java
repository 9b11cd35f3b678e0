/*
 * Single-method callback that receives a URI string paired with a JSON string.
 */
package com.common.cordova.utility;

public interface JsonCatcher {
    void onCatched(String uri, String json);
}
