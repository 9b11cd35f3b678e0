/*
 * Registers a Cordova plugin that takes no part in navigation or URL loading and accepts any
 * action without answering it.
 */
package com.jalnevio.citypark.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CheckUrlPlugin extends CordovaPlugin {

    public CheckUrlPlugin() {
        super();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("checkURL")) {
            return true;
        }
        return true;
    }

    @Override
    public Boolean shouldAllowNavigation(String url) {
        return null;
    }

    @Override
    public boolean onOverrideUrlLoading(String url) {
        return false;
    }
}
