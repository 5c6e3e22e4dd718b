/*
 * Plays one YouTube video, whose id arrives in the "video_id" intent extra, through the
 * android-youtube-player iframe view. The view is initialized by hand with custom options, and its
 * ready callback starts the video at second zero. A fullscreen listener swaps the normal view for
 * a separate container that hosts the library's fullscreen view. The view observes the activity
 * lifecycle, and the window itself hides the status bar.
 */
package com.selbevia.housekg.helpers.youtube;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class YoutubePlayerActivity extends RootActivity {

    private YouTubePlayer youTubePlayer;
    private String video_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNoToolbar(R.layout.youtube_player_activity);

        video_id = getIntent().getStringExtra("video_id");
        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Must be off before the manual initialize call below, which supplies its own player
        // options.
        youTubePlayerView.setEnableAutomaticInitialization(false);

        FrameLayout fullscreenViewContainer = findViewById(R.id.full_screen_view_container);

        // controls(1) shows the player controls and fullscreen(1) shows the fullscreen button that
        // drives the listener below.
        IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder()
                .controls(1)
                .fullscreen(1)
                .build();

        // The true argument is the library's handleNetworkEvents flag.
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
                                         @Override
                                         public void onReady(YouTubePlayer player) {
                                             youTubePlayer = player;
                                             // loadVideo starts playback right away from 0
                                             // seconds, unlike a cue.
                                             youTubePlayer.loadVideo(video_id, 0);
                                         }
                                     },
                true,
                iFramePlayerOptions);

        youTubePlayerView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View view, Function0<Unit> function0) {
                // The normal view is hidden while the library's fullscreen view is attached to the
                // container, so only one of them is visible.
                youTubePlayerView.setVisibility(View.GONE);
                fullscreenViewContainer.setVisibility(View.VISIBLE);
                fullscreenViewContainer.addView(view);
            }

            @Override
            public void onExitFullscreen() {
                youTubePlayerView.setVisibility(View.VISIBLE);
                fullscreenViewContainer.setVisibility(View.GONE);

                // Emptying the container lets the next onEnterFullscreen add the fullscreen view
                // again, since Android refuses to add a view that already has a parent.
                fullscreenViewContainer.removeAllViews();
            }
        });

        // Lets the player view respond to the activity's lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);

        // Hides the status bar for the whole window, apart from the player's own fullscreen mode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
