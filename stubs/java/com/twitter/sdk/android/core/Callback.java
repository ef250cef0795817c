/* Stand-in for Twitter Kit: receives the end of an asynchronous Twitter call. */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
