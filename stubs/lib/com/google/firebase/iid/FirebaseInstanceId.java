// Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId): the push service's
// token of this install. The token is a random UUID made on the first getToken() call and kept in the
// app's SharedPreferences ("com.google.firebase.iid", key "token"), so it stays the same until the app's
// data is cleared or it is reinstalled.
// getInstance() takes no Context, like the real one, which gets it from FirebaseApp (not available here).
// The stand-in takes the running Application from android.app.ActivityThread.currentApplication(), read
// by reflection because it is not in the public SDK; when that gives nothing, getToken() returns null,
// as the real one does while it has no token.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null || instance.context == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // The token is made here at once; the real one comes from the push service, so it is
            // no UUID.
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
