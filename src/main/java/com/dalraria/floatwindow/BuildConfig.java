package com.dalraria.floatwindow;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
