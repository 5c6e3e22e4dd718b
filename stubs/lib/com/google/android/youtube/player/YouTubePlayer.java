// Stand-in for the YouTube Android Player API, which no registry here serves: initialization
// reports that the YouTube service is missing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Loads the video so that it shows, without playing it. */
    void cueVideo(String videoId);

    /** Something that hands out a player once it is initialized. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
