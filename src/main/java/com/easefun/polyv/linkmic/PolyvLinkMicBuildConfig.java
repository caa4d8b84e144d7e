/*
 * Compile-time constants for this library's build: a release build with debug off and no flavor,
 * plus its package name, version code and version name.
 */
package com.easefun.polyv.linkmic;

public final class PolyvLinkMicBuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.easefun.polyv.linkmic";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 164;
    public static final String VERSION_NAME = "0.16.4";
}
