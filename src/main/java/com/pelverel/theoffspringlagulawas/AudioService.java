package com.pelverel.theoffspringlagulawas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: the playback helper writes this class (shared/design/playback.md).
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int retryCount = 0;

    public void setResumePlayback(boolean resume) { }
    public PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public void seekTo(int seconds) { }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public String getPlayAction() { return "com.pelverel.theoffspringlagulawas.audio.action.PLAY"; }
    public String getPauseAction() { return "com.pelverel.theoffspringlagulawas.audio.action.PAUSE"; }
    public String getStopAction() { return "com.pelverel.theoffspringlagulawas.audio.action.STOP"; }
    public String getNextAction() { return "com.pelverel.theoffspringlagulawas.audio.action.NEXT"; }
    public String getPrevAction() { return "com.pelverel.theoffspringlagulawas.audio.action.PREVIOUS"; }
    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
