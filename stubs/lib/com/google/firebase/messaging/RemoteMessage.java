// Stand-in for Firebase Cloud Messaging's push message (com.google.firebase.messaging.RemoteMessage): the app
// reads nothing of a push, so this carries nothing.
package com.google.firebase.messaging;

public class RemoteMessage {

    RemoteMessage() {
    }
}
