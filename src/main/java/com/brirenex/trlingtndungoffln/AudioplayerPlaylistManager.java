/*
 * Runs playlist loading, expanding and saving as queued background work: LOAD, EXPAND and SAVE
 * intents are handled one at a time on the IntentService worker thread. A CANCEL intent is acted
 * on at once in onStartCommand, which flags the service and cancels the current loader or
 * expander. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * so other components can poll it through the static helpers without a service instance. Results
 * go out as local broadcasts carrying the filename, playlist id or status name, and the latest
 * loaded or expanded playlist is kept in a static field that expansion and saving read.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Prefix shared by every command action and, through BROADCAST_ACTION_BASE, by every broadcast
     * action; getActionPrefix hands it out.
     */
    private static final String ACTION_BASE =
        "com.brirenex.trlingtndungoffln.Audioplayer_1589088567_3131a9e502.PlaylistManager.";

    /**
     * Preferences file holding the persisted status under PREF_STATUS; writeStatus and readStatus
     * must use the same name.
     */
    private static final String PREFS_NAME =
        "com.brirenex.trlingtndungoffln.Audioplayer_1589088567_3131a9e502.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    private static final String EXTRA_BASE =
        "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It is only the default for a LOAD intent with
     * no max-age extra, and createLoadIntent sets 0 instead.
     */
    private static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";

    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE +
        "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE +
        "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE +
        "PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE +
        "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE +
        "PLAYLIST_SAVED";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE +
        "PLAYLIST_EXPANDED";

    /**
     * Mirrors the last value setStatus stored; broadcastError and the NOT_LOADED broadcast read
     * it, so the status must be set before they are sent. Volatile because onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives any one service instance; EXPAND starts from it, SAVE writes it, and a
     * successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is set on the worker thread but cancelled from onStartCommand and
     * onDestroy on the main thread. Both loading and saving replace it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, so a load started through this
     * intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589088567_3131a9e502_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable, and the
     * status records which. If the loader fails or is cancelled, the status becomes
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist retVal = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86,400,000, start 1,000,000,000 and lastModified 900,000,000
                    // give age 100,000,000, which is over the limit, so the status is STALE and
                    // null is returned. A negative age, a file stamped after start, is also stale;
                    // maxAge 0 skips the test.
                    long age = start - loader.lastModified;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = loader.load(this);
                        // FRESH is set even if load returns null; onHandleIntent then sends
                        // NOT_LOADED carrying FRESH.
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation, so it can hold a playlist that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(retVal);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component with a context.
     * Returns UNKNOWN when nothing was written; a stored name goes through valueOf, so it must be
     * an exact constant name as writeStatus stores it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains(PREF_STATUS)) {
            String statusName = statusPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statusName);
        }
        return retVal;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, without touching the loader. An IOException during save ends on the same error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the save starts so that onDestroy leaves this loader running
        // instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        writeStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(statusIntent);
    }

    private void writeStatus(String settingName, PlaylistStatus newStatus) {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(settingName, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last stored, so callers set the failure status first.
     * Filename and id extras are added only when non-null; expansion errors pass only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(statusIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts in all three polling helpers, alongside LOADING or SAVING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in onHandleIntent goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so pollers see the load before the filename is even
            // checked.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the one-day limit; 0 means no limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                MAX_AGE_MILLISECS);
            boolean isFilenameValid = filename != null && !"".equals(filename);
            Playlist playlist = null;
            if (!isFilenameValid) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a loaded result: the playlist is dropped, currentPlaylist
                // keeps its old value and only an error broadcast goes out.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets it.
                    currentPlaylist = playlist;
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(statusIntent);
                }
            } else {
                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or FRESH when load
                // returned null.
                statusIntent.putExtra(EXTRA_STATUS, status.name());
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(statusIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist from the last load, expansion or setCurrentPlaylist; with
            // none, the outer else fails with ERROR_EXPANDING.
            Playlist playlistToExpand = currentPlaylist;
            String playlistId = null;
            Playlist playlist = null;
            if (playlistToExpand != null) {
                playlistId = playlistToExpand.id;
                // Each id defaults to 0, which getStringArray cannot resolve, so callers must
                // supply all four ids.
                final int filesResId = intent.
                    getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.
                    getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.
                    getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.
                    getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still counts as a request to save, and savePlaylist then ends
                // with ERROR_SAVING; only an empty string turns saving off.
                boolean saveAfterExpand = !"".equals(filename) && intent.
                    getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived earlier stops expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                            playlistToExpand.title);
                        if (expander != null) {
                            String[] files = resources.
                                getStringArray(filesResId);
                            String[] titles = resources.
                                getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = resources.
                                getStringArray(trackTypesResId);
                            // Playlist-level metadata is copied so the built playlist keeps it.
                            expander.creator =
                                playlistToExpand.creator;
                            expander.image =
                                playlistToExpand.image;
                            expander.description =
                                playlistToExpand.description;
                            expander.annotation = playlistToExpand.annotation;
                            playlist = expander.expand(files,
                                titles, descriptions, trackTypes).
                                build();
                        }
                    }
                }
                // A cancel during expand discards the result even if one was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the newly built playlist, whose id the broadcast
                        // below carries.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a following SAVE writes
                            // it.
                            currentPlaylist = playlist;
                            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(statusIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion before the saved or error broadcast from savePlaylist.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // With no current playlist, savePlaylist ends with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before super queues it, so a cancel
        // takes effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

}
