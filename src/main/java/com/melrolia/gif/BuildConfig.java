package com.melrolia.gif;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
