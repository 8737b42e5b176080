package com.torleno.druginfonative.customer;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.torleno.druginfonative.customer";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "nightlyRegression";
    public final static int VERSION_CODE = 905;
    public final static String VERSION_NAME = "4.6.5";
    // Fields from build type: release
    // Fields from product flavor: nightly
    public final static String FLAVOR_nightly = "nightly";
    // Fields from product flavor: regression
    public final static String FLAVOR_regression = "regression";
}
