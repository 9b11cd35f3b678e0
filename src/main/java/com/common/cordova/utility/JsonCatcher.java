package com.common.cordova.utility;

public interface JsonCatcher {
    void onCatched(String json, String key);
}
