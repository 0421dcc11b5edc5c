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
 * An {@link IntentService} that loads, expands and saves playlists in a
 * background thread. All actions that might involve I/O are initiated by sending
 * an {@link Intent} to this Service. The {@link Intent} should have a valid action
 * defined in this class, i.e. one of {@link #ACTION_EXPAND},
 * {@link #ACTION_LOAD}, {@link #ACTION_SAVE}, {@link #ACTION_CANCEL}.
 * <p/>
 * <p/>
 * Status codes and extra data are passed via {@link Intent}s broadcasted to
 * registered listeners
 *
 */
public class Audioplayer_1589093258_c5a2611798_PlaylistManager extends IntentService {
    // All actions that might involve I/O are initiated by sending an Intent to
    // this Service. The Intent should have a valid action defined here.
    private static final String ACTION_PATH =
        "com.example.trlingtndungoffln.Audioplayer_1589093258_c5a2611798.PlaylistManager.";

    // Prefix of the extras passed with the Intents handled and broadcast by this class
    private static final String EXTRA_PATH = "com.example.trlingtndungoffln.PlaylistManager.";

    /**
     * Action to save the current playlist under a specific name.
     * Other parameters may be provided via extras.
     * The following extra is required:
     * {@link #EXTRA_FILENAME}
     */
    private static final String ACTION_SAVE = ACTION_PATH + "action.SAVE";

    /**
     * Action to start loading a saved playlist.
     * The following extras are required:
     * {@link #EXTRA_FILENAME}
     * The following extra is optional:
     * {@link #EXTRA_MAX_AGE_MILLISECS}
     */
    private static final String ACTION_LOAD = ACTION_PATH + "action.LOAD";

    /**
     * Action to start expanding the current playlist.
     * Other parameters may be provided via extras.
     * The following extras are required:
     * {@link #EXTRA_FILES_RES_ID}
     * {@link #EXTRA_TITLES_RES_ID}
     * {@link #EXTRA_DESCRIPTIONS_RES_ID}
     * {@link #EXTRA_TRACK_TYPES_RES_ID}
     * {@link #EXTRA_FILENAME} (if saving is desired after loading)
     * The following extra is optional:
     * {@link #EXTRA_SAVE_AFTER_EXPANDING}
     */
    private static final String ACTION_EXPAND = ACTION_PATH + "action.EXPAND";

    /**
     * Action to cancel an ongoing operation managed using this {@link IntentService}.
     */
    private static final String ACTION_CANCEL = ACTION_PATH + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PATH + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PATH + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PATH + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PATH + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PATH + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PATH + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PATH + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PATH + "extra.STATUS";

    /** Extra for {@link #ACTION_LOAD}. It specifies the maximum age of a saved playlist for it
     * to be loaded (0 or less disables the check) */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PATH + "extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast sent when a playlist is expanded successfully
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PATH + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist is loaded successfully
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PATH + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist is not loaded successfully
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PATH + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when an operation fails or is cancelled.
     */
    public static final String BROADCAST_ERROR = ACTION_PATH + "broadcast.ERROR";

    /**
     * Broadcast sent when a playlist is saved successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PATH + "broadcast.PLAYLIST_SAVED";

    /**
     * Name used to save the status of operations performed by this class
     */
    private static final String PLAYLIST_MANAGER_PREF_NAME =
        "com.example.trlingtndungoffln.Audioplayer_1589093258_c5a2611798.PlaylistManager";

    /**
     * Key used to save the status of operations performed by this class
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers in the same process.
     * LOAD and EXPAND replace it on success; SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast
     * report it, so set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Never cleared once set, so after a cancel every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1589093258_c5a2611798_PlaylistManager() {
        // Name of the worker thread.
        super("Audioplayer_1589093258_c5a2611798_PlaylistManager");
    }

    /** Prepares an Intent to load a playlist with a default maximum age of 0 milliseconds for the cache
     * and returns it. */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent mLoadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589093258_c5a2611798_PlaylistManager.class);
        mLoadIntent.putExtra(EXTRA_FILENAME, playlistName);
        // A maximum age of 0 disables the age check, so the saved playlist loads however old it
        // is. The 24-hour default in onHandleIntent applies only when this extra is absent.
        mLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return mLoadIntent;
    }

    /** Loads the playlist saved under the given name if it is not older than
     * maxAgeMillis and updates the status of this class */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is missing, stale, unreadable, cancelled or failed; the
        // reason is left in status.
        Playlist pl = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return pl;

        try {
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // If open was cancelled or failed, status is set to ERROR_LOADING and null is
            // returned.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // Age is measured from a time taken before open. For example, a timestamp 1,000 ms
                // before now gives age 1000, which is within a 86,400,000 ms limit. A
                // timestamp in the future gives a negative age and counts as stale unless the
                // check is disabled.
                long age = now - playlistLoader.lastModified;
                // Loads the playlist only if it is not older than the maximum age or this value is not being used
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    pl = playlistLoader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before the caller broadcasts it, and even
                    // if a cancel is detected afterwards.
                    AudioService.onPlaylistLoaded(pl);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return pl;
    }

    /**
     * Returns the final status of previous playlist management operations
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted status. A value such as LOADING stays stored until the next
        // setStatus, even if that operation never completes.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String status = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Stored values come from putStatus via name(), so renaming a constant
            // breaks statuses saved earlier.
            currentStatus = PlaylistStatus.valueOf(status);
        }

        return currentStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PATH;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Saves the playlist in a file. It updates the status
     * of this class and sends a Broadcast if the saving is successful.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null or empty name reports ERROR_SAVING; a null filename is left out of the error
        // broadcast.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the save so onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistLoader lets a CANCEL reach this saver rather than an earlier loader.
        playlistLoader = new Playlist.PlaylistLoader(p);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    /**
     * Changes the status of this class and saves the specified status in
     * {@link android.content.SharedPreferences}
     *
     * @param newStatus Status to be set
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // The field is updated first, then persisted synchronously so readStatus callers see it at
        // once.
        putStatus(STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putString(key, value.name());
        // Tries to immediately save
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is read at send time, so callers set the failure status first.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(resultIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if a playlist is currently being expanded
     *
     * @param context Used to retrieve shared preferences
     * @return True if a playlist is being expanded, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently being loaded or expanded
     *
     * @param context Used to retrieve shared preferences
     * @return True if a playlist is being loaded or expanded, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently being saved or expanded
     *
     * @param context Used to retrieve shared preferences
     * @return True if a playlist is being saved or expanded, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Doesn't cancel playlist saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same PlaylistManager, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time on the worker thread. CANCEL is acted on in onStartCommand
        // and arrives here as a no-op.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before validation so isLoading is true for the whole request, including one
            // rejected below.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours
            final long loadUntilMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist p = loadPlaylist(filename, loadUntilMillisecs);

            // Cancellation wins over a successful read: p may be non-null here, yet the error
            // broadcast is sent and currentPlaylist is kept.
            if (cancelled ||
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p != null) {
                if (p != null) {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a playlist was actually read.
                    currentPlaylist = p;
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING, the last also when open
                // failed.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set before the null check so isLoading and isSaving both report true during
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = p.id;
            // Missing ids default to 0, for which Resources.getStringArray throws
            // Resources.NotFoundException, so all four extras are needed.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING
            // after the expanded broadcast.
            final boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Resources resources;
            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null && (resources = getResources()) != null) {
                // Description, annotation, creator and image are copied so the expanded
                // playlist keeps them.
                this.playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                if (this.playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    this.playlistExpander.description = p.description;
                    this.playlistExpander.annotation = p.annotation;
                    this.playlistExpander.creator = p.creator;
                    this.playlistExpander.image = p.image;
                    expandedPlaylist = this.playlistExpander
                            .expand(files, titles, descriptions, trackTypes).build();
                }
            }

            // A cancel during expand wins over any result, and nothing is saved.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist; currentPlaylist becomes it below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                // Saving overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // currentPlaylist may be null or the name missing; savePlaylist reports ERROR_SAVING
            // in both cases.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction;
        // Runs on the main thread as the intent arrives, so a cancel takes effect while the worker
        // is still busy with an earlier request.
        if (intent != null && (intentAction = intent.getAction()) != null &&
            ACTION_CANCEL.equals(intentAction)) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
