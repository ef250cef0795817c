/*
 * Stand-in for Firebase Auth: one signed-up account. Its ID token is "<uid>:<email>" (the
 * e-mail empty when the account has none), which the stand-in API server reads as the user.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseUser {
    final String key;
    final String secret;
    long lastSignIn;
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String key, String secret, String email, String displayName) {
        this.key = key;
        this.secret = secret;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** A forced refresh asks the account store, so it fails once the account is deleted. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh && !FirebaseAuth.isStored(this)) {
            return FirebaseAuth.fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        return Tasks.forResult(new GetTokenResult(uid + ":" + (email == null ? "" : email)));
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (!FirebaseAuth.isStored(this)) {
            return FirebaseAuth.fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (request.displayNameSet) {
            displayName = request.displayName;
        }
        if (request.photoUriSet) {
            photoUrl = request.photoUri;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }
}
