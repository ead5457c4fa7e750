package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (Firebase can't be had here): it keeps the application
 * context that FirebaseMessaging works in.
 */
public class FirebaseApp {

    private static Context appContext;

    public static void initializeApp(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }
}
