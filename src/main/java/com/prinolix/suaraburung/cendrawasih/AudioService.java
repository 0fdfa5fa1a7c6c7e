package com.prinolix.suaraburung.cendrawasih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    int pendingTrackIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private State state = State.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction() {
        return "com.prinolix.suaraburung.cendrawasih.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.prinolix.suaraburung.cendrawasih.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.prinolix.suaraburung.cendrawasih.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.prinolix.suaraburung.cendrawasih.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.prinolix.suaraburung.cendrawasih.audio.action.NEXT";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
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

    public boolean isInitialized() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public String getNowPlayingText() {
        return "";
    }

    public void seekTo(int position) {
    }
}
