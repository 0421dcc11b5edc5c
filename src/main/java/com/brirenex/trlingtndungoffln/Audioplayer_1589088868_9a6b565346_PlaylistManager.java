/*
 * Runs playlist jobs (load from a file, expand with string-array resources, save to a file,
 * cancel) one at a time on the IntentService worker thread. Each outcome goes out as a local
 * broadcast, and every status change is also written to SharedPreferences so other components can
 * query progress through the static readStatus helpers. The loaded or expanded playlist is kept in
 * the static currentPlaylist, which expand and save read. Without an earlier load or
 * setCurrentPlaylist, expand reports ERROR_EXPANDING and save reports ERROR_SAVING. Cancel
 * requests are seen on the main thread in onStartCommand, which marks the live loader or expander;
 * the worker checks those marks after its work.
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

public class Audioplayer_1589088868_9a6b565346_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String DESCRIPTIONS_RES_IDENTIFIER = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
    static final String FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    /**
     * Default maximum file age, 24 hours in milliseconds, used when a load intent has no
     * FILE_MAX_AGE_EXTRA; createLoadIntent puts 0 instead, which turns the age check off.
     */
    private static final long FILE_MAX_AGE = 86400000;
    /**
     * The extra keys use a shorter prefix than the action and broadcast strings, so
     * getIntentPrefix does not cover them.
     */
    static final String FILE_MAX_AGE_EXTRA = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String FILES_RES_IDENTIFIER = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFERENCES_FILE = "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager";
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
    private static final String TRACK_TYPES_RES_IDENTIFIER = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String TITLES_RES_IDENTIFIER = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Static so the playlist outlives a single service instance; expand and save read it, and the
     * load and expand broadcasts set it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker; nothing here resets it, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel in onStartCommand or onDestroy marks
     * whichever file job ran last.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Kept after an expansion ends, so a cancelled expander from an earlier intent still makes a
     * later load in the same instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last setStatus value; sendError and sendPlaylistNotLoaded copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * maxAgeMillisecs is in milliseconds, and 0 or less turns the age check off.
     * Example: with 86400000, a file written 2 h ago is FRESH and one written 25 h ago is STALE,
     * returning null. A timestamp in the future counts as stale unless the check is off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Time is read before open, so time spent opening does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                // A cancelled or failed open throws nothing, so it sets the status to ERROR_LOADING
                // and returns null.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long fileAge = now - this.playlistFile.lastModified;
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        playlist = this.playlistFile.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist only after the status is FRESH; a
                        // failing load throws first, so neither happens and the IOException branch
                        // sets ERROR_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service; the max age of 0 makes loadPlaylist
     * skip the age check, so any readable file loads.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589088868_9a6b565346_PlaylistManager.class);
        intent.putExtra(FILENAME, playlistFilename);
        intent.putExtra(FILE_MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context without a live
     * service; a missing key gives UNKNOWN, and valueOf maps the stored enum name back to its
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if (prefs == null || !prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The ACTION_ and BROADCAST_ constants all begin with this string, so receivers can build or
     * match them from it.
     */
    public static String getIntentPrefix() {
        return "com.brirenex.trlingtndungoffln.Audioplayer_1589088868_9a6b565346.PlaylistManager.";
    }

    public Audioplayer_1589088868_9a6b565346_PlaylistManager() {
        super("Audioplayer_1589088868_9a6b565346_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All send methods use this manager, so broadcasts are only possible once onCreate has
        // run.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED only while it is pending or running and the status is not
        // SAVING, so a save in progress is not flagged.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null || (!this.playlistFile.isPending() && !this.playlistFile.isRunning()))) {
            Playlist.PlaylistLoader playlistLoader = this.playlistFile;
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels the expander only while it is pending or running; a finished one is left
        // untouched.
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and returns straight after each
     * action's single broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String str = ACTION_LOAD;
            Playlist playlist;
            Playlist playlist2;
            if (str.equals(action)) {
                // Persisted first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // A missing extra falls back to FILE_MAX_AGE; createLoadIntent always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(FILE_MAX_AGE_EXTRA, FILE_MAX_AGE);
                // A null or empty filename fails at once; sendError then omits the FILENAME extra
                // when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load even when it succeeded, so a cancelled
                // request never broadcasts a playlist and CANCELLED_LOADING overwrites FRESH in
                // preferences.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                } else if (playlist != null) {
                    sendPlaylistLoaded(playlist, filename);
                    return;
                } else {
                    // Carries STALE, NOT_FOUND or ERROR_LOADING, the last also when the open failed
                    // without an exception.
                    sendPlaylistNotLoaded(filename);
                    return;
                }
            }
            str = ACTION_EXPAND;
            String playlistId;
            if (str.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so it depends on an earlier load or
                // setCurrentPlaylist.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                playlistId = originalPlaylist.id;
                // Resource IDs of four string arrays supplied by the caller; each is read with
                // getStringArray below.
                int files_res_id = intent.getIntExtra(FILES_RES_IDENTIFIER, 0);
                int titles_res_id = intent.getIntExtra(TITLES_RES_IDENTIFIER, 0);
                int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_IDENTIFIER, 0);
                int trackTypes_res_id = intent.getIntExtra(TRACK_TYPES_RES_IDENTIFIER, 0);
                String playlistFilename = intent.getStringExtra(FILENAME);
                // A null filename passes this check because "".equals(null) is false; savePlaylist
                // then reports ERROR_SAVING after the expansion has already been broadcast.
                boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                // A cancel flagged before this point skips the expansion entirely and reports
                // CANCELLED_EXPANDING with the original playlist id.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, originalPlaylist.id);
                    playlist2 = null;
                    return;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        playlist2 = null;
                    } else {
                        // The expander keeps the original id and title, and the metadata copied
                        // below carries description, annotation, image and creator into the
                        // expanded playlist.
                        this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (this.playlistExpander == null) {
                            playlist2 = null;
                        } else {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] trackTypes = res.getStringArray(trackTypes_res_id);
                            this.playlistExpander.description = originalPlaylist.description;
                            this.playlistExpander.annotation = originalPlaylist.annotation;
                            this.playlistExpander.image = originalPlaylist.image;
                            this.playlistExpander.creator = originalPlaylist.creator;

                            playlist2 = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand is checked here, so a result that was built
                // is discarded rather than broadcast.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (playlist2 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and only then does
                    // sendPlaylistExpanded make the expanded one current.
                    AudioService.onPlaylistExpanded(playlist2);
                    sendPlaylistExpanded(playlist2);
                    // When the save runs, it moves the final status from EXPANDED to SAVED or
                    // ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist2, playlistFilename);
                        return;
                    }
                    return;
                }
                // Reached when getResources returned null, leaving no expanded playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before validation, so a bad request briefly reads as SAVING
                // before savePlaylist sets ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and isSaving counts it too, so during an expansion both
        // report true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it wraps
     * the playlist in a new loader that becomes playlistFile, so a cancel during the save marks
     * that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean badRequest = false;
        if (playlist == null) {
            badRequest = true;
        }
        if (filename == null) {
            badRequest = true;
        }
        if ("".equals(filename)) {
            badRequest = true;
        }
        if (badRequest) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile != null) {
            try {
                // Success sets SAVED and broadcasts the filename; an IOException sets ERROR_SAVING
                // and sends an error instead.
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * The status name lets receivers tell the failure kind apart; filename and playlist id are
     * added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is replaced before the broadcast, so a receiver calling
            // getCurrentPlaylist sees the expanded one.
            currentPlaylist = playlist;
            playlistExpandedIntent.putExtra(PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }

    private void sendPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast for the same reason, so receivers reading
            // getCurrentPlaylist get the loaded playlist.
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(FILENAME, fileName);
            playlistLoadedIntent.putExtra(PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }

    private void sendPlaylistNotLoaded(String fileName) {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // The status tells receivers why nothing loaded, for example STALE when the file was older
        // than the max age.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
        playlistNotLoadedIntent.putExtra(FILENAME, fileName);
        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
        playlistSavedIntent.putExtra(FILENAME, fileName);
        this.broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The field feeds this instance's broadcasts, while the preference lets readStatus answer from
     * any component.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus(SHARED_PREFERENCES_KEY_STATUS, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILE, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes before returning, so a receiver that calls readStatus after the
                // following broadcast sees the new value.
                prefsEditor.commit();
            }
        }
    }

    // Cancel requests are flagged here so they take effect before the queued intent is handled.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sets the shared flag, marks the current loader, cancels the expander and stops the
        // service; the cancel intent is still passed to super, so it is queued and onHandleIntent
        // returns on it without work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                Playlist.PlaylistLoader playlistLoader = this.playlistFile;
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
