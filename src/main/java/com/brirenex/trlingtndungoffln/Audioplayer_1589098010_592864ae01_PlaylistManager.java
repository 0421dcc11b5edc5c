/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a new playlist from the loaded one's id, title and metadata plus four
 * string-array resources, and SAVE writes the loaded playlist to a file. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, or error with a status), and AudioService is
 * told about each load and expansion. Every status change is also written to private
 * SharedPreferences, so readStatus and the is... helpers can query progress from any
 * ContextWrapper. The static loadedPlaylist links the actions: LOAD or setLoadedPlaylist must fill
 * it before EXPAND or SAVE have anything to work on. A CANCEL intent is caught in onStartCommand
 * on the main thread and cancels the loader and expander fields shared with the worker.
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
public class Audioplayer_1589098010_592864ae01_PlaylistManager extends IntentService {
    // Members -------------------------------------------------------------------------------------

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Like the loader above, the expander sits in a volatile field so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel whatever onHandleIntent is running on
     * the worker thread; each new load, save or expansion replaces the previous object.
     */
    private volatile Playlist.PlaylistExpander expander;
    // Stores the current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so they reach receivers in this process
     * only and cannot be sent before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    // Stores the most recently loaded (and maybe expanded) playlist.
    private static Playlist loadedPlaylist;
    // Set when we receive the 'cancel' intent action.
    private volatile boolean cancelled;

    // Statics and Lifecycle -----------------------------------------------------------------------

    public Audioplayer_1589098010_592864ae01_PlaylistManager() {
        super("Audioplayer_1589098010_592864ae01_PlaylistManager");
    }

    // Package-level static methods ----------------------------------------------------------------

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Builds a LOAD request for the given file with a max age of 0, which turns off the
        // staleness check in loadPlaylist, so the playlist is returned however old its file is;
        // the default in onHandleIntent applies only when the extra is missing.
        final Intent loadIntent = new Intent(
                "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1589098010_592864ae01_PlaylistManager.class);
        loadIntent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME",
                playlistFilename);
        loadIntent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    /**
     * Reads the status last stored by setStatus from the same private preferences file, so callers
     * outside the service can see progress; if no status has been stored yet it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Gets the prefix used for this service's actions.
    public static String getActionPrefix() {
        // Action strings in onHandleIntent are this prefix followed by action.LOAD, action.EXPAND,
        // action.SAVE or action.CANCEL, and the broadcast actions are this prefix followed by
        // broadcast.; extra keys use a different, shorter prefix.
        return "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.";
    }

    // Package-level access to loaded playlist.
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets other classes provide the playlist that a later EXPAND or SAVE will use without a
        // LOAD; the field is static, so it outlives each service instance.
        loadedPlaylist = playlist;
    }

    // Getters -------------------------------------------------------------------------------------

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, as saving too, so during an expansion all
     * three of these checks return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Publics -------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled unless the status is SAVING, so a save in
        // progress is left to finish while a load is stopped; an expander is cancelled whenever it
        // is pending or running.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A null intent is ignored. IntentService hands intents here one at a time, so a LOAD,
            // EXPAND or SAVE never overlaps another in the same service.
            final String action = intent.getAction();
            if ("com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME");
                // Without this extra the default max age applies; a value of 0 or less disables
                // the age check in loadPlaylist.
                final long maxAgeMillis =
                        intent.getLongExtra(
                                "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000);

                // Load the playlist.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist returns null for a stale, missing or unreadable file and leaves
                    // the matching status in the status field, which the broadcasts below read.
                    Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // If loading or expanding was cancelled, report that.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // setStatus must come before sendErrorBroadcast because the broadcast
                        // carries the current value of the status field. The cancelled flag is
                        // never cleared on this instance, so once CANCEL has arrived every later
                        // LOAD it handles ends here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);

                    } else {
                        if (localPlaylist != null) {
                            // Signal that loading completed.
                            if (localPlaylist != null) {
                                final Intent answer = new Intent();
                                answer.setAction(
                                        "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                answer.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before the broadcast goes out, so a
                                // receiver that calls getLoadedPlaylist gets this playlist.
                                loadedPlaylist = localPlaylist;
                                answer.putExtra(
                                        "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME",
                                        filename);
                                answer.putExtra(
                                        "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID",
                                        localPlaylist.id);
                                broadcastManager.sendBroadcast(answer);
                            }

                        } else {
                            final Intent answer = new Intent();
                            answer.setAction(
                                    "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            answer.putExtra(
                                    "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS",
                                    status.name());
                            answer.putExtra(
                                    "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastManager.sendBroadcast(answer);
                        }
                    }

                } else {
                    // A null or empty filename skips loading and reports ERROR_LOADING; the error
                    // broadcast then carries no filename extra if the name was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if ("com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setLoadedPlaylist left in the static field; if
                // nothing is there, it ends with ERROR_EXPANDING and an error broadcast with
                // neither filename nor id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    Playlist expandedPlaylist = null;
                    // The four resource ids name string arrays that are read below and passed to
                    // the expander together in this order; a missing extra gives id 0.
                    final int filesResourceId = intent.getIntExtra(
                            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra(
                            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra(
                            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME");
                    // Save after expanding only if asked to and the filename is not empty.
                    final boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Expand the previously loaded playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.description = playlist.description;
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.image = playlist.image;
                                // The expander gets id and title through its constructor and the
                                // description, annotation, creator and image set just above;
                                // expand consumes the four arrays and build produces the new
                                // Playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so an expansion stopped through
                    // CANCEL or onDestroy reports CANCELLED_EXPANDING even if a playlist was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // AudioService is told first, then the static field is replaced and
                        // PLAYLIST_EXPANDED is broadcast; only after that does the optional save
                        // run, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Signal that the playlist has been expanded.
                        if (expandedPlaylist != null) {
                            final Intent answer = new Intent();
                            answer.setAction(
                                    "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            answer.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the expanded playlist as the loaded one.
                            loadedPlaylist = expandedPlaylist;
                            answer.putExtra(
                                    "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(answer);
                        }

                        // Save the expanded playlist, if asked to.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // savePlaylist sets SAVING again and ends in SAVED, or in ERROR_SAVING for a null
                // playlist, a null or empty filename, or a write error.
                setStatus(PlaylistStatus.SAVING);
                // Simply storing the current playlist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(
                        "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME"));
            } else if ("com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the worker queue reaches it, so a
        // CANCEL takes effect while an earlier LOAD or EXPAND is still running; the CANCEL intent
        // is still queued through super and does nothing in onHandleIntent.
        if (intent != null &&
                "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            // Instruct to stop immediately, setting a flag on this instance and cancelling
            // the objects that actually do the work.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Privates ------------------------------------------------------------------------------------

    // Saves the given playlist to the filesystem, using the given filename.
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy sees it while the status is SAVING
            // and leaves it running.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send 'playlist saved' broadcast.
                sendSavedBroadcast(filename);
                // Leave method on success.
                return;

            } catch (IOException e) {
                e.printStackTrace();
                // Falls through to the error handling below.
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    // Sets the status and stores it in the preferences.
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts from this instance; the preference copy serves readStatus
        // callers in other components.
        this.status = status;
        putStatusPref("STATUS", status);
    }

    // Deserializes the playlist. If it could be read and a max age is given, its age is checked;
    // a stale playlist is not returned.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist localPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before opening the file, so the age is measured from when the
                // load began.
                final long now = System.currentTimeMillis();
                // Load playlist.
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Determine the age, if file could be read.
                    final long age = now - loader.lastModified;
                    // For example, with a max age of 60000 and a file last modified 90000 ms
                    // before now, age is 90000 and the playlist is STALE and never read; a
                    // negative age, meaning a modification time after now, also counts as stale,
                    // and a max age of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read the playlist from the loader.
                        localPlaylist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(localPlaylist);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING;
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the next one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    // Sends a broadcast that the playlist was saved to the given filename.
    private void sendSavedBroadcast(String filename) {
        final Intent answer = new Intent();
        answer.setAction(
                "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.broadcast.PLAYLIST_SAVED");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(answer);
    }

    // Stores the given status under the given key.
    private void putStatusPref(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // Sends a broadcast notifying that a playlist that had been asked for could not be returned.
    // The filename and the playlist id are added if not null.
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent answer = new Intent();
        answer.setAction(
                "com.brirenex.trlingtndungoffln.Audioplayer_1589098010_592864ae01.PlaylistManager.broadcast.ERROR");
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever the field holds at this moment, so callers set the status
        // before calling this.
        answer.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            answer.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            answer.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(answer);
    }
}
