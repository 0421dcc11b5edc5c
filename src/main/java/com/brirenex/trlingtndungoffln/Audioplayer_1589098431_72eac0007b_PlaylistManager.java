/*
 * Runs playlist jobs on the single worker thread of an IntentService: loading from a file,
 * expanding the current playlist from string-array resources, and saving it back to a file. Every
 * step writes its PlaylistStatus name to SharedPreferences, so the static getters can report
 * progress to other components without a bound service. The static currentPlaylist links the
 * actions: LOAD fills it, EXPAND reads it and replaces it with the expanded result, and SAVE
 * writes whatever it holds, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Results
 * go out as local broadcasts. A cancel request is handled on the calling thread in onStartCommand,
 * which sets volatile flags that the worker checks after each stage.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 * Results are returned via local broadcasts.
 */

public class Audioplayer_1589098431_72eac0007b_PlaylistManager extends IntentService {
    /**
     * The preferences file holds a single entry, under PLAYLISTMANAGER_PREFS_KEY, whose value is a
     * PlaylistStatus name.
     */
    static final private String PLAYLISTMANAGER_PREFS_NAME = "com.sampledev.trlingtndungoffln.Audioplayer_1589098431_72eac0007b.PlaylistManager";
    static final private String PLAYLISTMANAGER_PREFS_KEY = "STATUS";
    /**
     * Every action and broadcast name below starts with this prefix, so a receiver can tell this
     * service's intents apart by it.
     */
    static final private String ACTION_PREFIX = "com.sampledev.trlingtndungoffln.Audioplayer_1589098431_72eac0007b.PlaylistManager.";
    static final private String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final private String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final private String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final private String ACTION_CANCEL_LOADING = ACTION_PREFIX + "action.CANCEL";
    static final private String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final private String EXTRA_FILENAME = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    static final private String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras carry the string-array resource ids that EXPAND reads as files, titles,
     * descriptions and track types.
     */
    static final private String EXTRA_FILES_RID = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RID = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RID = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACKTYPES_RID = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final private String EXTRA_PLAYLIST_ID = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    static final private String EXTRA_STATUS = "com.sampledev.trlingtndungoffln.PlaylistManager.extra.STATUS";
    /**
     * Exposes the shared prefix of all action and broadcast names for code outside this class.
     */
    static public String getActionPrefix() { return ACTION_PREFIX; }


    /**
     * Set in onCreate; every broadcast method depends on it being non-null.
     */
    private LocalBroadcastManager broadcaster = null;


    // Fields for LOAD action
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * loader or expander the worker thread last stored here.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Static, so the playlist outlives this service instance and stays readable between separate
     * start requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only in onStartCommand and read by the worker between stages.
     */
    private volatile boolean cancelled = false;


    /// Constructors and related methods
    // Constructor.
    public Audioplayer_1589098431_72eac0007b_PlaylistManager() {
        super("Audioplayer_1589098431_72eac0007b_PlaylistManager");
    }


    ///Getter methods.
    static PlaylistStatus loadStatus(ContextWrapper cw) {
        // When nothing has been stored yet, UNKNOWN is returned.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSPrefs = cw.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
        if (statusSPrefs != null && statusSPrefs.contains(PLAYLISTMANAGER_PREFS_KEY))
            result = PlaylistStatus.valueOf(statusSPrefs.getString(PLAYLISTMANAGER_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus loadStatus = loadStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, so one status answers true
        // to both queries.
        return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (loadStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus loadStatus = loadStatus(cw);
        return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /// Intent generation methods, hiding action and extras constants.
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this service class, so only this service receives the LOAD
        // action.
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null,context, Audioplayer_1589098431_72eac0007b_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off in loadPlaylist; without this extra onHandleIntent falls back
        // to 86400000 ms, that is 24 hours.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    /// Methods for LOAD action

    // Loads a playlist from a file using a loader.
    private Playlist loadPlaylist(String filename, long maxOldnessMillisecs) {
        // Stored in the field rather than a local so a cancel arriving in onStartCommand can mark
        // this loader CANCELLED.
        loader = new Playlist.PlaylistLoader();

        Playlist result = null;
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                long loadTimeMillisecs = System.currentTimeMillis();

                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: request at 10,000 ms, file last modified at 4,000 ms, giving an age
                    // of 6,000; with a limit of 5,000 the file is STALE, with a limit of 0 it
                    // loads.
                    long fileAgeMillisecs = loadTimeMillisecs - loader.lastModified;
                    // A 0 value for maxOldnessMillisecs means never too old to be loaded.
                    if (maxOldnessMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxOldnessMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent sets
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException efnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException eio) {
                eio.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on stale, not found or error. It is also null when the loader reports cancelled or
        // failed without an exception, and then the status is ERROR_LOADING.
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, but onDestroy leaves the loader alone while the
            // status is SAVING, so a save that is running is not cut short by stopping the
            // service.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error broadcast.
                return;
            } catch (IOException eio) {
                eio.printStackTrace();
            }
        }
        // Reached after an IOException or invalid arguments; the filename extra is added only when
        // it is non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status for its EXTRA_STATUS
        // value.
        this.status = status;
        saveStatus(PLAYLISTMANAGER_PREFS_KEY, status);      // Actually just saves its name
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusSPrefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
        if (statusSPrefs != null) {
            SharedPreferences.Editor statusSPrefsEditor = statusSPrefs.edit();
            if (statusSPrefsEditor != null) {
                // Actually just saves the status' name
                statusSPrefsEditor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, loadStatus from another
                // thread sees the new value.
                statusSPrefsEditor.commit();
            }
        }
    }


    /// Broadcast methods
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent failedIntent = new Intent();
        failedIntent.setAction(BROADCAST_ERROR);
        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this so receivers get the status that caused the
        // error.
        failedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            failedIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(failedIntent);
    }


    /// Service callback methods.
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcasts sent from onHandleIntent depend on this instance, and onCreate runs
        // before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel every running action if ever this service is explicitly stopped externally.
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, which the loader can observe
            // through isCancelled.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }


        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles intents when this is used as an IntentService, doing some background work.
     *
     * @param intent An Intent describing the bg service's job.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before any work, so isLoading is true for the whole time the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms fallback applies only to intents built without createLoadIntent,
                // which always supplies 0.
                final long maxOldnessMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = null;

                    // First, load the playlist from the file given as parameter.
                    loadedPlaylist = loadPlaylist(filename, maxOldnessMillisecs);

                    // Avoid further work if loading or expanding has been cancelled
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // If loaded, broadcast it.
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            setCurrentPlaylist(loadedPlaylist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, the last also when the loader
                        // stopped without an exception.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename ends LOAD with ERROR_LOADING and an error broadcast
                    // instead of NOT_LOADED.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist, not
                // on a file.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No filename or id is known here, so the error broadcast carries only the
                    // status.
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the later error broadcasts can name the playlist even when
                // expansion produced nothing.
                String docId = unexpandedPlaylist.id;
                Playlist expandedPlaylist = null;
                // All four ids default to 0, so the intent must carry valid string-array ids for
                // getStringArray to find them.
                final int filesRId = intent.getIntExtra(EXTRA_FILES_RID, 0);
                final int titlesRId = intent.getIntExtra(EXTRA_TITLES_RID, 0);
                final int descriptionsRId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RID, 0);
                final int trackTypesRId = intent.getIntExtra(EXTRA_TRACKTYPES_RID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean toBeSaved = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources toExpandRes = getResources();
                    if (toExpandRes != null) {
                        // Kept in the field so onStartCommand or onDestroy can cancel the
                        // expansion while it runs.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] files = toExpandRes.getStringArray(filesRId);
                            String[] titles = toExpandRes.getStringArray(titlesRId);
                            String[] descriptions = toExpandRes.getStringArray(descriptionsRId);
                            String[] trackTypes = toExpandRes.getStringArray(trackTypesRId);
                            // The playlist-level metadata is copied over so the expanded playlist
                            // keeps it; only the tracks come from the resource arrays.
                            expander.description = unexpandedPlaylist.description;
                            expander.creator = unexpandedPlaylist.creator;
                            expander.annotation = unexpandedPlaylist.annotation;
                            expander.image = unexpandedPlaylist.image;
                            // expand receives the four arrays and build produces the new Playlist;
                            // a null result is reported as ERROR_EXPANDING below.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Avoid further work if expanding has been cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, docId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before listeners are told through
                    // the broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // If expanded properly, broadcast it.
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // If asked to, save the expanded playlist to a file.
                    if (toBeSaved)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    // Reached when getResources returned null or the expander built nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, docId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here marks the status before
                // the filename is even read.
                setStatus(PlaylistStatus.SAVING);
                // Get the playlist filename.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save the playlist with this filename
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL_LOADING.equals(action)) {
                /* Do nothing here.
                 * All actual cancelling is done in onStartCommand, the other part in onDestroy in case of stopService(Intent) being used externally. */
            }
        }
    }

    /**
     * Called when the service is started/restarted. Cancel requests are handled here instead of
     * being queued for onHandleIntent.
     *
     * @param intent  A Intent.
     * @param flags   Passed on to the superclass.
     * @param startId Passed on to the superclass.
     * @return int See {@link IntentService#onStartCommand(Intent, int, int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation requests right away, so that they are not queued behind running work.
        if (intent != null) {
            // This runs on the main thread, before the intent is queued for the worker thread, so
            // a cancel takes effect while a job is still running.
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING.equals(action)) {
                // The worker reads this flag after loading and before expanding, and then reports
                // a CANCELLED status instead of a result.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service also runs onDestroy, which cancels the loader and expander
                // a second time.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass and queued, and onHandleIntent
        // ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
