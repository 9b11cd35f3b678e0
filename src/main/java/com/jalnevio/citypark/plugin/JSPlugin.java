/*
 * Declares a Cordova plugin with no actions of its own.
 */
package com.jalnevio.citypark.plugin;

import org.apache.cordova.CordovaPlugin;

public class JSPlugin extends CordovaPlugin {
}
