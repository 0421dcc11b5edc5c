/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the step in onHandleIntent by the intent action. Each step records its progress through
 * setStatus, which keeps the status in a volatile field and also commits it to a private
 * SharedPreferences file, so the static isLoading, isExpanding and isSaving checks can read it
 * from any context. Results go out as local broadcasts whose actions share getActionPrefix. The
 * last loaded or expanded playlist is kept in a static field that the expand and save steps read.
 * A CANCEL intent is caught in onStartCommand, before it is queued, and sets the cancelled flag
 * and cancels the current loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589093570_b988d4549a_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds the status under the key "STATUS"; saveStatus writes it
     * and readStatus reads it, so both must use this name.
     */
    private static final String PREFERENCES_FILE = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager";
    // Actions
    private static final String ACTION_LOAD = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.action.EXPAND";
    /**
     * Only onStartCommand acts on this action; when the intent later reaches onHandleIntent
     * nothing is done.
     */
    private static final String ACTION_CANCEL = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist; it carries EXTRA_STATUS with the reason and
     * EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for a cancelled or failed step; carries the current status name and, when known, the
     * filename or playlist id.
     */
    public static final String BROADCAST_ERROR = "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.broadcast.ERROR";

    /**
     * Extras.
     */
    public static final String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; a load intent without this
     * extra gets DAY_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three name string-array resources read by the expand step; each reads as 0
     * when the extra is missing.
     */
    public static final String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default maximum playlist age for a load.
     */
    public static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Current status of loading/expanding.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; a save also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only set in onStartCommand and never cleared, so after a CANCEL every later load or expand
     * on this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Most recently loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;


    public Audioplayer_1589093570_b988d4549a_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super("Audioplayer_1589093570_b988d4549a_PlaylistManager");
    }

    /**
     * Creates the intent that starts this service to load a playlist from a file. If
     * the service is already performing a task then a new task is queued and
     * executed in sequence after the current task has completed.
     *
     * @param context
     * @param filename The filename to load the playlist from
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1589093570_b988d4549a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns off the staleness check, so a file loaded through this intent is used
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the header read is cancelled or fails, when the file is stale, or on an IO
     * error. On cancel or failure without an exception the status is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stored in the field so onStartCommand and onDestroy can cancel the load while open or
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // Time is taken before open, so the age is measured against the start of the request.
            long currentTime = System.currentTimeMillis();
            loader.open(this, fileName);
            Playlist playlist = null;
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example with maxAge 86,400,000: a file modified 25 hours ago has age 90,000,000,
                // so it is STALE and not loaded; a negative age (modified in the future) is also
                // STALE.
                long playlistAge = currentTime - loader.lastModified;
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, apart from other IO errors, which give
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns true if this service is still expanding a playlist (or more specific
     * the response to the ACTION_EXPAND action).
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // These checks read the persisted status, not the field, so they need no running service
        // and return the last status written.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this service is still loading (or expanding) a playlist (or more specific
     * the response to the ACTION_LOAD action).
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus st = readStatus(wrapper);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if this service is still saving (or expanding) a playlist.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus st = readStatus(wrapper);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the prefix of the actions of the local broadcasts that this playlist manager sends.
     */
    public static String getActionPrefix() {
        // Same prefix as every BROADCAST_ action, so a receiver can match all of them by it.
        return "com.brirenex.trlingtndungoffln.Audioplayer_1589093570_b988d4549a.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static, so the playlist outlives a service instance; load and expand also replace it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
     * error broadcast; success gives SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so a save is not
            // cancelled by the service stopping.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy; the stored copy feeds readStatus.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sends a PlaylistManager.BROADCAST_PLAYLIST_SAVED broadcast.
     * @param filename The filename to which the playlist was saved.
     * @see #EXTRA_FILENAME
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers call setStatus before this to report the right
        // reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running load is cancelled unless the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly, the same way onStartCommand
            // does.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns: any cancel during it turns the result into
                    // CANCELLED_LOADING and an error broadcast, even if a playlist was read.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null) {
                            if (playlist != null) {
                                // broadcast the loaded playlist
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // broadcast the not loaded playlist
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why the load failed: STALE, NOT_FOUND
                            // or ERROR_LOADING, the last also when the loader stopped without an
                            // exception.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field for the rest of the expand step.
                Playlist loadedPlaylist = Audioplayer_1589093570_b988d4549a_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String loadedPlaylistID = loadedPlaylist.id;

                    // All four IDs must name string arrays; getStringArray throws
                    // Resources.NotFoundException for the default 0, and nothing here catches it.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descrsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one leaves the choice to the
                    // extra, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL seen before expanding stops here with CANCELLED_EXPANDING and the
                    // playlist id.
                    if (!cancelled) {
                        if (loadedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (expander != null) {
                                    String files[] = resources.getStringArray(filesID);
                                    String titles[] = resources.getStringArray(titlesID);
                                    String descrs[] = resources.getStringArray(descrsID);
                                    String types[] = resources.getStringArray(typesID);
                                    // copy the track data of the loaded playlist to the expander
                                    expander.description = loadedPlaylist.description;
                                    expander.annotation = loadedPlaylist.annotation;
                                    expander.creator = loadedPlaylist.creator;
                                    expander.image = loadedPlaylist.image;
                                    // The expander builds a new playlist from the four arrays with
                                    // the loaded playlist's id and title, and carries over the
                                    // metadata copied above.
                                    expandedPlaylist = expander.expand(files, titles, descrs, types).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }

                    // The expander may be cancelled during expand by onStartCommand or onDestroy,
                    // so this check comes after expanding and before any result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistID);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before the broadcast and before
                        // any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // broadcast the expanded playlist
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means later SAVE and EXPAND requests
                            // work on the expanded one.
                            Audioplayer_1589093570_b988d4549a_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistID);
                    }
                } else {
                    // Nothing has been loaded, so the error broadcast has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the static field holds; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    /*
     * Listens for the CANCEL action to set the {@link #cancelled} member to true
     * and cancel the previous started load or expand task.
     */
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it joins the worker queue, so a
        // cancel reaches a load or expand that is already running; the intent is still passed on
        // and queued.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
