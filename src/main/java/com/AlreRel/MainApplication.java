/*
 * Initialises the Joda-Time time zone data once, when the application process starts.
 */
package com.AlreRel;

import android.app.Application;

import net.danlew.android.joda.JodaTimeAndroid;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
    }
}
