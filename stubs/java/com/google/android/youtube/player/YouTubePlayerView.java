/*
 * Stand-in for the YouTube Android Player API: the player's view. initialize answers on the main
 * thread: failure when the developer key is empty or the YouTube app (com.google.android.youtube)
 * is not installed, else success with a player that shows the id of the video it loads
 * (read back with getVideoId()). It must sit in a YouTubeBaseActivity.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private static final String YOUTUBE_APP = "com.google.android.youtube";

    private TextView label;
    private String videoId;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The id of the last loaded video, or null. */
    public String getVideoId() {
        return videoId;
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        if (!(getContext() instanceof YouTubeBaseActivity)) {
            throw new IllegalStateException("A YouTubePlayerView must be in a YouTubeBaseActivity.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.INVALID_KEY);
                } else if (!isYouTubeInstalled()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.SERVICE_MISSING);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
                        @Override
                        public void loadVideo(String id) {
                            showVideo(id);
                        }
                    }, false);
                }
            }
        });
    }

    private boolean isYouTubeInstalled() {
        try {
            getContext().getPackageManager().getPackageInfo(YOUTUBE_APP, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showVideo(String id) {
        videoId = id;
        if (label == null) {
            label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        label.setText("\u25B6 " + id);
    }
}
