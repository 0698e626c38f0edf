/*
 * Bound service that hands out an empty binder and fetches the download manager singleton on each
 * bind, without initializing it.
 */
package com.galriro.core.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DownloadService extends Service {

    private DownloadBinder binder = new DownloadBinder();
    private DownloadManager2 manager;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        manager = DownloadManager2.getInstance();
        return binder;
    }

    /**
     * Declares no methods, so binding clients get no API through it.
     */
    public class DownloadBinder extends Binder {
    }
}
