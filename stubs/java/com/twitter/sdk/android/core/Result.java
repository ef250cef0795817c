/* Stand-in for Twitter Kit: the value a successful call gives its Callback. */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
