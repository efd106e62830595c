package com.zaldeza.myvoip.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
