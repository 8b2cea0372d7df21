package com.misarel.android;

import android.app.Activity;

/**
 * Holds the running main activity for the static helpers that the game's native code calls.
 * BaseActivity sets it in onCreate.
 */
public class MainActivityHolder {
    public static Activity ACTIVITY;
}
