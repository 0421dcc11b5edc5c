/*
 * Runs playlist jobs one at a time on a background worker: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. Callers start it
 * with action intents. Each job records its progress as a PlaylistStatus, both in a field and in
 * private SharedPreferences, so the static is* helpers can poll it from other components. Results
 * go out as local broadcasts, and the loaded or expanded playlist is kept in a static field. A
 * cancel intent is handled on the main thread so it can stop a job already running on the worker.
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

public class Audioplayer_1589095969_102928ad0f_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ name below starts with this prefix; the EXTRA_ keys use a
     * different one.
     */
    private static final String ACTION_PREFIX = "com.exampledev.trlingtndungoffln.Audioplayer_1589095969_102928ad0f.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_FILENAME = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening to long;
     * used when a load intent has no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * ACTION_PREFIX without its trailing dot, used as the SharedPreferences file name by both
     * saveStatus and getStoredStatus.
     */
    private static final String PREFS_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Set in onCreate; every broadcast here goes through it, so they reach only receivers
     * registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    public Audioplayer_1589095969_102928ad0f_PlaylistManager() {
        super("Audioplayer_1589095969_102928ad0f_PlaylistManager");
    }
    /**
     * Builds an explicit load intent for this service; a max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589095969_102928ad0f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    /**
     * Opens the file and loads it only if it is fresh enough; it returns null on cancel, failure,
     * staleness or a missing file, leaving the reason in status. On success it sets FRESH and
     * hands the playlist to AudioService itself, leaving the broadcast to onHandleIntent.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled()) {
                    // we've been cancelled
                    newStatus = PlaylistStatus.ERROR_LOADING;
                } else if (loader.hasFailed()) {
                    // nothing to load
                    newStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    // Age is measured from when open was called. With the default of 86,400,000
                    // ms, a file modified 2 hours earlier has age 7,200,000 and loads, while one
                    // modified 30 hours earlier becomes STALE. A lastModified later than start
                    // gives a negative age, which is STALE unless maxAgeMillisecs is 0 or less.
                    final long age = start - loader.lastModified;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // the file is either not stale, or we don't care if it is
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of the not-loaded broadcast can
                // tell it apart from a read error.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A cancelled or skipped load sets ERROR_LOADING here.
            if (newStatus != null) setStatus(newStatus);
        }
        return playlist;
    }
    /**
     * Keeps the in-memory status, which the broadcasts read, in step with the persisted copy,
     * which the static helpers read; call it before broadcasting so EXTRA_STATUS carries the new
     * value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }
    /**
     * Stores the enum constant's name; commit writes to storage before returning.
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Reads the persisted status without a service instance and returns UNKNOWN when nothing has
     * been stored yet. The stored string must be a PlaylistStatus constant name, since valueOf
     * throws IllegalArgumentException for any other.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            final String storedStatusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            storedStatus = PlaylistStatus.valueOf(storedStatusName);
        }
        return storedStatus;
    }
    /**
     * True only while a load or expand is underway; once a job ends, the stored value is its final
     * status, such as FRESH or ERROR_LOADING, and this returns false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * For an expand with save, the stored status runs EXPANDING, EXPANDED, SAVING, SAVED, so this
     * is true during expansion and again during the save but briefly false at EXPANDED in between.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }
    public static String getIntentPrefix() {
        return ACTION_PREFIX;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while onHandleIntent is still busy with an earlier job on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so it stays true for the rest of this
                // service instance's life.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which also cancels a loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over the result: a playlist loaded just before a cancel is
                    // dropped and reported as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                        broadcastPlaylistLoaded(filename, playlist);
                    else
                        broadcastPlaylistNotLoaded(filename);
                } else {
                    // A null or empty filename is reported without opening anything; when it is
                    // null, the error broadcast carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must have run first; without one, the job ends as ERROR_EXPANDING with no
                // playlist ID.
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four array resource IDs must be supplied; the 0 default is not a valid
                    // resource ID.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set as well; a null filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    // A cancel that arrived before this job started ends it here, without building
                    // an expander.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new expander for each job, kept in the field so a cancel intent or
                            // onDestroy can stop it during expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied from the source playlist, while the
                                // tracks come from the four resource arrays.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.creator = playlist.creator;
                                expander.annotation = playlist.annotation;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked before the result, so a cancel during expand is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status, then AudioService, then the broadcast, which also sets
                        // currentPlaylist; the optional save runs last, so its SAVED or
                        // ERROR_SAVING broadcast follows the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save) savePlaylist(expandedPlaylist, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here also marks the job when
                // it then fails on a null playlist or empty name.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here
            }
        }
    }
    /**
     * Static, so it outlives each service instance and other classes can read it; the loaded and
     * expanded broadcasts set it just before sending, for receivers that call getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on one thread and read on the other: the worker thread
     * running onHandleIntent, and the main thread running onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING, the last also after a
        // skipped load.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * The filename and id extras are added only when non-null, so receivers must allow either one
     * to be absent; EXTRA_STATUS carries the status set just before the call.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Needs a playlist and a non-empty name. Success returns early after SAVED and its broadcast,
     * and any failure, before or during the write, falls through to one shared ERROR_SAVING path.
     */
    private void savePlaylist(final Playlist playlist, final String saveFilename) {
        if (playlist != null && saveFilename != null && !"".equals(saveFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a cancel intent during
            // the save reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, saveFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(saveFilename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }
    @Override
    public void onDestroy() {
        // a save in progress is left to complete
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander still pending or running is cancelled when the service is destroyed, for
        // example after the stopSelf in onStartCommand.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
