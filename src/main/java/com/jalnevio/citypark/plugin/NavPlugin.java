/*
 * Opens the app's navigation screen from the page: mapnav reads a target longitude and latitude
 * and starts GPSNaviActivity with them as double extras.
 */
package com.jalnevio.citypark.plugin;

import android.app.Activity;
import android.content.Intent;

import com.jalnevio.citypark.activity.GPSNaviActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavPlugin extends CordovaPlugin {

    /**
     * Public and static so the callback ID outlives this call; nothing in this class sends a
     * result.
     */
    public static String activeCallBackContextID;
    private Activity activity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        activity = cordova.getActivity();
        boolean result = false;

        if (action.equals("mapnav")) {
            activeCallBackContextID = callbackContext.getCallbackId();
            JSONObject json = args.getJSONObject(0);
            // optDouble gives NaN for a missing or non-numeric value, and NaN is still passed on.
            double longitude = json.optDouble("longitude");
            double latitude = json.optDouble("latitude");

            Intent intent = new Intent(activity, GPSNaviActivity.class);

            intent.putExtra("longitude",longitude);
            intent.putExtra("latitude",latitude);
            activity.startActivity(intent);
            result = true;
        }
        // false for any other action, so Cordova reports it as unknown.
        return result;
    }

}
