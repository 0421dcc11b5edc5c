/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with track lists taken from string-array resources, and saving it back to a
 * file. Each request intent is handled in turn by onHandleIntent. It records progress through
 * setStatus, which also persists the status in shared preferences so the static is...() checks can
 * read it from any context. Each outcome is reported with a local broadcast. The last loaded or
 * expanded playlist lives in a static field shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, and the
 * load and expand branches check the resulting flags.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589089245_9c785c9cf1_PlaylistManager extends IntentService
{
    /**
     *  **** Intents ****
     */

    private static final String ACTION_PREFIX =
            "com.brirenex.trlingtndungoffln.Audioplayer_1589089245_9c785c9cf1.PlaylistManager.action.";
    // Intent actions for receiving
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "CANCEL";

    // Broadcast actions for sending
    private static final String BC_ACTION_PREFIX =
            "com.brirenex.trlingtndungoffln.Audioplayer_1589089245_9c785c9cf1.PlaylistManager.broadcast.";
    private static final String BC_ACTION_PLAYLIST_LOADED =
            BC_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BC_ACTION_PLAYLIST_NOT_LOADED =
            BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BC_ACTION_PLAYLIST_EXPANDED =
            BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BC_ACTION_PLAYLIST_SAVED =
            BC_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BC_ACTION_ERROR =
            BC_ACTION_PREFIX + "ERROR";

    // Intent extras
    private static final String EXTRA_PREFIX =
            "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Prefs
    private static final String PREFS_NAME =
            "com.brirenex.trlingtndungoffln.Audioplayer_1589089245_9c785c9cf1.PlaylistManager";
    private static final String PREFS_PREFIX = PREFS_NAME + ".";
    public static String getPrefix() { return PREFS_PREFIX; }
    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     *  **** Fields ****
     */

    // Use a single (current) playlist only
    private static Playlist currentPlaylist = null;

    // Status variable - always start off unknown
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager in this process get them.
     */
    private LocalBroadcastManager broadcastManager;

    // Loads or saves the current playlist file
    private volatile Playlist.PlaylistLoader loader;

    // Expands the current playlist from resources
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread.
     */
    public Audioplayer_1589089245_9c785c9cf1_PlaylistManager()
    {
        super(Audioplayer_1589089245_9c785c9cf1_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit LOAD intent for this service; setting the extra, rather than leaving it
     * out, keeps onHandleIntent from applying its one-day default.
     */
    static android.content.Intent createLoadIntent(android.content.Context packageContext,
                                                   String filename)
    {
        android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, packageContext, Audioplayer_1589089245_9c785c9cf1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is read from the field at send time, so callers set the status first, as
     * every call site does; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistid)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(BC_ACTION_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistid != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any context without
     * a reference to the service; a status never written reads as UNKNOWN.
     */
    static boolean isExpanding(android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the playlist only when it is fresh. Every other outcome returns null and leaves the
     * reason in the status. A cancelled or failed load sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try
        {
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);
            // Stop with ERROR_LOADING if loading was cancelled or failed
            if (loader.isCancelled() || loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Loaded OK. Check age.
            long age = currentTimeMillis - loader.lastModified;
            // With maxAgeMilliSecs 86400000 and a file modified two days earlier, age is
            // 172800000, which is over the limit, so the result is STALE; a modification time in
            // the future gives a negative age and is stale too; a limit of 0 or less skips the
            // check.
            if ((maxAgeMilliSecs > 0)
                    && ((age < 0) || (age > maxAgeMilliSecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // If we get here, the playlist loaded OK and is not stale
            playlist = loader.load(this);
            // load is reached only after the cancel, failure and age checks; AudioService hears of
            // the playlist here, before onHandleIntent stores it in currentPlaylist and
            // broadcasts.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch(FileNotFoundException e)
        {
            // A missing file gets its own NOT_FOUND status instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise the stored name is turned
     * back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; if either is missing, or save throws
     * IOException, the status becomes ERROR_SAVING and an error is broadcast with the filename. On
     * success it returns early after SAVED and the saved broadcast, skipping that error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null
                && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so a
     * readStatus after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus)
    {
        status = aStatus;
        saveStatus(PREFS_STATUS, aStatus);
    }

    private void saveStatus(String key, PlaylistStatus aStatus)
    {
        SharedPreferences prefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, aStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call sends a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left running while the status is SAVING, so a write in progress is not cut
        // short; otherwise a pending or running loader is marked cancelled. The expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request. The 86400000 default applies only when the
                // extra is absent; createLoadIntent always sets it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000); // 1 day in ms
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is dropped and currentPlaylist left unchanged if a cancel arrived
                    // meanwhile; the expander check covers one left from an earlier expand in this
                    // instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load, which
                        // reports ERROR_LOADING. The status extra tells them apart.
                        android.content.Intent bcIntent = new android.content.Intent();
                        bcIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
                        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra(EXTRA_STATUS, status.name());
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    else // playlist != null
                    {
                        // The loaded broadcast carries filename and playlist id but no status
                        // extra; currentPlaylist is replaced before sending, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        android.content.Intent bcIntent = new android.content.Intent();
                        bcIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
                        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcIntent.putExtra(EXTRA_FILENAME, filename);
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                }
                else // filename is null or empty
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Resources resources = null;
                // The static field is read once into a local, so this expansion works on one
                // playlist even if setCurrentPlaylist is called meanwhile; with no current
                // playlist it ends with ERROR_EXPANDING and an error broadcast without id.
                Playlist tempPlaylist = currentPlaylist;
                String currentPlaylistId = null;
                if (tempPlaylist != null)
                    currentPlaylistId = tempPlaylist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing resource-id extra reads as 0, and all four arrays are fetched with
                // getStringArray, so the caller has to supply every id.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                boolean save = false;
                if (!"".equals(filename))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.id);
                    return;
                }
                else if (tempPlaylist != null)
                    resources = this.getResources();
                if (resources != null)
                {
                    // Only the track lists come from resources; id, title, description,
                    // annotation, creator and image are carried over from the current playlist.
                    expander = new Playlist.PlaylistExpander(
                            tempPlaylist.id,
                            tempPlaylist.title);
                    if (expander != null) {
                        String[] files =
                                resources.getStringArray(filesResId);
                        String[] titles =
                                resources.getStringArray(titlesResId);
                        String[] description =
                                resources.getStringArray(descriptionsResId);
                        String[] types =
                                resources.getStringArray(typesResId);
                        expander.description = tempPlaylist.description;
                        expander.annotation = tempPlaylist.annotation;
                        expander.creator = tempPlaylist.creator;
                        expander.image = tempPlaylist.image;
                        playlist = expander.expand(
                                files, titles, description, types)
                                .build();
                    }
                }
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else // playlist != null
                {
                    // AudioService is told first, then currentPlaylist is replaced and the
                    // expanded broadcast carries the new id; if saving was asked for, the status
                    // then moves through SAVING to SAVED or ERROR_SAVING with its own broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        android.content.Intent bcIntent = new android.content.Intent();
                        bcIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
                        bcIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcIntent);
                    }
                    if (save)
                    {
                        savePlaylist(playlist, filename);
                        return;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself and saves whatever currentPlaylist holds
                // at this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here
            }
        }
    }

    /**
     * Sent only after a successful save, with the filename that was written.
     */
    private void broadcastSaved(String filename)
    {
        android.content.Intent intent = new android.content.Intent();
        intent.setAction(BC_ACTION_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a CANCEL reaches the
            // loader and expander while an earlier request is still being handled; unlike
            // onDestroy, it marks the loader cancelled even while saving. stopSelf then ends the
            // service, and super still queues the CANCEL intent, whose onHandleIntent branch does
            // nothing.
            if (ACTION_CANCEL.equals(action))
            {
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
