/*
 * Runs once per process, before any activity or service starts, so ConnectivityChecker and
 * AudioCacheMap are set up first.
 */
package com.brirenex.trlingtndungoffln;

import android.app.Application;

import java.io.File;

/**
 * Sets up what needs the application's context before any screen or service runs: the connection
 * check and the folder of the offline cache ("audio" in the files folder).
 */
public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, isOnline reports a connection.
        ConnectivityChecker.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio"));
    }
}
