// Stand-in for Google Sign-In (sign-in service stand-in). The signed-in account is kept on the
// device in shared preferences; the stand-in never makes one up.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    /** The status code Google gives a cancelled sign-in. */
    public static final int SIGN_IN_CANCELLED = 12501;
    private static Context appContext;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = store(context);
        String email = prefs.getString(GoogleSignInClient.EXTRA_EMAIL, null);
        if (email == null) {
            return null;
        }
        String photo = prefs.getString(GoogleSignInClient.EXTRA_PHOTO_URL, null);
        return new GoogleSignInAccount(email, prefs.getString(GoogleSignInClient.EXTRA_DISPLAY_NAME, null),
                photo == null ? null : Uri.parse(photo));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(GoogleSignInClient.EXTRA_EMAIL) == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
        }
        // Writes through appContext, so getClient must have run first; Google's
        // getSignedInAccountFromIntent needs no earlier call.
        store(appContext).edit()
                .putString(GoogleSignInClient.EXTRA_EMAIL, data.getStringExtra(GoogleSignInClient.EXTRA_EMAIL))
                .putString(GoogleSignInClient.EXTRA_DISPLAY_NAME, data.getStringExtra(GoogleSignInClient.EXTRA_DISPLAY_NAME))
                .putString(GoogleSignInClient.EXTRA_PHOTO_URL, data.getStringExtra(GoogleSignInClient.EXTRA_PHOTO_URL))
                .commit();
        return new Task<>(getLastSignedInAccount(appContext), null);
    }
}
