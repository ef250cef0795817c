/*
 * Stand-in for Firebase Auth: what a provider vouches for (provider, the e-mail or provider
 * user id, its secret) for FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String id;
    final String secret;
    final String email;
    final String displayName;

    AuthCredential(String provider, String id, String secret, String email, String displayName) {
        this.provider = provider;
        this.id = id;
        this.secret = secret;
        this.email = email;
        this.displayName = displayName;
    }
}
