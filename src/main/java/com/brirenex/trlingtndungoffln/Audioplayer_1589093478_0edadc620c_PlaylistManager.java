/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist out. Each outcome goes out as a local broadcast, and each step's status is
 * written to private shared preferences so that other components can poll it through the static
 * readers at the bottom. The static sharedPlaylist is set only by a successful load or expand, or
 * by setPlaylist, and EXPAND and SAVE read it, so they depend on one of those running first.
 * CANCEL is handled in onStartCommand on the main thread; it sets volatile flags and cancels the
 * current loader or expander, and onHandleIntent checks these after its slow steps.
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

public class Audioplayer_1589093478_0edadc620c_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance within the process and is shared by every
     * intent handled.
     */
    private static Playlist sharedPlaylist;
    private static final String ACTION_PREFIX =
            "com.brirenex.trlingtndungoffln.Audioplayer_1589093478_0edadc620c.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The volatile fields below are written by onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1589093478_0edadc620c_PlaylistManager() {
        super("Audioplayer_1589093478_0edadc620c_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent _intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589093478_0edadc620c_PlaylistManager.class);
        _intent.putExtra(EXTRA_FILENAME, filename);
        _intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return _intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without any status change or broadcast.
        if (intent == null) { return; }
        String _action = intent.getAction();
        if (ACTION_LOAD.equals(_action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default 1000*60*60*24 = 86,400,000 ms, which is one day, applies only when the
            // intent lacks the extra; the product fits in an int.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading returns, so a playlist that did load is
                // still discarded and reported as CANCELLED_LOADING.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status that loadPlaylist set (NOT_FOUND, STALE or
                // ERROR_LOADING) in the not-loaded broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(_action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from whatever sharedPlaylist holds; with none, the error broadcast
            // has neither filename nor id.
            Playlist old = sharedPlaylist;
            if (old != null) {
                String oldId = old.id;
                String playlistId = oldId;
                int files, titles, descriptions,
                        trackTypes; String savePlaylistName;
                // Every resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptions =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name gives true for !"".equals(null), so save can be true; savePlaylist
                // then rejects the name with ERROR_SAVING.
                boolean save = !"".equals(savePlaylistName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, old.id);
                    playlist = null;
                    return;
                } else {
                    playlist =
                            old != null ?
                                    expandPlaylist(old, files, titles, descriptions,
                                            trackTypes)
                                    : null;
                }
                // If the expander was cancelled during expand, any result is dropped and the error
                // carries the old playlist's id.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. sharedPlaylist is
                    // replaced by the broadcast below.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // A save here moves the status from EXPANDED on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, savePlaylistName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(_action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = sharedPlaylist;
            // Saves whatever sharedPlaylist holds at this moment; null gives ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Wraps the playlist in a loader held in playlistFile, where onStartCommand can cancel it and
     * onDestroy can see it.
     */
    private void savePlaylist(Playlist playlist, String name) {
        if (playlist == null || name == null || "".equals(name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }
        // Set again because on the EXPAND path the status is EXPANDED here, and onDestroy checks
        // for SAVING to leave this loader uncancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, name);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(name);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
        }
    }

    private void broadcastPlaylistSaved(String name) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_PLAYLIST_SAVED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(_intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String name) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_PLAYLIST_LOADED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending because LocalBroadcastManager delivers asynchronously on the main
        // thread, and receivers calling getPlaylist must see the new playlist.
        sharedPlaylist = playlist;
        _intent.putExtra(EXTRA_FILENAME, name);
        _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(_intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        _intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(_intent);
    }

    /**
     * Copies id, title, description, creator, annotation and image, then adds tracks from
     * four parallel string-array resources. The expander is published in playlistExpander before
     * it runs so a cancel can stop it.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId,
            int titlesResId, int descriptionsResId,
            int trackTypesResId) {
        Context context = this;
        Resources resources = context.getResources();
        if (playlist == null || resources == null) { return null; }
        // Assigned to the volatile field and the local in one statement, so that the cancel checks
        // in onStartCommand and onHandleIntent reach this expander.
        Playlist.PlaylistExpander expander = playlistExpander =
                new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (expander == null) { return null; }
        // The four arrays are passed to expand as parallel lists, one entry per track.
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        expander.creator = playlist.creator;
        expander.description = playlist.description;
        expander.annotation = playlist.annotation;
        expander.image = playlist.image;
        return expander.expand(files, titles, descriptions, trackTypes).build();
    }

    /**
     * Opens the file, rejects it if cancelled, failed or stale, then loads it; each return of null
     * first sets a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        try {
            playlistFile = new Playlist.PlaylistLoader();
            if (playlistFile == null) { return null; }
            // The time is taken before open, so time spent opening does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // With maxAge 86,400,000 and a file modified 90,000,000 ms before now, age exceeds
            // maxAge and the result is STALE; a lastModified in the future gives a negative age,
            // which is also STALE.
            long age = now - playlistFile.lastModified;
            // a non-positive maxAge disables the staleness check
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = playlistFile.load(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent's cancellation check, so it can get
            // a playlist that is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * The field feeds the STATUS extra of later broadcasts, and the stored copy serves readStatus
     * in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistNotLoaded(String name) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        _intent.putExtra(EXTRA_STATUS, status.name());
        _intent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(_intent);
    }

    private void broadcastError(String filename, String oldId) {
        Intent _intent = new Intent();
        _intent.setAction(BROADCAST_ERROR);
        _intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the most recent status set, such as ERROR_EXPANDING or CANCELLED_LOADING.
        _intent.putExtra(EXTRA_STATUS, status.name());
        // Load and save errors carry a filename, and expand errors carry the old playlist id, so
        // receivers can tell them apart.
        if (filename != null) {
            _intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldId != null) {
            _intent.putExtra(EXTRA_PLAYLIST_ID, oldId);
        }
        broadcastManager.sendBroadcast(_intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        ContextWrapper _context = this;
        SharedPreferences prefs =
                _context.getSharedPreferences("com.brirenex.trlingtndungoffln.Audioplayer_1589093478_0edadc620c." + "PlaylistManager",
                        MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) { return; }
        String value = status.name();
        editor.putString(key, value);
        // commit writes synchronously on the worker thread, so the value is stored before the next
        // step runs.
        editor.commit();
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Runs on the main thread when the intent is delivered, so a CANCEL takes effect while an
     * earlier intent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Requests a stop, which leads to onDestroy cancelling anything still pending or
            // running.
            stopSelf();
        }
        // The cancel intent is still queued by super; onHandleIntent matches no action for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use while the status is SAVING is not cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper _cx) {
        return readStatus(_cx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, as both read the stored status.
     */
    static boolean isLoading(ContextWrapper _cx) {
        PlaylistStatus status = readStatus(_cx);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper _cx) {
        PlaylistStatus status = readStatus(_cx);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() { return sharedPlaylist; }

    /**
     * Seeds the playlist that EXPAND and SAVE read, without a load.
     */
    static void setPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

    static PlaylistStatus readStatus(ContextWrapper _cx) {
        PlaylistStatus defVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                _cx.getSharedPreferences("com.brirenex.trlingtndungoffln.Audioplayer_1589093478_0edadc620c." +
                        "PlaylistManager", MODE_PRIVATE);
        // UNKNOWN is returned until some status has been stored.
        if (prefs == null || !prefs.contains("STATUS")) { return defVal; }
        return PlaylistStatus.valueOf(prefs.getString("STATUS",
                defVal.name()));
    }
}
