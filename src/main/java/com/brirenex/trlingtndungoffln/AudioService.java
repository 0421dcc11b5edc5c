/*
 * Takes commands as start intents and keeps at most one MediaPlayer, for the current index. The
 * player is prepared asynchronously, so playback begins in onPrepared. The track list is the
 * static playlist, read afresh on every command. The source is a complete cached file when
 * AudioCacheService's map holds one on disk, else the track's address. Each change broadcasts
 * index and playing, plus an error text when a player failed, and the screen rebuilds its controls
 * from that.
 */
package com.brirenex.trlingtndungoffln;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Plays the tracks of the current playlist with MediaPlayer, one at a time. Every change of the
 * track or of playing is broadcast as BROADCAST_STATE.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.brirenex.trlingtndungoffln.AudioService.action.PLAY";
    static final String ACTION_PAUSE = "com.brirenex.trlingtndungoffln.AudioService.action.PAUSE";
    static final String ACTION_NEXT = "com.brirenex.trlingtndungoffln.AudioService.action.NEXT";
    static final String ACTION_PREVIOUS = "com.brirenex.trlingtndungoffln.AudioService.action.PREVIOUS";
    static final String BROADCAST_STATE = "com.brirenex.trlingtndungoffln.AudioService.broadcast.STATE";
    static final String EXTRA_INDEX = "com.brirenex.trlingtndungoffln.AudioService.extra.INDEX";
    static final String EXTRA_PLAYING = "com.brirenex.trlingtndungoffln.AudioService.extra.PLAYING";
    static final String EXTRA_ERROR = "com.brirenex.trlingtndungoffln.AudioService.extra.ERROR";

    /**
     * The playlist PlaylistManager last handed over, whose tracks are played.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;
    /**
     * -1 until the first play. It is kept after a failure, so PLAY without an index retries that
     * track.
     */
    private int index = -1;
    /**
     * True only between start and a pause, completion or release.
     */
    private boolean playing;

    static void onPlaylistLoaded(Playlist loaded) {
        // Only replaces the list; the player keeps going, so index may now point at another track
        // or past the end.
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    private static List<AudioItem> tracks() {
        final Playlist known = playlist;
        return known != null ? known.tracks : Collections.<AudioItem>emptyList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without EXTRA_INDEX the current index is played. At -1, before any play, play
            // ignores it.
            play(intent.getIntExtra(EXTRA_INDEX, index));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT at the last track and PREVIOUS at the first do nothing and broadcast nothing.
            if (index + 1 < tracks().size()) {
                play(index + 1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (index > 0) {
                play(index - 1);
            }
        }
        // Not restarted after being killed, since the player and index live only in this instance.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at position, from its cached file when AudioCacheService holds one. The same
     * track while paused resumes.
     */
    private void play(int position) {
        final List<AudioItem> list = tracks();
        if (position < 0 || position >= list.size()) {
            return;
        }
        // Resumes a paused player of the same track. After completion, start plays the track again
        // from the beginning.
        if (position == index && player != null && !playing) {
            player.start();
            playing = true;
            broadcastState(null);
            return;
        }
        // Any other case, including the same track while it plays, builds a fresh player. The old
        // one is released first.
        release();
        index = position;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A bad source throws here and is reported through fail. Errors while preparing arrive
            // through onError instead.
            player.setDataSource(source(list.get(position)));
            player.prepareAsync();
        } catch (Exception ex) {
            // String.valueOf turns a null message into the text "null" instead of leaving the
            // error out.
            fail(String.valueOf(ex.getMessage()));
        }
    }

    /**
     * The cached file of the item when the screen's offline cache (AudioCacheService's map for
     * AudioplayerActivity.AUDIO_CACHE_FILE) holds one that is on disk, else the item's address.
     */
    private String source(AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCache(AudioplayerActivity.AUDIO_CACHE_FILE);
        // isCached means the download finished. The isFile check catches a file deleted since
        // then.
        if (cache != null && cache.isCached(item.url)) {
            final String path = cache.getPath(item.url);
            if (path.length() > 0 && new File(path).isFile()) {
                return path;
            }
        }
        return item.url;
    }

    private void pause() {
        if (player != null && playing) {
            player.pause();
            playing = false;
            broadcastState(null);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = false;
    }

    private void fail(String error) {
        release();
        broadcastState(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // playing becomes true only now, so a PAUSE that arrives while preparing does nothing.
        mp.start();
        playing = true;
        broadcastState(null);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is kept, so PLAY for the same index starts it again. Playback doesn't move on
        // to the next track.
        playing = false;
        broadcastState(null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    private void broadcastState(String error) {
        final Intent i = new Intent(BROADCAST_STATE);
        i.putExtra(EXTRA_INDEX, index);
        i.putExtra(EXTRA_PLAYING, playing);
        if (error != null) {
            i.putExtra(EXTRA_ERROR, error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // Frees the player when the system ends the service.
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
