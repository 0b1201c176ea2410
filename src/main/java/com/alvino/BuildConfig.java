package com.alvino;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
