/*
 * Reads a video id from the launching intent in onCreate, then cues that video when the YouTube
 * API reports the player initialized, leaving a restored player untouched.
 */
package com.selbevia.housekg.helpers.youtube;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

public class YoutubeBasePlayer extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    private String videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id comes in the "video_id" extra, as YoutubePlayerActivity reads it.
        videoId = getIntent().getStringExtra("video_id");
    }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer youTubePlayer, boolean wasRestored) {
            if (null == youTubePlayer) return;
            // A restored player already holds its video and position, so cueing again would reset
            // it; cueVideo loads the video without starting playback.
            if (!wasRestored) {
                youTubePlayer.cueVideo(videoId);
            }
        }


    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }


}
