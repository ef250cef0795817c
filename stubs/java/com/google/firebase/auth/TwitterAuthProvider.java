/*
 * Stand-in for Firebase Auth: the Twitter credential. The access token names the Twitter
 * account; its secret must match the one of the first sign-in.
 */
package com.google.firebase.auth;

public class TwitterAuthProvider {
    private TwitterAuthProvider() {
    }

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential("twitter.com", token, secret, null, null);
    }
}
