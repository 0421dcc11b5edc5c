/*
 * Runs playlist loading, expanding and saving as queued jobs on an IntentService worker thread,
 * started by action intents and reported through local broadcasts. Each job passes through
 * setStatus, which copies a PlaylistStatus into shared preferences so other components can poll it
 * with getStatus and the is* helpers. The loaded or expanded playlist is kept in a static field
 * shared across the process, and expanding starts from whatever that field holds, so a playlist
 * must be loaded or set with setCurrentPlaylist before an expand. A cancel arrives through
 * onStartCommand on the main thread while the worker is busy, which is why the fields it touches
 * are volatile.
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
 * Loads, expands and saves the current Playlist in the background.
 */
public class Audioplayer_1589089156_6ff564787c_PlaylistManager extends IntentService {

    static final String ACTION_LOAD_PLAYLIST = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String STATUS = "STATUS";
    static final String PREFS_NAME = "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager";
    /**
     * 86400000 ms is 24 hours; it is used only when a load intent carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Loader from the latest load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status this instance set; sendErrorBroadcast and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance for as long as the process lives, and it is
     * what an expand starts from.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; the worker reads it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1589089156_6ff564787c_PlaylistManager() {
        super("Audioplayer_1589089156_6ff564787c_PlaylistManager");
    }

    /**
     * Returns the leading part shared by every ACTION_ and BROADCAST_ string above, so one prefix
     * test matches all of them; the EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.brirenex.trlingtndungoffln.Audioplayer_1589089156_6ff564787c.PlaylistManager.";
    }

    /**
     * Builds a load request with maximum age 0, which loadPlaylist treats as no age limit, so a
     * readable file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1589089156_6ff564787c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no maximum age
        return intent;
    }

    /**
     * Updates the in-memory status used by this instance's broadcasts before storing it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Also save it to shared preferences so other components can read it
        putStatus(STATUS, status);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves on to its
     * next step or broadcast.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * With no stored value the result is UNKNOWN; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Answers if we are loading or expanding the playlist
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, so while an expand runs both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Answers if we are expanding
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current Playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the playlist held in memory
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589089156_6ff564787c_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status is not SAVING, so a save still in progress
        // when the service is destroyed keeps its loader state; the expander is cancelled whenever
        // it is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time in arrival order; a
        // null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent always puts 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // A null filename is left out of the error broadcast, while an empty one is sent
                // as it is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancel signal beats the load result: even a playlist that loaded, and
                    // was already passed to AudioService.onPlaylistLoaded inside loadPlaylist, is
                    // dropped and not made current.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Becomes current before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        Audioplayer_1589089156_6ff564787c_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (Audioplayer_1589089156_6ff564787c_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever is current when the intent is handled, not when it was sent;
                // savePlaylist sets SAVING again and reports the outcome.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (Audioplayer_1589089156_6ff564787c_PlaylistManager.ACTION_CANCEL.equals(action)) {
                ; // handled in onStartCommand as it occurs while handling 'action' above.
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // The expanded result keeps the current playlist's id, because expandPlaylist
                // builds the expander from playlist.id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audioplayer_1589089156_6ff564787c_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // A missing id defaults to 0, which names no resource, so all four arrays must
                    // be supplied for getStringArray in expandPlaylist to succeed.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check: with the save flag true,
                    // saveAfterExpanding is true and savePlaylist then reports ERROR_SAVING after
                    // the expanded broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist expanded;
                    // A cancel that arrived before this point skips expansion entirely;
                    // playlist.id goes into the broadcast so receivers know which playlist was not
                    // expanded.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        expanded = null;
                        return;
                    } else {
                        expanded = expandPlaylist(playlist, filesArrayResId, titlesArrayResId, descriptionsArrayResId, trackTypeArrayResId);
                    }
                    // A cancel during expansion wins even if expand returned a playlist, which is
                    // then discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The expanded one
                        // becomes current just below, before its broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // Generate broadcast as a normal load would when playlist changed
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audioplayer_1589089156_6ff564787c_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1589089156_6ff564787c_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra(Audioplayer_1589089156_6ff564787c_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error for the save.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the playlist from the specified file
     *
     * @param filename from which to load the playlist
     * @param maxAge   maximum age in milliseconds, or 0 for no limit
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader replaces the previous one on each load, so a cancel request reaches only
        // the current job.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.lastModified;
                    // Example: with maxAge 86400000 and an age of 90000000 the playlist is STALE;
                    // an age below 0, where lastModified is later than now, is stale too; with
                    // maxAge 0 the check is skipped.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService gets the playlist before onHandleIntent checks for cancellation
                    // or broadcasts anything.
                    playlist = this.loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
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
     * Saves the specified file
     *
     * @param playlist to save
     * @param filename which to save playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename fails at once with ERROR_SAVING, and no loader is
        // created.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The save loader replaces the field, so a later ACTION_CANCEL marks this one, while
            // onDestroy leaves it alone as long as the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Sent only after SAVED has been stored.
                Audioplayer_1589089156_6ff564787c_PlaylistManager.this.sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Notifies that the saving of the playlist has ended successfully.
     *
     * @param filename
     */
    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Notifies that an operation on the playlist has failed or was cancelled.
     *
     * @param filename
     * @param playlistId
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is built, so it is whatever setStatus last stored,
        // for example CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Expands the given playlist with the tracks from the given string array resources.
     *
     * @param playlist
     * @return the expanded playlist, or null
     */
    private Playlist expandPlaylist(Playlist playlist, int filesArrayResId, int titlesArrayResId, int descriptionsArrayResId, int trackTypeArrayResId) {
        // Copies id, title, annotation, creator, description and image from the source playlist
        // onto the expander, then passes the four parallel string arrays to expand and builds the
        // result; a null playlist or resources give null, which the caller reports as
        // ERROR_EXPANDING.
        Playlist expanded = null;
        if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (this.expander != null) {

                    String[] filenames = resources.getStringArray(filesArrayResId);
                    String[] titles = resources.getStringArray(titlesArrayResId);
                    String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                    String[] trackTypes = resources.getStringArray(trackTypeArrayResId);

                    this.expander.annotation = playlist.annotation;
                    this.expander.creator = playlist.creator;
                    this.expander.description = playlist.description;

                    this.expander.image = playlist.image;

                    expanded = this.expander.expand(filenames, titles, descriptions, trackTypes).build();

                }
            }
        }
        return expanded;
    }
}
