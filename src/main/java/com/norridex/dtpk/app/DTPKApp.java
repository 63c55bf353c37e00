/*
 * Prepares the app's storage directories, publishes itself through a static field and starts the
 * native module. The static block loads the game_module library before onCreate runs, so the
 * native methods are bound before initModule is called.
 */
package com.norridex.dtpk.app;

import android.app.Application;
import android.os.Build;
import android.os.Handler;

import app.cache.support.HandlerUtil;
import app.cache.support.LogUtil;

public class DTPKApp extends Application {
    public static DTPKApp instance;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the application,
     * and posts from any thread run there.
     */
    private Handler mainHandler = new Handler();

    public void postOnMainThread(Runnable runnable) {
        HandlerUtil.postDelayed(mainHandler, runnable, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Make sure the app's storage directories exist before the native module starts
        getExternalFilesDir("A");
        getObbDir();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getDataDir();
        }
        instance = this;
        GameModuleUseNative.initModule(this);
        LogUtil.log("AAAAAAAAAA", -827494047);
    }

    static {
        System.loadLibrary("game_module");
    }
}
