/*
 * Runs playlist work (load from a file, expand the current playlist from resources, save to a
 * file) as an IntentService, one queued intent at a time on a worker thread, and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query it through the static getStatus, isLoading,
 * isSaving and isExpanding even when the service is not running. The current playlist is kept in a
 * static field: loads and expansions set it, and expand and save read it. A CANCEL intent is acted
 * on in onStartCommand on the main thread, where it flags the service and cancels the current
 * loader and expander; onHandleIntent checks those flags after the work is done.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589092325_185a6f63dd_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the persisted status under KEY_STATUS; it is also the base
     * of PREFIX.
     */
    private static final String PREFS_NAME = "com.brirenex.trlingtndungoffln.Audioplayer_1589092325_185a6f63dd.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";
    /**
     * The %S conversion upper-cases its argument, so String.format(ACTION_MASK, "LOAD") ends in
     * "action.LOAD"; BROADCAST_MASK works the same way.
     */
    public static final String ACTION_MASK = "com.brirenex.trlingtndungoffln.Audioplayer_1589092325_185a6f63dd.PlaylistManager.action.%S";
    public static final String BROADCAST_MASK = "com.brirenex.trlingtndungoffln.Audioplayer_1589092325_185a6f63dd.PlaylistManager.broadcast.%S";
    public static final String PREFIX = PREFS_NAME + ".";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String KEY_STATUS = "STATUS";

    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * These four fields are volatile because the worker thread writes them in onHandleIntent while
     * the main thread reads or changes them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast put its
     * name in their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so later LOAD or EXPAND intents handled by the same instance are
     * reported as cancelled.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static final String ACTION_LOAD = String.format(ACTION_MASK, "LOAD");
    public static final String BROADCAST_PLAYLIST_LOADED = String.format(BROADCAST_MASK, "PLAYLIST_LOADED");
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = String.format(BROADCAST_MASK, "PLAYLIST_NOT_LOADED");
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = String.format(ACTION_MASK, "SAVE");
    public static final String BROADCAST_PLAYLIST_SAVED = String.format(BROADCAST_MASK, "PLAYLIST_SAVED");
    public static final String BROADCAST_ERROR = String.format(BROADCAST_MASK, "ERROR");

    public static final String ACTION_EXPAND = String.format(ACTION_MASK, "EXPAND");
    public static final String BROADCAST_PLAYLIST_EXPANDED = String.format(BROADCAST_MASK, "PLAYLIST_EXPANDED");

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String ACTION_CANCEL = String.format(ACTION_MASK, "CANCEL");

    public Audioplayer_1589092325_185a6f63dd_PlaylistManager() {
        super("Audioplayer_1589092325_185a6f63dd_PlaylistManager");
    }

    /**
     * Static, so it outlives the service instance; it is set by broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component; EXPANDING
     * counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1589092325_185a6f63dd_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1589092325_185a6f63dd_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1589092325_185a6f63dd_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onCreate runs before the first onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending or running loader unless currently saving, and any pending or running expander
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent still goes to super.onStartCommand below and is queued, but
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is one day (24 × 60 × 60 × 1000 = 86400000
                // ms); createLoadIntent always sets 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError leaves out null values.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // check if cancelled
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        // broadcast the result
                        if (playlist == null) {
                            // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and an
                            // interrupted load, which sets ERROR_LOADING; receivers tell them
                            // apart by the status extra.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastPlaylistLoaded(playlistFilename, playlist);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING stays set for the whole expansion, so isLoading and isSaving both
                // report true during it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    // The id is captured now so that every error broadcast below carries the id of
                    // the playlist being expanded.
                    String playlistId = oldPlaylist.id;
                    // Each id defaults to 0 when its extra is missing, so the caller must supply
                    // all four as string-array resource ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it, which
                    // ends in ERROR_SAVING and an error broadcast after the expanded broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // A new expander is created for every expansion
                    if (!cancelled) {
                        if (oldPlaylist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // The expander starts from the old playlist's id and title, and
                                // the description, image, annotation and creator are copied over
                                // before expand builds the new playlist from the four arrays.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = oldPlaylist.description;
                                    expander.image = oldPlaylist.image;
                                    expander.annotation = oldPlaylist.annotation;
                                    expander.creator = oldPlaylist.creator;
                                    newPlaylist = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // When the service was cancelled before any work started, it reports
                        // CANCELLED_EXPANDING with the old id and returns early.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                    // Check for cancellation
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist; broadcastPlaylistExpanded then makes
                        // it current.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            broadcastPlaylistExpanded(newPlaylist);
                        }
                        // The save uses newPlaylist directly; savePlaylist moves the status on
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Static method to create the load intent; a max age of 0 means the
     * playlist is never treated as stale
     *
     * @param filename     the filepath
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent that carries both the LOAD action and this service's class as its
        // component.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589092325_185a6f63dd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from status.name() in
     * saveStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String status = preferences.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * Loads the playlist from the given file. A playlist older than
     * maxAgeMillis is not returned and the status becomes STALE; a max age of
     * 0 or less means no limit.
     *
     * @param filename
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader replaces the field on each load, so onStartCommand and onDestroy cancel
        // this load and not an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is opened, so the time spent opening does not
                // add to the computed age.
                long now = System.currentTimeMillis();
                // A cancelled or interrupted load returns null with status ERROR_LOADING.
                loader.open(this, filename);
                // check if cancelled
                if (loader.isCancelled() || loader.hasFailed()) {
                    // interrupted, so report an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.lastModified;
                    // Example with maxAgeMillis 86400000: a file modified 2 h ago has age 7200000,
                    // which is within the limit, so it loads as FRESH; at 25 h it is STALE. A
                    // lastModified in the future gives a negative age, which is STALE unless the
                    // limit is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    /**
     * Keeps the field and the persisted copy in step; broadcasts read the field, and getStatus
     * reads the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously and returns only once the write is done, so the
                // status is stored before the following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // All three conditions are needed to attempt the save; failing any of them falls through
        // to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist to save, and onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error tail, which only an IOException from save or the
                // guard above can reach.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // nothing to save or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is updated before the broadcast goes out, so a receiver calling
        // getCurrentPlaylist gets this playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is read from the field, so setStatus must run before this call; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
