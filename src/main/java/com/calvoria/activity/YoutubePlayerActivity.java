/*
 * Plays one YouTube video, whose id comes from the "videoId" intent extra, in a title-less window.
 * onCreate applies the display language, builds a YouTubePlayerView in code, starts its
 * initialization with this activity as the listener, and adds it full size on top of the layout.
 * The video is loaded only in onInitializationSuccess, after the player is ready. Player state and
 * playback events go to the two listener fields set there.
 */
package com.calvoria.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.calvoria.helpers.session.Session;
import com.piegypt.app.R;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    private Session session;
    /**
     * Empty until onCreate reads the "videoId" extra; with no extras it stays empty.
     */
    private String video_id = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        session.displayLang();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply display language
        session = new Session(this);
        // The Session here only applies the display language, now and again in
        // onConfigurationChanged.
        session.displayLang();
        //Hide Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.youtube_activity_dialog);
        /*
         * Retrieve your values from the intent
         */
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            video_id = extras.getString("videoId");

        }

        YouTubePlayerView youtubeView = new YouTubePlayerView(this);
        // Initialization runs asynchronously and reports back through onInitializationSuccess or
        // onInitializationFailure on this activity.
        youtubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT );
        // addContentView places the player on top of the views from youtube_activity_dialog,
        // filling the window both ways.
        addContentView(youtubeView, viewParams);
        youtubeView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {

		player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        // Both listener fields are field initializers, so they already exist when this callback
        // runs.
        player.setPlayerStateChangeListener(playerStateChangeListener);
        player.setPlaybackEventListener(playbackEventListener);

        /** Start buffering **/
        player.loadVideo(video_id);

    }

    private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener()
    {
        @Override
        public void onAdStarted() {

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {

        }

        @Override
        public void onLoaded(String videoId) {

        }

        @Override
        public void onLoading() {

        }

        @Override
        public void onVideoEnded() {

        }

        @Override
        public void onVideoStarted() {

        }
    };

    private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {

        @Override
        public void onBuffering(boolean isBuffering) {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onPlaying() {

        }

        @Override
        public void onSeekTo(int newPositionMillis) {

        }

        @Override
        public void onStopped() {

        }

    };


}
