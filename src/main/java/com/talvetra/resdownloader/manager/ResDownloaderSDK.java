/*
 * Stores the application context from init in a public static field, replacing any earlier one.
 */
package com.talvetra.resdownloader.manager;

import android.content.Context;

public class ResDownloaderSDK {
    public static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }
}
