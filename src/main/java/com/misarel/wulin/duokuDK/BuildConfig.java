package com.misarel.wulin.duokuDK;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
