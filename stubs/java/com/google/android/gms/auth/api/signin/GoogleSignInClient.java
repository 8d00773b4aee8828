// Stand-in for Google Sign-In's client (sign-in service stand-in). The account chooser is played by
// whoever answers getSignInIntent(): its result Intent carries EXTRA_EMAIL, EXTRA_DISPLAY_NAME and
// EXTRA_PHOTO_URL.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        // A bare action Intent with no component, unlike Google's, which targets its own sign-in
        // activity.
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(context).edit().clear().apply();
        return new Task<>(null, null);
    }
}
