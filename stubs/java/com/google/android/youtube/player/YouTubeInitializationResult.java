/* Stand-in for the YouTube Android Player API: why a player could not be set up. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /** The developer key is empty. */
    INVALID_KEY,
    /** The YouTube app, which plays the videos, is not installed. */
    SERVICE_MISSING
}
