package com.misarel.android;

import android.content.Context;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Records itself as the main activity and as the Context that the static helpers use.
 */
public class BaseActivity extends Cocos2dxActivity {

    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivityHolder.ACTIVITY = this;
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
