/*
 * Stand-in for the VK SDK: login starts the Intent ACTION_LOGIN (with the scopes, comma
 * separated) for a result under REQUEST_CODE; onActivityResult takes only that request code and
 * answers from the result: RESULT_OK with EXTRA_USER_ID (a long) and EXTRA_ACCESS_TOKEN (and
 * optionally EXTRA_EMAIL) is a login, anything else a failure.
 */
package com.vk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class VK {
    public static final int REQUEST_CODE = 7401;
    public static final String ACTION_LOGIN = "com.vk.api.sdk.LOGIN";
    public static final String EXTRA_SCOPES = "vk_scopes";
    public static final String EXTRA_USER_ID = "vk_user_id";
    public static final String EXTRA_ACCESS_TOKEN = "vk_access_token";
    public static final String EXTRA_EMAIL = "vk_email";

    private static Context appContext;

    private VK() {
    }

    public static synchronized void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void login(Activity activity, Collection<VKScope> scopes) {
        if (appContext == null) {
            throw new IllegalStateException("Call VK.initialize first.");
        }
        List<String> names = new ArrayList<>();
        for (VKScope scope : scopes) {
            names.add(scope.name().toLowerCase());
        }
        activity.startActivityForResult(new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_SCOPES, TextUtils.join(",", names)), REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKAuthCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return false;
        }
        long userId = data == null ? 0 : data.getLongExtra(EXTRA_USER_ID, 0);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && userId != 0 && token != null && !token.isEmpty()) {
            callback.onLogin(new VKAccessToken(userId, data.getStringExtra(EXTRA_EMAIL)));
        } else {
            callback.onLoginFailed(VKAuthCallback.AUTH_CANCELED);
        }
        return true;
    }
}
