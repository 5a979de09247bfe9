// Stand-in for the push-messaging service of the push library (no push service reaches this machine):
// a Service that takes the push system's intents, com.google.firebase.MESSAGING_EVENT with the
// message's data as string extras, or NEW_TOKEN with "token", and hands them to the app's overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    data.put(key, extras.getString(key));
                }
            }
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * A new push token for this installation.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
