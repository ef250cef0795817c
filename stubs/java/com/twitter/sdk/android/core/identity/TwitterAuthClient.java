/*
 * Stand-in for Twitter Kit: authorize starts the Intent ACTION_AUTHORIZE (with the consumer key)
 * for a result under REQUEST_CODE; onActivityResult answers the callback from the result: RESULT_OK
 * with the String extras EXTRA_TOKEN and EXTRA_SECRET is a session, anything else a failure.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;

/**
 * The session only goes to the callback and is never saved, unlike Twitter Kit, which also makes
 * it the active session; a second authorize here replaces the pending callback instead of failing
 * as already in progress.
 */
public class TwitterAuthClient {
    public static final int REQUEST_CODE = 7402;
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    public static final String EXTRA_CONSUMER_KEY = "twitter_consumer_key";
    public static final String EXTRA_TOKEN = "twitter_token";
    public static final String EXTRA_SECRET = "twitter_secret";

    private final Twitter twitter;
    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
        twitter = Fabric.getKit(Twitter.class);
        if (twitter == null) {
            throw new IllegalStateException("Start Fabric with the Twitter kit first.");
        }
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pending = callback;
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE)
                .putExtra(EXTRA_CONSUMER_KEY, twitter.getAuthConfig().getConsumerKey()), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_SECRET);
        if (resultCode == Activity.RESULT_OK && token != null && !token.isEmpty() && secret != null && !secret.isEmpty()) {
            callback.success(new Result<>(new TwitterSession(new TwitterAuthToken(token, secret))));
        } else {
            callback.failure(new TwitterException("Authorization failed or was cancelled."));
        }
    }
}
