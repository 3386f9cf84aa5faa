package com.velrevik.drive.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.velrevik.drive.MainActivity

/**
 * Owns the ExoPlayer and the MediaSession for the whole app, as a media3 [MediaSessionService] so
 * the system can discover the session and keep playback running in the background.
 */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    private var retry: NetworkRetry? = null

    override fun onCreate() {
        super.onCreate()
        // A single player reused for audio and video, with media audio attributes, audio focus
        // handling and a network wake mode for background playback.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                // Cache-backed data source.
                DefaultMediaSourceFactory(MediaCache.dataSourceFactory(this)),
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        30_000,    // min buffer to hold
                        120_000,   // max buffer
                        1_000,     // playback start = 1 s buffered
                        5_000,     // resume after rebuffer = 5 s buffered
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .setTargetBufferBytes(32 * 1024 * 1024) // 32 MB
                    .build(),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true) // pause when headphones disconnect
            .setWakeMode(C.WAKE_MODE_NETWORK)   // CPU + Wi-Fi held while streaming
            .build()
        // Auto-recover transient network errors instead of leaving the player in an error state.
        retry = NetworkRetry(player).also { player.addListener(it) }

        // The session activity tapped from the media notification / lock screen.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        session = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivity)
            .build()
    }

    /**
     * Every controller gets the same session. After onDestroy this is null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * When the task is removed, stop the service unless the player has media and is set to play.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stops only when nothing would keep playing. Paused or empty playback ends with the task,
        // while active playback continues in the background.
        val player = session?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Pending retries are dropped first so a delayed prepare never runs on a released player.
        retry?.cancel()
        retry = null
        session?.run {
            // The player is built here and owned by this service, so it is released along with the
            // session.
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    /**
     * Network error recovery: on a transient I/O error this backs off, re-prepares the player and
     * restores its play-when-ready state, up to [MAX_ATTEMPTS] times until playback is ready again.
     */
    private class NetworkRetry(private val player: ExoPlayer) : Player.Listener {
        /**
         * Retries post to the main thread, the thread this service builds and drives the player
         * on.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var attempts = 0

        override fun onPlayerError(error: PlaybackException) {
            // This relies on the numeric order of media3's I/O codes: unspecified, connection
            // failed, connection timeout. Other I/O errors, such as HTTP status errors, are not
            // retried.
            val transient = error.errorCode in
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED..PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            // After 4 retries without reaching READY, the error stays on the player.
            if (!transient || attempts >= MAX_ATTEMPTS) return
            attempts++
            val keepPlaying = player.playWhenReady
            // Exponential backoff before retrying.
            handler.postDelayed({
                player.prepare() // re-prepare at the current position
                player.playWhenReady = keepPlaying
            }, 1_000L shl (attempts - 1)) // 1 s, 2 s, 4 s, 8 s
        }

        override fun onPlaybackStateChanged(state: Int) {
            // Only reaching READY resets the count. Errors spread across a session that keeps
            // recovering never exhaust it.
            if (state == Player.STATE_READY) attempts = 0 // healthy again → fresh retry budget
        }

        /**
         * Removes every pending retry posted by this listener.
         */
        fun cancel() = handler.removeCallbacksAndMessages(null)

        private companion object { const val MAX_ATTEMPTS = 4 }
    }
}
