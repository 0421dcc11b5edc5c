/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. A load request reads a file through Playlist.PlaylistLoader.
 * An expand request builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander. A save request writes the static current playlist to a file. Every
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * query helpers can report progress from other components. Cancel requests arrive on the main
 * thread and flag the loader and expander that the worker is using.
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

public class Audioplayer_1589092233_c0228aea1a_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast string is built from this prefix, which getActionPrefix exposes;
     * the extras use a separate prefix, so receivers must match both exactly.
     */
    private final static String ACTION_PREFIX = "com.brirenex.trlingtndungoffln.Audioplayer_1589092233_c0228aea1a.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private final static String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";

    private final static String PREFERENCES_FILE_NAME = "com.brirenex.trlingtndungoffln.Audioplayer_1589092233_c0228aea1a.PlaylistManager";
    private final static String PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Holds the last value passed to setStatus; it is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;

    /**
     * Set by onStartCommand on the main thread and read by the worker; nothing resets it, so every
     * later load in the same instance reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept as fields so onStartCommand and onDestroy can reach the loader or expander in use;
     * savePlaylist also replaces loader with its own.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance: load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1589092233_c0228aea1a_PlaylistManager() {
        // The string names the worker thread. The status starts as UNKNOWN only in memory;
        // preferences stay untouched until the first setStatus.
        super("Audioplayer_1589092233_c0228aea1a_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589092233_c0228aea1a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check in loadPlaylist, so a file of any age loads;
        // an intent without this extra gets the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old or too new, or when the loader
     * reports cancel or failure; in that last case the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a maximum of 86,400,000 ms and a file modified 90,000,000 ms
                    // ago, age exceeds the limit, so the status becomes STALE and null is
                    // returned.
                    long age = now - loader.lastModified;
                    // a positive maximum age rejects files from the future or older than that age
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        // FRESH is stored and AudioService is told only after load returns, before
                        // onHandleIntent broadcasts the result.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException is caught before IOException because it is a subclass,
                // which lets a missing file report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value that setStatus persisted, so any component can query it without binding. It
     * returns UNKNOWN when the key is absent; a stored string naming no constant makes valueOf
     * throw.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_FILE_NAME,
                MODE_PRIVATE
        );
        if (preferences != null && preferences.contains(PREFERENCES_STATUS_KEY)) {
            String name = preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel requests are handled here so they can interrupt work running in onHandleIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set before the loader and expander are marked, and onHandleIntent
                // checks all three after its work returns.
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
        // The superclass still queues the cancel intent for the worker, where onHandleIntent
        // matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked after loading finishes, so a completed load is still
                    // discarded and not stored as current. A cancelled expander left over from an
                    // earlier expand request also counts here.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playListLoaded = new Intent();
                                playListLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                playListLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                Audioplayer_1589092233_c0228aea1a_PlaylistManager.currentPlaylist = playlist;
                                playListLoaded.putExtra(EXTRA_FILENAME, filename);
                                playListLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playListLoaded);
                            }
                        } else {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell NOT_FOUND, STALE and
                            // ERROR_LOADING apart.
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this request on one playlist even if setCurrentPlaylist runs
                // meanwhile.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    Resources resources;
                    // Each of the four extras must name a string-array resource, because
                    // getStringArray is called on every id, including the default of 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpand = false;
                    // Only a non-empty filename enables saving. A null filename passes this test
                    // and is then rejected by savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    playlist = null;
                    // Returns before any expander is created, so the cancel branch below it is
                    // never reached for this request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null && (resources = getResources()) != null) {
                        // The expander starts from the current id and title; the remaining
                        // metadata is copied onto it before expanding.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.image = current.image;
                            expander.creator = current.creator;
                            expander.annotation = current.annotation;
                            // The four arrays are handed over together; build turns the expander's
                            // result into the new playlist.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                    // This catches a cancel that arrived while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears about the playlist before it becomes current and
                            // before receivers are told.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent playListExpanded = new Intent();
                                playListExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playListExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1589092233_c0228aea1a_PlaylistManager.currentPlaylist = playlist;
                                playListExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playListExpanded);
                            }
                            // The save runs on the same worker thread right after the broadcast,
                            // so the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(playlist, filename);
                                return;
                            }
                            return;
                        }
                        // Reached when no playlist was produced, for example when build returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever load or expand last stored; if nothing is stored, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is not marked cancelled; a
        // loader from a load request is marked.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_FILE_NAME,
                MODE_PRIVATE
        );
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is in preferences before the
                // following broadcast is sent.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist for writing and replaces any loader from an earlier
            // load, so a later cancel or onDestroy targets it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The current status is read when the broadcast is built, so each caller stores the failure
     * status first, as every call site does. A null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads preferences rather than the field, so the answer reflects the last stored status
        // even when no service instance is running.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as loading as well, so isLoading is true during both kinds of request.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        // EXPANDING counts as saving because an expand request may end by saving; for example, a
        // stored EXPANDING makes all three helpers return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
