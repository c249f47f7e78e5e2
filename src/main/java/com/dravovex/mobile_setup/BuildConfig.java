package com.dravovex.mobile_setup;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
