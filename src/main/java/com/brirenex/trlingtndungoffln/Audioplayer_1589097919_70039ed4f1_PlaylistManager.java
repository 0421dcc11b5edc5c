/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load reads a playlist
 * file, an expand rebuilds the current playlist from string-array resources, and a save writes the
 * current playlist to a file. Each step records a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static readStatus
 * helpers, and each job reports its outcome with a local broadcast. The loaded or expanded
 * playlist is kept in a static field, so expand and save act on whatever the last successful load
 * or expand produced. Cancel requests are caught in onStartCommand on the main thread, ahead of
 * the work queue.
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

public class Audioplayer_1589097919_70039ed4f1_PlaylistManager extends IntentService {

    /**
     * Replaced on each load and save, and read from the main thread in onStartCommand and
     * onDestroy to cancel a running job, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expand request; onStartCommand and onDestroy reach it from the main thread
     * while the expansion runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by the action strings and the broadcast actions; callers can read it through
     * getActionPrefix.
     */
    static final String ACTION_PREFIX =
            "com.brirenex.trlingtndungoffln.Audioplayer_1589097919_70039ed4f1.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file that holds the persisted status; readStatus and
     * saveStatus must use the same name.
     */
    static final String PREFERENCES_NAME =
            "com.brirenex.trlingtndungoffln.Audioplayer_1589097919_70039ed4f1.PlaylistManager";

    // Actions
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras
    static final String EXTRA_FILENAME =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";

    // Broadcasts
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Key of the single status entry in the preferences file, written by saveStatus through
     * setStatus.
     */
    private static String STATUS = "STATUS";

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast send its name,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reads the persisted status, so callers outside the service can check progress without
     * binding to it; a missing entry yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFERENCES_NAME,
                MODE_PRIVATE
        );
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            String statusString = sharedPreferences.getString(
                    STATUS,
                    PlaylistStatus.UNKNOWN.name()
            );
            return PlaylistStatus.valueOf(statusString);
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    /**
     * True while a load or an expand is under way, according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only by an ACTION_CANCEL in onStartCommand, and nothing in this class clears it, so once
     * set every later load and expand on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; expand and save read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check so the
     * file is loaded whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589097919_70039ed4f1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1589097919_70039ed4f1_PlaylistManager() {
        super("Audioplayer_1589097919_70039ed4f1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results are sent through LocalBroadcastManager, so only receivers registered in this
        // app's process see them.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns the playlist, or null with the status set to STALE, ERROR_LOADING or NOT_FOUND; only
     * the FRESH path builds a playlist and notifies AudioService.
     */
    private Playlist load(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the time taken before open to the lastModified value
                    // that open fills in. Example: a maximum of 86,400,000 (24 hours) and a file
                    // written 25 hours earlier give an age of 90,000,000, so the file is stale and
                    // is not loaded. A negative age, meaning a modification time later than
                    // startTime, also counts as stale.
                    long ageMillisecs = (startTime - loader.lastModified);
                    // A non-positive maximum age disables the staleness check
                    boolean isStale = (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs));
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the persisted copy in step; saveStatus commits synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty name fails with ERROR_SAVING and an error broadcast.
     * Otherwise the status moves from SAVING to SAVED and the file name is broadcast, or ends at
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader makes this save job the one that onStartCommand and onDestroy act on.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The status extra carries whatever setStatus last stored, which tells receivers which step
     * failed; the file name and playlist ID are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms, one day; createLoadIntent always sets
                // 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = load(fileName, maxAge);

                // Checked after load returns because a cancel can arrive from the main thread
                // while the file is being read; any of the three signals overrides the result.
                if (cancelled ||
                        (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that load set, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // so receivers can tell the cases apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion works on the playlist from an earlier load or expand; with none
                    // stored it fails at once with ERROR_EXPANDING.
                    Playlist playlist = getCurrentPlaylist();
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    final String playlistID = playlist.id;
                    // Each resource ID defaults to 0 when its extra is missing.
                    final int filesResID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra asks for it and the name is not empty; a
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanded = ((!"".equals(fileName))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The description, annotation, creator and image are copied from the
                            // source playlist, so the expanded playlist keeps them alongside the
                            // track data from resources.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileNames = null;
                                String[] _titles = null;
                                String[] pieceDescriptions = null;
                                String[] trackTypes = null;
                                fileNames = resources.getStringArray(filesResID);
                                _titles = resources.getStringArray(titlesResID);
                                pieceDescriptions =
                                        resources.getStringArray(descriptionsResID);
                                trackTypes =
                                        resources.getStringArray(trackTypesResID);
                                expander.description = playlist.description;
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                // The four arrays are passed in this order: file names, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.expand(fileNames, _titles,
                                        pieceDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Covers a cancel that arrived while expand or build was running.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // On success AudioService is notified first, then the current playlist is
                    // replaced and broadcast, and then the optional save runs. A failed save sends
                    // its own error after the expanded broadcast has already gone out.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanded) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // The status is set to SAVING here and again inside savePlaylist, which
                        // also checks the current playlist and the file name.
                        setStatus(PlaylistStatus.SAVING);
                        Playlist playlist = getCurrentPlaylist();
                        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(playlist, fileName);
                        return;
                    } else {
                        // Cancelling is handled in onStartCommand
                        if (ACTION_CANCEL.equals(action)) {
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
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

    /**
     * commit writes synchronously, and its boolean result is not checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not marked cancelled, so a save already under
        // way is not flagged when the service is destroyed; a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
