/*
 * Holds one shared string constant read statically by other code.
 */
package com.jalnevio.citypark.base;

public class SxzyConstant {


    /**
     * Compile-time constant, so referencing classes may inline its value.
     */
    public static final  String WX_OPEN_APPID="YOUR_WX_OPEN_APPID";
}
