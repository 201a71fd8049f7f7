package com.evdevel.jasauploadapkplaystore.hlp;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the app's pushes: each one tells an open conversation (ConversationActivity) to reload.
 */
public class AppMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The message's payload is not read; any push makes the open conversation reload.
        sendBroadcast(new Intent(AppUtils.ACTION_NEW_MESSAGE));
    }
}
