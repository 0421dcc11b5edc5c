/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag a load or expand that is already running.
 * Every status change is kept in a volatile field and also written to SharedPreferences, which is
 * how the static helpers report progress to other components. LOAD publishes the playlist it reads
 * in the static currentPlaylist, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND
 * and SAVE depend on an earlier load or on setCurrentPlaylist.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589092783_5bd4b05349_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.brirenex.trlingtndungoffln.Audioplayer_1589092783_5bd4b05349.PlaylistManager";
    private static final String PREF_STATUS_LOADED = "STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and each side reads what the other writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty; getCurrentPlaylist and setCurrentPlaylist share it with other classes.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1589092783_5bd4b05349_PlaylistManager() {
        super("Audioplayer_1589092783_5bd4b05349_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and onHandleIntent only runs after
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the persisted status, giving UNKNOWN when nothing has been stored yet; the stored
     * string is always a constant name, because setStatus writes value.name().
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS_LOADED)) {
            String statusName = prefs.getString(PREF_STATUS_LOADED, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * EXPANDING counts as loading here and also as busy in isBusy, so a caller may see both return
     * true at once.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new value is already stored when setStatus returns to
     * the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one savePlaylist built to write the file, so it is left
        // running; in every other state a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here and not in onHandleIntent, because onHandleIntent only receives an
            // intent after every earlier one has finished. The cancelled flag is never reset, so
            // each later LOAD or EXPAND handled by this instance reports cancellation.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to a maximum age of one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends at ERROR_LOADING with an error
                // broadcast.
                if (filename != null && ! "".equals(filename)) {
                    // With the one-day default, a file changed two days ago gives an age of
                    // 172800000, which is more than 86400000, so loadPlaylist returns null with
                    // STALE. A max age of 0 turns the age check off.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancel that arrives mid-load stops the playlist
                    // from being published. AudioService.onPlaylistLoaded has already been called
                    // inside loadPlaylist by that point.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent replyIntent = new Intent();
                                replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist only changes on this success path; a failed or
                                // cancelled load leaves the previous playlist in place.
                                currentPlaylist = playlist;
                                replyIntent.putExtra(EXTRA_FILENAME, filename);
                                replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(replyIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries whatever loadPlaylist left, for example STALE,
                            // NOT_FOUND or ERROR_LOADING. A loader error leaves ERROR_LOADING.
                            final Intent replyIntent = new Intent();
                            replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            replyIntent.putExtra(EXTRA_STATUS, status.name());
                            replyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource, because all four are
                    // passed to getStringArray without any check.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test, so with the flag set
                    // savePlaylist runs and reports ERROR_SAVING.
                    final boolean save_after_expanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The check comes before any resources are read, so a cancel that arrives
                    // before this intent is handled skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is assigned to the field before expanding so that
                            // onStartCommand and onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(files_res_id);
                                final String[] titles = res.getStringArray(titles_res_id);
                                final String[] descriptions = res.getStringArray(descriptions_res_id);
                                final String[] track_types = res.getStringArray(track_types_res_id);
                                // The source playlist's metadata is copied over so the built
                                // playlist keeps its description, image, creator and annotation.
                                expander.description = sourcePlaylist.description;
                                expander.image = sourcePlaylist.image;
                                expander.creator = sourcePlaylist.creator;
                                expander.annotation = sourcePlaylist.annotation;
                                playlist = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Cancellation takes precedence, so a playlist that was still built is
                    // discarded and currentPlaylist keeps the source.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, not the source one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent replyIntent = new Intent();
                            replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist with the expanded list means a later SAVE
                            // writes the expanded tracks.
                            currentPlaylist = playlist;
                            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(replyIntent);
                        }
                        // When saving follows, the EXPANDED broadcast goes out first and the
                        // status then moves to SAVING and then SAVED or ERROR_SAVING.
                        if (save_after_expanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries only the status and
                    // has no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename turns into ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a fresh loader on each call and stores it in the field so that a cancel can reach it.
     * The method returns a playlist only on the FRESH path; every other outcome returns null and
     * leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when this load began.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or error loading... report ERROR_LOADING
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - loader.lastModified;
                    // A negative age means the file is dated in the future, and it counts as stale
                    // just like one that is older than the limit.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The new loader wraps the playlist to be written and replaces the load loader in the field,
     * so a CANCEL during the save marks this one cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Unable to save?
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED reply read status.name()
     * from it, so each caller sets the status before it broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS_LOADED, status);
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS; the filename and id extras are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_ERROR);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            replyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(replyIntent);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is loaded whatever
     * its age, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589092783_5bd4b05349_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
}
