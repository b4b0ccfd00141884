package com.welvevik.payment;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
