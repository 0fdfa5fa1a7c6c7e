package com.prinolix.suaraburung.cendrawasih;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer, driven by started intents and by its bound screen, and
 * broadcasts each change of state, track, now-playing text and position.
 */
public class AudioService extends Service {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.prinolix.suaraburung.cendrawasih.audio.action.";
    private static final String BROADCAST = "com.prinolix.suaraburung.cendrawasih.broadcast.";
    private static final String EXTRA = "com.prinolix.suaraburung.cendrawasih.extra.";

    /** The track that setPlaylist plays when autoplay is on. */
    int pendingTrackIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The track loaded in the player, or null when there is no player. */
    private AudioItem playerItem;
    private AudioItem sentItem;
    private String sentText = "";
    private final PlayerListener playerListener = new PlayerListener();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder for this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when no index is given, which play reads as the current track.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play from; with autoplay on, plays its track at pendingTrackIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist gets the current state now. After this, setState keeps it in step.
            playlist.playerState = state;
            // The index still goes through play's checks, so an invalid one falls back to the
            // current or first track.
            if (autoPlay) play(pendingTrackIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * @return The track loaded in the player, else the playlist's current track.
     */
    public AudioItem getCurrentItem() {
        // The loaded track comes first, so a playlist whose current index moved without playing
        // still reports the track being heard.
        if (playerItem != null) return playerItem;
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.Mode getPlaylistMode() {
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * @return true when the player is prepared, so it has a duration and a position.
     */
    public boolean isInitialized() {
        return player != null && prepared;
    }

    /**
     * @return true when the loaded track comes from the network rather than the app's assets.
     */
    public boolean isStreaming() {
        return playerItem != null && !playerItem.isAsset();
    }

    public int getDuration() {
        // -1 before preparation ends, since the player has no duration yet.
        return isInitialized() ? player.getDuration() : -1;
    }

    /**
     * @return The position in the track in milliseconds, or -1 when there is no prepared player.
     */
    public int getPosition() {
        return isInitialized() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return The title of the current track, or an empty text when there is none.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public void seekTo(int position) {
        if (isInitialized()) {
            player.seekTo(position);
            // The position is only broadcast when a prepared player did the seek. Otherwise the
            // seek is dropped.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /**
     * Plays the track at the index; an invalid index means the current track, else the first in play order. The
     * track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.getFirstIndex();
        }
        // The same track at another index only moves the current index and is not reloaded. A
        // playing track goes on, and a preparing one starts once prepared.
        if (player != null && AudioItem.isSame(playlist.getItem(index), playerItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    /**
     * Loads the track at the index into a new player and prepares it; it starts once prepared.
     */
    private void playTrack(int index) {
        // The old player goes first, so its late callbacks fail the check against player in
        // PlayerListener.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // No track at the index stops the service.
            stop();
            return;
        }
        playerItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                // Asset tracks are relative to the playlist's audio folder. Folder "audio" and uri
                // "x.mp3" open "audio/x.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    // The finally also closes it when setDataSource throws.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync does not block. The state stays Preparing until onPrepared starts
            // playback.
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            fail("Unable to play " + item.title + ": " + e.getMessage());
        }
    }

    private void pause() {
        // Only a playing track pauses. Pausing while preparing does nothing, so the track still
        // starts once prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started service. A bound screen keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * Stops and then tells the screen what went wrong, so the message outlasts the stopped state.
     */
    private void fail(String message) {
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so a stopped service reports no loaded track.
        prepared = false;
        playerItem = null;
    }

    /**
     * Sets the state, keeps the playlist in step and broadcasts whatever changed: track, state, now-playing text.
     */
    private void setState(State newState) {
        State oldState = state;
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // Compared by identity, including null, against the last item sent.
        if (item != sentItem) {
            sentItem = item;
            send(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        // STATE_CHANGED goes out only on a real change of state.
        if (newState != oldState) {
            send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
        }
        // sentText starts empty, so an item with no title sends no text change at first.
        String text = getNowPlayingText();
        if (!text.equals(sentText)) {
            sentText = text;
            send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limits these broadcasts to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Starts a prepared track, goes on in the playlist when one ends and stops on a player error.
     */
    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // Callbacks from a released earlier player are ignored.
            if (mediaPlayer != player) return;
            prepared = true;
            player.start();
            setState(State.Playing);
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer != player) return;
            // When next reports no track to go on to, the service stops.
            if (playlist.next(Playlist.ChangeReason.TRACK_ENDED)) {
                playTrack(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
            // true marks the error as handled, so MediaPlayer does not go on to call onCompletion.
            return true;
        }
    }
}
