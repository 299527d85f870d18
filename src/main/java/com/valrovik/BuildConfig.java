package com.valrovik;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
