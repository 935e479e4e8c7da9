/*
 * Drives a YouTubePlayerView from the android-youtube-player library so it shows one video by id.
 * initialize checks that the view is visible and has a laid-out size, waiting for layout passes if
 * it has not. It then posts performYouTubeInitialize to the main looper with a 500 ms delay. That
 * method registers a player listener whose onReady stores the player and starts the video, wraps
 * the caller's fullscreen listener, and attaches the view to the lifecycle. mIsYtIni is set as
 * soon as v.initialize returns, but mPlayer only arrives in onReady, so isInitialized can be true
 * while hasPlayer is still false.
 */
package app.browser;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class YouTubePlayerManager {
    public final Logger logger = LoggerFactory.getLogger(YouTubePlayerManager.class);

    /**
     * Set only by performYouTubeInitialize, after v.initialize returns; initialize uses it, with
     * mPlayer, to refuse a second setup.
     */
    public boolean mIsYtIni = false;
    /**
     * Written by the fullscreen wrapper's enter and exit callbacks and also cleared directly by
     * toggleFullscreen on exit.
     */
    public boolean mIsFullscreen = false;
    public YouTubePlayerView mYouTubePlayerView;
    /**
     * Stays null until the player listener's onReady runs, which happens asynchronously some time
     * after v.initialize.
     */
    public YouTubePlayer mPlayer;
    public FullscreenListener mFullscreenListener;
    /**
     * Both hold whatever the most recent onEnterFullscreen delivered and are not reset on exit;
     * mFunction0 is the exit function that toggleFullscreen invokes.
     */
    public View mFullscreenView;
    public Function0<Unit> mFunction0;

    public boolean hasPlayer() {
        return mPlayer != null;
    }

    public boolean isFullscreen() {
        return mIsFullscreen;
    }

    public boolean isInitialized() {
        return mIsYtIni;
    }

    /**
     * Returns at once if a setup has already completed; otherwise it stores the view and schedules
     * performYouTubeInitialize by one of three paths: immediate delay, after a good layout, or
     * forced after repeated bad layouts.
     */
    public void initialize(final YouTubePlayerView v, final String ytVideoId, final Lifecycle lifecycle, final FullscreenListener fullscreenListener, final boolean autoPlay) {
        if (mIsYtIni || hasPlayer()) {
            logger.warn("initialize() called but already initialized. mIsYtIni: " + mIsYtIni + ", existsPlayer: " + hasPlayer());
            return;
        }

        try {
            // Store reference early
            mYouTubePlayerView = v;
            logger.debug("YouTubePlayerView reference stored");

            logger.debug("=== YouTube Player initialization started ===");
            logger.debug("Video ID: " + ytVideoId);

            // Check view visibility and size
            logger.debug("YouTubePlayerView visibility: " + v.getVisibility());
            logger.debug("YouTubePlayerView width: " + v.getWidth() + ", height: " + v.getHeight());

            // Visibility is only logged here; performYouTubeInitialize later forces the view to
            // VISIBLE itself.
            if (v.getVisibility() != View.VISIBLE) {
                logger.warn("WARNING: YouTubePlayerView is NOT VISIBLE! visibility: " + v.getVisibility() + " (8=GONE, 4=INVISIBLE, 0=VISIBLE)");
            }

            // A view that has not been measured yet reports width and height of 0, so this branch
            // waits for layout instead of initializing a zero-sized player.
            if (v.getWidth() <= 0 || v.getHeight() <= 0) {
                logger.warn("YouTubePlayerView has invalid dimensions! width: " + v.getWidth() + ", height: " + v.getHeight());
                logger.warn("View parent: " + v.getParent());

                // Register layout change listener to initialize when view is properly laid out
                logger.warn("Deferring initialization until view is properly laid out...");
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    // Counts layout passes that still lacked a usable size or visibility; it
                    // belongs to this one listener instance.
                    public int mRetryCount = 0;
                    
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, 
                                              int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int width = view.getWidth();
                        int height = view.getHeight();
                        int visibility = view.getVisibility();
                        
                        logger.debug("onLayoutChange: width=" + width + ", height=" + height + ", visibility=" + visibility
                                + ", retry=" + mRetryCount);

                        // Initialization needs all three conditions in the same pass, for example
                        // width 1080, height 608 and VISIBLE; a pass with width 1080 but height 0
                        // falls to the retry branch.
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            logger.debug("View layout completed! Proceeding with initialization...");
                            // Remove listener to prevent multiple calls
                            v.removeOnLayoutChangeListener(this);

                            // Add a small delay to ensure view is fully ready
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                performYouTubeInitialize(v, ytVideoId, lifecycle, fullscreenListener, autoPlay);
                            }, 500); // 500ms delay to ensure view is ready
                        } else {
                            // Check if we haven't waited too long (max 10 attempts)
                            if (mRetryCount < 10) {
                                // On the first ten failing passes the count goes from 1 up to 10;
                                // the eleventh failing pass finds 10 and takes the forcing branch
                                // below.
                                mRetryCount++;
                                logger.info("Waiting for valid layout... (attempt " + mRetryCount + "/10)");
                            } else {
                                logger.error("Failed to get valid layout after 10 attempts!");
                                v.removeOnLayoutChangeListener(this);
                                
                                // Try to initialize anyway with a delay
                                logger.debug("Forcing initialization despite invalid dimensions...");
                                // The forced path uses the same 500 ms delay;
                                // performYouTubeInitialize can make the view visible but cannot
                                // give it a size.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    performYouTubeInitialize(v, ytVideoId, lifecycle, fullscreenListener, autoPlay);
                                }, 500);
                            }
                        }
                    }
                });
            } else {
                // View has valid dimensions, but still add a small delay to ensure everything is ready
                logger.debug("YouTubePlayerView has valid dimensions, initializing with delay...");
                // Even with a valid size, initialization still runs on the main looper half a
                // second later rather than synchronously inside initialize.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    performYouTubeInitialize(v, ytVideoId, lifecycle, fullscreenListener, autoPlay);
                }, 500); // 500ms delay to ensure view is ready
            }

        } catch (Exception e) {
            // This catch only covers work done synchronously here; exceptions inside the posted
            // runnables are caught within performYouTubeInitialize instead.
            logger.error("!!! Exception during YouTube Player initialization !!!", e);
        }
    }

    /**
     * Performs the actual YouTube player initialization.
     * Called from a delayed runnable posted by initialize().
     */
    public final void performYouTubeInitialize(YouTubePlayerView v, String ytVideoId, Lifecycle lifecycle,
                                         FullscreenListener fullscreenListener, boolean autoPlay) {
        // Ensure view is visible and has proper visibility
        if (v.getVisibility() != View.VISIBLE) {
            // Forcing visibility here covers both the forced-after-retries path and the case where
            // the view was hidden during the delay.
            v.setVisibility(View.VISIBLE);
            logger.warn("==>Forcing YouTubePlayerView visible before init");
        }

        try {
            logger.debug("=== performYouTubeInitialize started ===");
            logger.debug("Final dimensions - width: " + v.getWidth() + ", height: " + v.getHeight() + ", visibility: "
                    + v.getVisibility());
            
            YouTubePlayerListener youTubePlayerListener = new YouTubePlayerListener() {
                // Captured when the listener object is built, just before v.initialize, so
                // readyTime measures the time until the player page reports ready; for example, a
                // value of 1200 means 1.2 seconds.
                public final long mInitializationStartTime = System.currentTimeMillis();
                public boolean mOnReadyCalled = false;

                @Override
                public void onReady(@NonNull YouTubePlayer player) {
                    // Prevent multiple onReady calls
                    if (mOnReadyCalled) {
                        logger.warn("onReady() called multiple times, ignoring");
                        return;
                    }
                    // Marks the first call so the video is loaded and mPlayer assigned only once
                    // per listener.
                    mOnReadyCalled = true;

                    long readyTime = System.currentTimeMillis() - mInitializationStartTime;
                    logger.debug("\ud83c\udf89\ud83c\udf89\ud83c\udf89 !!! onReady() CALLED !!! (after " + readyTime
                            + "ms) \ud83c\udf89\ud83c\udf89\ud83c\udf89");
                    // From this point hasPlayer returns true and toggleFullscreen can call into
                    // the player.
                    mPlayer = player;
                    // The id is logged before it is handed to loadOrCueVideo with a start time of
                    // 0 seconds; that library helper plays the video when the lifecycle is resumed
                    // and only cues it otherwise.
                    logger.debug("YouTube player stored, loading video: " + ytVideoId);
                    logger.debug("Video ID length: " + (ytVideoId != null ? ytVideoId.length() : "null"));
                    // Defensive logging: record exact video id and its bytes
                    logger.debug("YouTubeHelper: Final ytVideoId before init: [{}]", ytVideoId);
                    // Java bytes are signed, so any non-ASCII UTF-8 characters in the id show up
                    // as negative values, and stray whitespace shows as 32.
                    logger.debug("YouTubeHelper: Char codes: {}", Arrays.toString(ytVideoId.getBytes(StandardCharsets.UTF_8)));
                    // Load or cue the video
                    YouTubePlayerUtils.loadOrCueVideo(player, lifecycle, ytVideoId, 0f);
                    logger.debug("Video load/cue initiated");
                }

                @Override
                public void onStateChange(@NonNull YouTubePlayer player, @NonNull PlayerConstants.PlayerState state) {
                    logger.debug("onStateChange: " + state);
                }

                @Override
                public void onVideoId(@NonNull YouTubePlayer youTubePlayer, @NonNull String s) {
                    logger.debug("onVideoId: " + s);
                }

                @Override
                public void onPlaybackQualityChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackQuality playbackQuality) {
                    logger.debug("onPlaybackQualityChange: " + playbackQuality);
                }

                // Left empty because the player reports the current second continuously during
                // playback.
                @Override
                public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float v) {
                }

                @Override
                public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError playerError) {
                    logger.error("\u274c YouTube Player Error: " + playerError);
                }

                @Override
                public void onPlaybackRateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlaybackRate playbackRate) {
                    logger.debug("onPlaybackRateChange: " + playbackRate);
                }

                @Override
                public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float v) {
                    logger.debug("onVideoDuration: " + v);
                }

                @Override
                public void onApiChange(@NonNull YouTubePlayer youTubePlayer) {
                    logger.debug("onApiChange called");
                }

                @Override
                public void onVideoLoadedFraction(@NonNull YouTubePlayer youTubePlayer, float v) {
                }
            };

            // fullscreen(1) turns on the fullscreen button in the embedded player's controls,
            // which is what later triggers the fullscreen listener.
            IFramePlayerOptions playerOptions = new IFramePlayerOptions.Builder()
                    .fullscreen(1)
                    .build();
            // This only starts loading the player page; onReady and the other callbacks arrive
            // later on their own.
            v.initialize(youTubePlayerListener, playerOptions);
            logger.debug("v.initialize(listener) called");
            // Set before onReady has run, so a caller that checks isInitialized alone may still
            // see mPlayer as null.
            this.mIsYtIni = true;
            logger.debug("mIsYtIni set to true");

            // The wrapper records the fullscreen view and exit function and keeps mIsFullscreen in
            // step before forwarding to the caller's listener. toggleFullscreen exits through the
            // recorded exit function.
            this.mFullscreenListener = new FullscreenListener() {
                @Override
                public void onExitFullscreen() {
                    mIsFullscreen = false;
                    fullscreenListener.onExitFullscreen();
                }

                @Override
                public void onEnterFullscreen(@NonNull View fullscreenView, @NonNull Function0<Unit> exitFullscreen) {
                    mFullscreenView = fullscreenView;
                    mFunction0 = exitFullscreen;
                    mIsFullscreen = true;
                    fullscreenListener.onEnterFullscreen(fullscreenView, exitFullscreen);
                }
            };
            // The caller's listener is reached only through this wrapper, so the recorded view,
            // exit function and mIsFullscreen are updated before the caller sees any fullscreen
            // change.
            v.addFullscreenListener(mFullscreenListener);

            // From here the view receives the lifecycle's events, which the library uses to manage
            // and release the player alongside the host component.
            lifecycle.addObserver(v);

            logger.debug("=== YouTube Player initialization completed successfully ===");

            // Check if view visibility changes after initialization
            v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                         int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int currentVisibility = view.getVisibility();
                    if (currentVisibility != View.VISIBLE) {
                        logger.warn("\u26a0\ufe0f YouTubePlayerView visibility changed to " + currentVisibility
                                + " after initialization! (8=GONE, 4=INVISIBLE, 0=VISIBLE)");
                    }
                }
            });

        } catch (Exception e) {
            logger.error("!!! Exception during YouTube Player performYouTubeInitialize !!!", e);
        }
    }

    /**
     * Both lifecycle hooks are empty; lifecycle handling is left to the view registered as an
     * observer above.
     */
    public void onStart() {

    }

    public void onStop() {
    }

    /**
     * Exits early until a view has been stored and setup has completed; otherwise the current
     * mIsFullscreen value selects whether to enter or exit.
     */
    @Deprecated
    public void toggleFullscreen() {
        if (mYouTubePlayerView == null) {
            logger.warn("YouTubePlayerView is null, cannot toggle fullscreen");
            return;
        }

        if (!mIsYtIni) {
            logger.warn("YouTube player not initialized yet");
            return;
        }

        try {
            // Entering fullscreen does not change mIsFullscreen here; it becomes true only when
            // the player calls the wrapper's onEnterFullscreen.
            if (!mIsFullscreen) {
                logger.debug("==>Enter fullscreen mode...mFullscreenListener != null: {}, mFullscreenView != null: {}, mFunction0 != null: {}",
                        (mFullscreenListener != null), (mFullscreenView != null), (mFunction0 != null));

                // The player asks its page for fullscreen. When it enters, the wrapper records the
                // view and exit function, sets mIsFullscreen and forwards to the caller's listener.
                mPlayer.toggleFullscreen();
            } else {
                logger.debug("==>Exiting fullscreen mode...");
                // The player's exit function takes it out of fullscreen. The player then reports the
                // exit through the wrapper, which forwards it to the caller's listener.
                mFunction0.invoke();
                // The flag is cleared right after invoking the exit function instead of waiting
                // for the callback; the wrapper's onExitFullscreen sets the same value again when
                // it arrives.
                mIsFullscreen = false;
            }
        } catch (Exception e) {
            // Any exception from either branch is logged here and the fullscreen state is left as
            // it was at that moment.
            logger.error("Error toggling fullscreen", e);
        }
    }

}
