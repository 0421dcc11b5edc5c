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

/**
 * An IntentService that asynchronously loads or expands {@link Playlist}s and optionally saves them
 * to disk.
 * Once the operation is completed, or alternatively it fails, a LocalBroadcast is emitted. In
 * the event of success, the loaded or expanded {@code Playlist} is cached in memory.
 * As an {@code IntentService}, it automatically stops itself when no additional Intents are waiting
 * to be delivered.
 */
public class Audioplayer_1589092122_2acd55c976_PlaylistManager extends IntentService {

    /**
     * Without its trailing dot, this prefix is also the SharedPreferences file name used by
     * getStatus() and putStatus(), so changing it hides any status already persisted.
     */
    static protected final String ACTION_PREFIX = "com.brirenex.trlingtndungoffln.Audioplayer_1589092122_2acd55c976.PlaylistManager.";

    /* Actions handled by the service. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Key used in the manager's SharedPreferences to persist the status of the current operation.
    private static final String KEY_STATUS = "STATUS";

    // Extra keys that are included in the Intents used to trigger the manager.
    private static final String EXTRA_NAME_PREFIX = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";
    /** The name of the file to load from or save to. **/
    public static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX + "MAX_AGE_MILLISECS";
    /** This is also sent by this Service, out on the LocalBroadcastManager. **/
    public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Emitted by the service once a Playlist has finished loading and it has not been cancelled.
     * Includes EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Emitted by the service once a Playlist has finished saving.
     * Includes EXTRA_FILENAME.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Emitted by the service once a Playlist has finished expanding and it has not been cancelled.
     * Includes EXTRA_PLAYLIST_ID.
     * Expanding a Playlist does not have to mean saving it, but it does mean caching it in
     * memory.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Emitted by the service when an operation fails or is cancelled.
     * Includes EXTRA_STATUS and, when known, EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Emitted by the service once loading has finished without producing a Playlist.
     * Includes EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Holds the stateful status of the current operation being performed by the service.
    // This is persisted to SharedPreferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand() and read on the worker thread in
     * onHandleIntent(); volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;

    // The service holds the in-memory reference to the active Playlist.
    private static Playlist sharedPlaylist;

    /***************************** Intent Helpers ********************************/

    /**
     * Creates an Intent that can be used with {@link android.content.Context#startService(Intent)}
     * to trigger the service to load a persisted Playlist, from disk.
     * Once the service is done, it emits a broadcast, which can be listened by a broadcast
     * receiver.
     *
     * @param context An implementation of a {@link Context}.
     * @param filename The filename to load the Playlist from.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent, whatever the action
        // string.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589092122_2acd55c976_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or open() reports cancellation or
     * failure; the status left behind tells these apart.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;
        long age;

        // A reference to the loader is kept because the load operation can be cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            // Holds the current time in ms; after loader.lastModified is subtracted it is the file's
            // age, compared with maxAge in ms. For example, with maxAge 86,400,000 and a timestamp
            // 90,000,000 ms ago, the age exceeds maxAge and the result is STALE. A timestamp in
            // the future gives a negative age and is also STALE.
            age = System.currentTimeMillis();
            loader.open(this, filename);

            // Load the Playlist into memory, from disk.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                age -= loader.lastModified;

                if (maxAge > 0) {
                    // If the specified file is too old, return a null Playlist.
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                }
                result = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // This must stay ahead of the IOException handler, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Values are written with name(), so renaming
     * a PlaylistStatus constant makes valueOf() throw on an older stored value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String saveAsFilename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && saveAsFilename != null && !"".equals(saveAsFilename)) {
            // Indicate that the service is busy saving the specified playlist to disk.
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets a cancel request or onDestroy() target the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, saveAsFilename);
                // Indicate that the service has finished saving the specified playlist to disk.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveAsFilename);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // Reached only on invalid input or an IOException; the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAsFilename, null);
    }

    /**
     * The field must be set before any broadcast, because broadcastError() and the not-loaded
     * broadcast report status.name().
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(KEY_STATUS, value);
    }

    private void broadcastPlaylistSaved(String saveAsFilename) {
        // Sends a notification of the saved Playlist.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveAsFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so getStatus() callers see
                // the new value once it returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String saveAsFilename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (saveAsFilename != null) {
            intent.putExtra(EXTRA_FILENAME, saveAsFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // An expansion also counts as loading.
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1589092122_2acd55c976_PlaylistManager() {
        super("Audioplayer_1589092122_2acd55c976_PlaylistManager");
    }

    /***************************** Service Overrides *****************************/
    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate(), so it exists before onHandleIntent() sends any broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is stopped or killed.
     * Stops active operations, except saving.
     */
    @Override
    public void onDestroy() {
        // If we're still in the middle of saving a Playlist, keep going until it finishes.
        // Any other active load operation stops.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If there is any active expanding task, stop it.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();

        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService runs this on one worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the Playlist with the specified name into memory, from disk.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist;

                // Maximum acceptable age of the Playlist to load; defaults to one day.
                final long maxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // createLoadIntent() always sets the max age to 0. The one-day default (24 × 60 ×
                // 60 × 1000 = 86,400,000 ms) applies only to intents that omit the extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel that arrives during the load wins even when a playlist was read; the
                // cache is then left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Sends a notification of the loaded Playlist.
                            Intent loadBroadcast = new Intent();
                            loadBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist() get the new playlist.
                            sharedPlaylist = playlist;
                            loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                            loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadBroadcast);
                        }
                    } else {
                        // The status carried here is STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist(), also when open() reports failure without
                        // throwing.
                        Intent loadBroadcast = new Intent();
                        loadBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadBroadcast.putExtra(EXTRA_STATUS, status.name());
                        loadBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(loadBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = sharedPlaylist;
                // Expanding needs a playlist already cached by a load or by setCurrentPlaylist().
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each ID defaults to 0, and Resources.getStringArray() throws
                // Resources.NotFoundException for 0, so all four extras must be supplied.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes the empty-string check. With the flag set, a save is then
                // attempted, fails, and reports ERROR_SAVING.
                boolean saveAfterwards =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources resources = null;

                Playlist expansionResult = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if ((resources = getResources()) != null) {
                    // The expander takes id and title here and copies the remaining metadata from
                    // the cached playlist below.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.annotation = playlist.annotation;
                        expander.creator = playlist.creator;
                        expander.image = playlist.image;
                        expansionResult = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                Playlist modifiedPlaylist = null;
                // Cancellation is checked after build(), since onStartCommand() can cancel the
                // expander while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expansionResult == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // The callback receives the expanded playlist; the expanded one
                // replaces the cache below.
                AudioService.onPlaylistExpanded(expansionResult);

                modifiedPlaylist = expansionResult;
                if (modifiedPlaylist != null) {
                    Intent expandBroadcast = new Intent();
                    expandBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = modifiedPlaylist;
                    expandBroadcast.putExtra(EXTRA_PLAYLIST_ID, modifiedPlaylist.id);
                    broadcaster.sendBroadcast(expandBroadcast);
                }
                // The save runs after the expanded broadcast, moving status from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterwards) {
                    savePlaylist(modifiedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again. It saves whatever is cached, and a null cache
                // yields ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename
                        = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().

            }
        }
    }

    /**
     * Handles cancel requests immediately, before they are queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel reaches the loader or
        // expander while the worker is busy.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued here and later reaches onHandleIntent(), which does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
