package com.beldero.beldero1;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.midoctorpormessenger.midoctorpormessenger1";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "midoctorpormsnAndroid";
    public static final int VERSION_CODE = 1406;
    public static final String VERSION_NAME = "1.26";
    public static final String FLAVOR_marcas = "midoctorpormsn";
    public static final String FLAVOR_tipos = "android";
}
