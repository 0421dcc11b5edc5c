/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load opens the named file with a
 * PlaylistLoader, rejects it as stale when its last-modified time falls outside the allowed age,
 * and on success stores it in the static currentPlaylist. An expand rebuilds currentPlaylist from
 * four string-array resources with a PlaylistExpander and can save the result, while a save writes
 * currentPlaylist to a file. Every status change goes through setStatus, which keeps it in the
 * volatile field and in private SharedPreferences, so the static readStatus helpers can report
 * progress to other components. A CANCEL intent is acted on in onStartCommand before it is queued,
 * flagging cancellation and cancelling the active loader and expander, which the worker checks
 * once its current step returns.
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

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s asynchronously.
 * 
 * @see IntentService
 */
public class Audioplayer_1589092647_74ae5b9c86_PlaylistManager extends IntentService {
    
    private final static String EXTRA_PREFIX = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";
    
    /**
     * Request actions and the broadcast actions below all start with getPrefix(), while extra keys
     * start with EXTRA_PREFIX, so receivers must match these exact strings.
     */
    private final static String ACTION_LOAD = getPrefix() + "action.LOAD";
    
    private final static String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private final static String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private final static String ACTION_SAVE = getPrefix() + "action.SAVE";
    
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Outgoing broadcast actions; every failure, including cancellation, is sent as ACTION_ERROR
     * with the status name in EXTRA_STATUS.
     */
    private final static String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    
    // one day
    private final static long LOAD_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * SharedPreferences file that holds only the last status, written by putStatus and read by
     * readStatus from any Context.
     */
    private final static String PREFS = "com.brirenex.trlingtndungoffln.Audioplayer_1589092647_74ae5b9c86.PlaylistManager";
    private final static String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any one service instance and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * A static method, so the static action constants above can call it while the class is being
     * initialised.
     */
    public static String getPrefix() {
        return "com.brirenex.trlingtndungoffln.Audioplayer_1589092647_74ae5b9c86.PlaylistManager.";
    }

    public Audioplayer_1589092647_74ae5b9c86_PlaylistManager() {
        super(Audioplayer_1589092647_74ae5b9c86_PlaylistManager.class.getSimpleName());
        // Only the field is set here; the preferences keep whatever status was persisted earlier
        // until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, and onCreate runs before any intent is
        // handled, so it is never null in onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        //
        // cancel running tasks; a save in progress is left to finish.
        //
        if (
                (this.status != PlaylistStatus.SAVING)
                && (this.loader != null)
                && (loader.isPending() || loader.isRunning())
        ) {
            // The loader is cancelled by setting its state directly, the same way onStartCommand
            // does.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (
                (this.expander != null)
                && (expander.isPending() || expander.isRunning())
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; createLoadIntent sends 0, which turns the age
            // check in loadPlaylist off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS);
            // A null or empty name ends the request with ERROR_LOADING, and a null name adds no
            // filename extra to the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            //
            // if cancelled, there might be a playlist, but we'll have to ignore it.
            //
            if (!cancelled) {
                // onStartCommand can cancel the loader while loadPlaylist blocks; this check wins
                // over a returned playlist, so a cancelled run reports CANCELLED_LOADING even
                // after loadPlaylist set FRESH or ERROR_LOADING.
                boolean loaderCancelled = (loader != null && loader.isCancelled());
                boolean expanderCancelled = (expander != null && expander.isCancelled());
                if (loaderCancelled || expanderCancelled) {
                    // report the cancellation
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get only the playlist id and fetch the object through
                        // getCurrentPlaylist; the status stays FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                } else {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is what loadPlaylist left: NOT_FOUND, STALE, or ERROR_LOADING,
                    // also when the loader reported failure.
                    loadIntent.putExtra(EXTRA_STATUS, status.name());
                    loadIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(loadIntent);
                }
            } else {
                // report the cancellation
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The static field is read once, so the whole expansion works from one snapshot even
            // if setCurrentPlaylist runs meanwhile.
            Playlist current = currentPlaylist;
            Playlist playlist;
            String playlistId;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = current.id;
            }
            // Each resource id defaults to 0 when absent; all four arrays are read below, so
            // callers must supply every id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename passes the empty-string test, so with the flag true save is
            // true and savePlaylist then rejects it with ERROR_SAVING after EXPANDED was already
            // broadcast.
            boolean save = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // A cancel that arrived before expansion starts is reported with the current playlist
            // id and no expander is created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                playlist = null;
                return;
            } else if (current != null) {
                Resources r = this.getResources();
                if (r != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel it
                    // mid-expansion; the metadata copied below keeps the current playlist's
                    // description, annotation, creator and image.
                    expander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] trackTitles = r.getStringArray(titlesResId);
                        String[] trackDescriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        expander.description = current.description;
                        expander.annotation = current.annotation;
                        expander.creator = current.creator;
                        expander.image = current.image;
                        playlist = expander.expand(files, trackTitles, trackDescriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }
            // Cancellation is checked before the result, so a cancelled expansion is reported as
            // cancelled even when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                // report the cancellation
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast, and any save follows it, so the
                // status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    saveIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(saveIntent);
                }
                if (save) savePlaylist(playlist, saveFileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds when the intent is handled; a null playlist or
            // filename gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    
    /**
     * Called both for ACTION_SAVE and after an expand, so it sets SAVING itself; that status also
     * keeps onDestroy from cancelling the loader created here.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        //
        // NOTE: even if cancellation is requested, saving is not cancelled.
        //
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            // Only IOException is turned into ERROR_SAVING; any other exception from save
            // propagates out of onHandleIntent.
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared, so later intents handled by this instance see it too;
                // stopSelf leads to onDestroy, and the CANCEL intent is still queued, where
                // onHandleIntent ignores it.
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
    
    /**
     * Returns null on cancel, failure, stale or missing file, or IO error; cancel and failure
     * set the status to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                long time = System.currentTimeMillis();
                loader.open(this, fileName);
                // A cancel or failure reported by open sets ERROR_LOADING here; onHandleIntent
                // turns a cancel into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = time - loader.lastModified;
                // Example: with maxAge 86400000 and a file last modified two days earlier, age is
                // 172800000, so STALE; a future timestamp gives a negative age and is also stale,
                // while maxAge 0 skips the check.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // too old: not used
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Every caller of broadcastError calls this first, so the error broadcast carries the status
     * that caused it.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREF_KEY_STATUS, s);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
    
    private void broadcastSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saveIntent);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so readStatus elsewhere sees
                // the new value once setStatus returns.
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A missing key gives UNKNOWN; a stored value is an enum name written by putStatus and is
     * parsed back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_KEY_STATUS)) {
            String value = settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }
    
    static Intent createLoadIntent(Context c, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1589092647_74ae5b9c86_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 disables the staleness check, so any existing file is loaded whatever its
        // age.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
}
