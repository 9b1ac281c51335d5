/*
 * Publishes the running Application through a static field set in onCreate; getInstance returns
 * null before that.
 */
package com.teltano.picross;

import android.app.Application;

public class PicrossApp extends Application {
    private static PicrossApp instance;

    public static PicrossApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
