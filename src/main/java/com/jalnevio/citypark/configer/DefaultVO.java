/*
 * Holds shared string constants: an application package name and a version key.
 */
package com.jalnevio.citypark.configer;

public class DefaultVO
{
	/** 应用APK的包名 */
	public static final String PACKAGE_NAME = "com.tfzq.tap";

	/** APK PackageInfo里面的版本信息 */
	public static final String VERSION_KEY = "version_key";
}
