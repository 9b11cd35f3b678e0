/*
 * Holds the app's permission name as a constant nested under permission.
 */
package com.jalnevio.citypark;

/** Application's Manifest constants.
 */
public final class Manifest {
    public static final class permission {
        public static final String citypark = "getui.permission.GetuiService.com.sxzy.citypark";
    }
}
