/*
 * Declares two static native entry points with no Java body, implemented in the game_module
 * library that DTPKApp loads.
 */
package com.norridex.dtpk.app;

import android.app.Application;

public class GameModuleUseNative {

    public native static void initModule(Application application);

    public native static void useModule(String zipName, int sampleSize);
}
