/*
 * Stand-in for Firebase Auth: keeps the accounts in memory for the life of the process.
 * E-mail accounts are created by createUserWithEmailAndPassword and signed in with their
 * password; Google and Twitter credentials find or create the account of that provider id.
 * Every call answers at once with a finished Task.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // Accounts by sign-in key: "<provider>:<e-mail or provider user id>".
    private static final Map<String, FirebaseUser> USERS = new HashMap<>();
    // A deletion needs a sign-in not older than this.
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000;

    private FirebaseUser currentUser;
    private String languageCode;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Drops every account and signs out; for the app's tests. */
    public static synchronized void resetForTests() {
        USERS.clear();
        INSTANCE.currentUser = null;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Language of the e-mails the service would send; none are sent here. */
    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<FirebaseUser> createUserWithEmailAndPassword(String email, String password) {
        String key = EmailAuthProvider.PROVIDER_ID + ":" + email;
        if (USERS.containsKey(key)) {
            return fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
        }
        FirebaseUser user = new FirebaseUser(key, password, email, null);
        USERS.put(key, user);
        return signIn(user);
    }

    public Task<FirebaseUser> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public synchronized Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        if (credential.id == null || credential.id.isEmpty()) {
            return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
        boolean byPassword = EmailAuthProvider.PROVIDER_ID.equals(credential.provider);
        String key = credential.provider + ":" + credential.id;
        FirebaseUser user = USERS.get(key);
        if (user == null) {
            if (byPassword) {
                return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
            }
            user = new FirebaseUser(key, credential.secret, credential.email, credential.displayName);
            USERS.put(key, user);
        } else if (user.secret == null ? credential.secret != null : !user.secret.equals(credential.secret)) {
            return byPassword
                    ? fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
                    : fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is invalid.");
        }
        return signIn(user);
    }

    static synchronized boolean isStored(FirebaseUser user) {
        return USERS.get(user.key) == user;
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (!isStored(user)) {
            return fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
        }
        if (System.currentTimeMillis() - user.lastSignIn > RECENT_LOGIN_MS) {
            return Tasks.forException(new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation requires a recent sign-in."));
        }
        USERS.remove(user.key);
        if (currentUser == user) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    private Task<FirebaseUser> signIn(FirebaseUser user) {
        user.lastSignIn = System.currentTimeMillis();
        currentUser = user;
        return Tasks.forResult(user);
    }

    static <T> Task<T> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }
}
