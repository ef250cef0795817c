/*
 * Stand-in for Google Sign-In (play-services-auth): the sign-in screen is whatever answers the
 * Intent of GoogleSignInClient.getSignInIntent(). Its result Intent carries the account as the
 * String extras EXTRA_ID, EXTRA_EMAIL, EXTRA_DISPLAY_NAME and EXTRA_ID_TOKEN; without an ID token
 * one is made as an unsigned JWT with the claims "sub", "email" and "name". No result Intent or
 * no account id fails with ApiException. GoogleSignInOptions and GoogleSignInAccount are the real
 * classes of play-services-base.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.HashSet;

public final class GoogleSignIn {
    public static final String EXTRA_ID = "google_id";
    public static final String EXTRA_EMAIL = "google_email";
    public static final String EXTRA_DISPLAY_NAME = "google_display_name";
    public static final String EXTRA_ID_TOKEN = "google_id_token";

    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled")));
        }
        String id = data.getStringExtra(EXTRA_ID);
        if (id == null || id.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account")));
        }
        String email = data.getStringExtra(EXTRA_EMAIL);
        String name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            idToken = makeIdToken(id, email, name);
        }
        // Public factory of play-services-base 17.6.0: (id, idToken, email, displayName,
        // givenName, familyName, photoUrl, expirationTimeSecs, obfuscatedIdentifier, grantedScopes).
        lastSignedInAccount = GoogleSignInAccount.zab(id, idToken, email, name, null, null, (Uri) null,
                System.currentTimeMillis() / 1000 + 3600, id, new HashSet<Scope>());
        return Tasks.forResult(lastSignedInAccount);
    }

    static synchronized void signOut() {
        lastSignedInAccount = null;
    }

    private static String makeIdToken(String id, String email, String name) {
        try {
            JSONObject claims = new JSONObject().put("sub", id).put("email", email).put("name", name);
            return encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) throws Exception {
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
