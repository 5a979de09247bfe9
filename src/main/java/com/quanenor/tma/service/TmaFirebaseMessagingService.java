/*
 * Receives push messages and passes their data payload to the single PushNotificationHandler this
 * service keeps, and stores each new registration token in App as the client id.
 */
package com.quanenor.tma.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanenor.tma.application.App;

import java.util.Map;

import notifications.PushNotificationHandler;

public class TmaFirebaseMessagingService extends FirebaseMessagingService {

    protected final PushNotificationHandler messageHandler = new PushNotificationHandler();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        messageHandler.handleMessage(data);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        // Runs whenever a new token is issued, so the stored client id follows the latest token.
        App.getInstance().setClientId(newToken);
    }
}
