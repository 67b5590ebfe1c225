package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Unity's service that hands a tapped message on to Firebase, which can't be
 * had here. enqueueWork starts this service with the intent, where Android records it; the service
 * itself has nothing to hand it to and stops.
 */
public class MessageForwardingService extends Service {

    public static void enqueueWork(Context context, Intent intent) {
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
