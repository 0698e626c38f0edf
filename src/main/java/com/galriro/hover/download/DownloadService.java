/*
 * Bound service that returns an empty LocalBinder and, on each bind, stores
 * DownloadTaskManager.getInstance() in its manager field.
 */
package com.galriro.hover.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DownloadService extends Service {

    private LocalBinder binder = new LocalBinder();
    private DownloadTaskManager manager;

    public final class LocalBinder extends Binder {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        manager = DownloadTaskManager.getInstance();
        return binder;
    }
}
