/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.galvonex.prepaidcard.utils;

import android.app.Application;

public class myConst extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
