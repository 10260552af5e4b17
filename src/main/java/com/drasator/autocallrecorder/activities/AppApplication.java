/*
 * Installs MultiDex while the base context is attached, then initializes the Audience Network ad
 * SDK after the base application's own startup.
 */
package com.drasator.autocallrecorder.activities;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.facebook.ads.AudienceNetworkAds;

import sdk.ads.BaseApplication;

public class AppApplication extends BaseApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
    }
}
