/*
 * Stand-in for Firebase Auth: the Google credential. An ID token shaped as a JWT
 * ("header.payload.signature", the payload base64url JSON) gives the Google account id ("sub"),
 * e-mail and name; any other token is taken as the Google account id itself.
 */
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        String id = idToken;
        String email = null;
        String name = null;
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.", -1);
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(
                        Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
                id = claims.getString("sub");
                email = claims.optString("email", null);
                name = claims.optString("name", null);
            } catch (Exception e) {
                id = idToken;
            }
        }
        return new AuthCredential("google.com", id, null, email, name);
    }
}
