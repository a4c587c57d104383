/*
 * Runs its work off the main thread. onCreate starts a background-priority HandlerThread and binds
 * a StartupHandler to that thread's Looper. onStartCommand posts one message per start request,
 * carrying the start ID in arg1, and onDestroy quits the looper. Binding is refused by returning
 * null.
 */
package com.drabevan.app.notifymyandroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/*
 * Runs its start requests on a background handler thread
 */
public class NMAStartupSvc extends Service {

    private Looper serviceLooper;
    private StartupHandler handler;
    Context serviceContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        serviceContext = this;
        HandlerThread thread = new HandlerThread("NMAStartupSvc", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        handler = new StartupHandler(this, serviceLooper);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the handler thread, and messages still queued are dropped.
        serviceLooper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request is handed to the handler together with its start ID
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);
        // START_NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }
}
