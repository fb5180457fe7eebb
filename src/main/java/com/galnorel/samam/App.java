/*
 * Runs LocaleHelper.onCreate on the application once at process start, after super.onCreate.
 */
package com.galnorel.samam;

import android.app.Application;

import com.qualeno.mylib.LocaleHelper;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LocaleHelper.onCreate(this);

    }

}
