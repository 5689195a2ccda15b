package com.dorvorio.mailtrash;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
