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
 * IntentService runs one intent at a time on a worker thread, but onStartCommand() and onDestroy()
 * run on the main thread. That is why the fields they share with the worker are volatile. The
 * status is also written to SharedPreferences so other components can read it through
 * readStatus().
 */
public class Audioplayer_1589088731_00c575fc36_PlaylistManager extends IntentService {
    // The playlist.
    private static Playlist playlist = null;

    // File loader for the playlist.
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    // Lists expander for the playlist.
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager = null;

    // Current status of the playlist.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // True if cancellation is requested.
    private volatile boolean cancelled = false;

    // Name of the SharedPreferences object in which the status of the playlist
    // load / save operation is stored.
    private final static String FILE_NAME =
        "com.brirenex.trlingtndungoffln.Audioplayer_1589088731_00c575fc36" +
        ".PlaylistManager";

    // Prefix for all action Strings.
    static final String ACTION_PREFIX = 
        "com.brirenex.trlingtndungoffln.Audioplayer_1589088731_00c575fc36" +
        ".";
    
    // Broadcast actions.
    static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
        ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    
    // Actions this IntentService can handle.
    // Load the playlist from a file.
    static final String ACTION_LOAD = 
        ACTION_PREFIX + "PlaylistManager.action.LOAD";

    // Expand the playlist.
    static final String ACTION_EXPAND = 
        ACTION_PREFIX + "PlaylistManager.action.EXPAND";

    // Save the playlist.
    static final String ACTION_SAVE = 
        ACTION_PREFIX + "PlaylistManager.action.SAVE";

    // Cancel the operation.
    static final String ACTION_CANCEL = 
        ACTION_PREFIX + "PlaylistManager.action.CANCEL"; 

    // Parameters.
    private static final String EXTRA_PREFIX =
        "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";

    // Extras used by several actions.
    // Path of the file from which to load or to which to save the playlist.
    static final String EXTRA_FILENAME = 
        EXTRA_PREFIX + "FILENAME";

    // ACTION_LOAD extras.
    // The maximum age in milliseconds of the playlist file.
    static final String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // ACTION_EXPAND extras.
    // Resource id of the string array containing the file names.
    static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    // Resource id of the string array containing the titles.
    static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    
    // Resource id of the string array containing the descriptions.
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // Resource id of the string array containing the track types.
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    // Broadcast extras.
    // Playlist status.
    static final String EXTRA_STATUS = 
        EXTRA_PREFIX + "STATUS";

    // Playlist id.
    static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "PLAYLIST_ID";

    // Save the playlist to the file after expanding it.
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // SharedPreferences key holding the playlist status.
    private static final String KEY_STATUS = "STATUS";
    
    // Create a load Intent.
    static Intent createLoadIntent(Context context,
            String fileName) {
        // A max age of 0 turns the age check off in loadPlaylist(). The 24 hour default in
        // onHandleIntent() applies only when this extra is absent.
        Intent intent = null;

        // The maximum age in milliseconds of the playlist file after which it
        // is treated as stale.
        final long maxFileAgeMilliSecs = 0; // = No limit.

        intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1589088731_00c575fc36_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxFileAgeMilliSecs);

        return intent;
    }

    // Default super class constructor.
    public Audioplayer_1589088731_00c575fc36_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1589088731_00c575fc36_PlaylistManager");
    }

    // Load the playlist from a file and return it.
    private Playlist loadPlaylist(String fileName, long
            maxFileAgeMilliSecs) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand() and onDestroy() can cancel the running load
        // from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            // The clock is read before loading, so a slow load does not make the file look older.
            try {
                // Get the current time.
                long currentTimeMilliSecs = System.currentTimeMillis();

                // Load the playlist.
                playlistLoader.open(this, fileName);

                // Was the loading cancelled?
                if (playlistLoader.isCancelled()) {
                    // Yes, it was.
                } else if (playlistLoader.hasFailed()) {
                    // The playlist file could not be read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Any file is fresh unless a positive max age is given.
                    boolean isFileFresh = true;

                    boolean checkMaxFileAge = maxFileAgeMilliSecs > 0;

                    if (checkMaxFileAge) {
                        // Example: now = 100000, timestamp = 40000, max age = 50000 gives age
                        // 60000, which is STALE.
                        long fileAge = currentTimeMilliSecs -
                            playlistLoader.lastModified;

                        // A timestamp later than now gives a negative age, which also counts as
                        // stale.
                        isFileFresh = fileAge >= 0 &&
                            fileAge <= maxFileAgeMilliSecs;
                    }

                    if (isFileFresh) {
                        // Get the playlist.
                        playlist = playlistLoader.load(this);
                        
                        // Set the status.
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told before onHandleIntent() stores the playlist in the
                        // static field and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The file is too old to be used.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must be caught before IOException, which is its superclass, or the code
                // does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The result is non-null only for a fresh, non-cancelled load.
        return playlist;
    }

    // Read the status of a playlist operation from local storage.
    static final PlaylistStatus readStatus(ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences(
            FILE_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // The stored text must be an enum constant name. Renaming a constant makes an older
            // stored value throw IllegalArgumentException here.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Get the broadcast intent action prefix.
    public static String getActionPrefix() {
        // This matches the common start of every broadcast and action name above, so receivers can
        // filter on it.
        return ACTION_PREFIX + "PlaylistManager.";
    }

    // Replace the playlist.
    static final void setLoadedPlaylist(Playlist
            newPlaylist) {
        // Static, so this replaces the playlist seen by every caller in the process.
        playlist = newPlaylist;
    }

    // Save the playlist to a file.
    private void savePlaylist(Playlist
            currentPlaylist,
            String fileName) {
        // This becomes true only when there is a playlist and a non-empty name. The file system is
        // not checked.
        boolean fileExists = false;

        if (currentPlaylist != null) {
            if ((fileName != null) && !"".equals(fileName)) {
                fileExists = true;
            }
        }

        if (!fileExists) {
            // broadcastError() sends the current status field, so setStatus() has to run first.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        } else {
            // Set the status.
            setStatus(PlaylistStatus.SAVING);

            // Create a loader.
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);

            if (playlistLoader != null) {
                try {
                    // Save the playlist.
                    playlistLoader.save(this, fileName);

                    // Set the status.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the result.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    // Set and persist the status in local storage.
    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting, because broadcastError() reads the field, not the
        // stored value.
        this.status = status;
        
        saveStatus(KEY_STATUS, status);
    }
    
    // Broadcast a message that the playlist was saved successfully.
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);
        
        // broadcastManager is set in onCreate(), so broadcasts work only after the service has
        // been created.
        broadcastManager.sendBroadcast(intent);
    }

    // Save a playlist operation status string in local storage.
    private void saveStatus(String keyString, PlaylistStatus state) {
        SharedPreferences prefs = getSharedPreferences(FILE_NAME,
            MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(keyString, state.name());

                // commit() writes synchronously on the calling thread, so readStatus() sees the
                // new value once this returns. Its boolean result is not checked.
                editor.commit();
            }
        }
    }
    
    // Broadcast a message that we encountered an error.
    private void broadcastError(String fileName, String
            p_playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This is the status at the moment of the call, e.g. ERROR_SAVING or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
    
        if (p_playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    // Get the playlist.
    static final Playlist getLoadedPlaylist()
            {
        return playlist;
    }

    // Get the expanding state.
    static final boolean isExpanding(ContextWrapper wrapper) {
        // Read the saved status of the playlist operation.
        PlaylistStatus state = readStatus(wrapper);

        // Is a playlist being expanded?
        return state == PlaylistStatus.EXPANDING;
    }

    // Get the loading state.
    static final boolean isLoading(ContextWrapper wrapper) {
        // Read the saved status of the playlist operation.
        PlaylistStatus state = readStatus(wrapper);

        // Is a playlist being loaded or expanded?
        return (state == PlaylistStatus.LOADING) ||
            (state == PlaylistStatus.EXPANDING);
    }

    // Get the saving state.
    static final boolean isSaving(ContextWrapper wrapper) {
        // Read the saved status of the playlist operation.
        PlaylistStatus state = readStatus(wrapper);

        // Is a new playlist being saved or expanded?
        return (state == PlaylistStatus.SAVING) ||
            (state == PlaylistStatus.EXPANDING);
    }

    // Create the local broadcast manager.
    @Override
    public void onCreate() {
        // onCreate() runs before any onStartCommand(), so every handled intent sees the manager
        // set.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel the running operations, except a save operation.
    @Override
    public void onDestroy() {
        // Is the save operation running?
        if (((status != PlaylistStatus.SAVING)) && (playlistLoader != null)) {
            // Try to cancel the operation.
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                // The loader is cancelled by setting its state directly. A loader whose status is
                // SAVING is left to finish.
                playlistLoader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            // Try to cancel the operation.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        // super.onDestroy() comes last, after the cancel flags are set.
        super.onDestroy();
    }

    // IntentService callback.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // This is the in-progress status written before loading starts.
                final PlaylistStatus previousStatus =
                    PlaylistStatus.LOADING;
                final PlaylistStatus errorStatus =
                    PlaylistStatus.ERROR_LOADING;
                final PlaylistStatus cancelledStatus =
                    PlaylistStatus.CANCELLED_LOADING;
                final String broadcast = BROADCAST_PLAYLIST_LOADED;
                final String errorBroadcast =
                    BROADCAST_PLAYLIST_NOT_LOADED;

                boolean sendErrorToActivity = false;

                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms = 24 h applies only when the extra is missing. createLoadIntent()
                // always passes 0, meaning no limit.
                final long maxFileAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // = 24 Hours.

                // Set the status.
                setStatus(previousStatus);

                // Does the filename look valid?
                if ((fileName == null) || "".equals(fileName)) {
                    // No, it doesn't.
                    setStatus(errorStatus);

                    broadcastError(fileName, null);
                } else {
                    // Yes, it does. Load the playlist.
                    Playlist newPlaylist = loadPlaylist(
                        fileName, maxFileAgeMilliSecs);

                    // cancelled is never cleared, so it stays set for the rest of this service
                    // instance. An expander left from an earlier expand also counts here.
                    if (cancelled || ((playlistLoader != null) &&
                            playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) &&
                            playlistExpander.isCancelled())) {
                        // Action was cancelled by the user.
                        setStatus(cancelledStatus);

                        broadcastError(fileName, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            // Send a broadcast.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcast);
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                            // The static playlist is replaced only on a successful, non-cancelled
                            // load.
                            playlist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without a cancel covers STALE, NOT_FOUND and
                        // ERROR_LOADING. The error broadcast carries whatever status
                        // loadPlaylist() left.
                        sendErrorToActivity = true;
                    }
                }

                if (sendErrorToActivity) {
                    // Send an error broadcast.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(errorBroadcast);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final PlaylistStatus previousStatus =
                    PlaylistStatus.EXPANDING;
                final PlaylistStatus errorStatus =
                    PlaylistStatus.ERROR_EXPANDING;
                final PlaylistStatus successStatus =
                    PlaylistStatus.EXPANDED;
                final PlaylistStatus cancelledStatus =
                    PlaylistStatus.CANCELLED_EXPANDING;
                final String broadcast =
                    BROADCAST_PLAYLIST_EXPANDED;

                // Set the status.
                setStatus(previousStatus);

                // This is a snapshot, so a concurrent setLoadedPlaylist() does not change which
                // playlist gets expanded.
                Playlist oldPlaylist = playlist;

                if (oldPlaylist == null) {
                    // There is no playlist to expand.
                    setStatus(errorStatus);

                    broadcastError(null, null);
                } else {
                    boolean saveAfterExpanding = false;
                    Playlist newPlaylist = null;
                    // The id is kept for the error broadcasts below.
                    String playlistId = oldPlaylist.id;

                    // A missing id extra gives 0. getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here, so each id must name
                    // a string array.
                    final int fileNamesResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes this test. The save then fails in savePlaylist()
                    // with ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        // Cancelled by user.
                        setStatus(cancelledStatus);

                        broadcastError(null, oldPlaylist.id);

                        return;
                    } else {
                        // Get the resources.
                        Resources resources = getResources();

                        if (resources != null) {
                            // Create the list expander.
                            playlistExpander = new Playlist.PlaylistExpander
                                (oldPlaylist.id, oldPlaylist.title);

                            if (playlistExpander != null) {
                                // Load the lists of strings.
                                String[] newFileNames =
                                    resources.getStringArray(
                                    fileNamesResourceId);
                                String[] newTitles =
                                    resources.getStringArray(
                                    titlesResourceId);
                                String[] newDescriptions =
                                    resources.getStringArray(
                                    descriptionsResourceId);
                                String[] newTrackTypes =
                                    resources.getStringArray(
                                    trackTypesResourceId);

                                // Set the parameters.
                                playlistExpander.description =
                                    oldPlaylist.description;
                                playlistExpander.annotation =
                                    oldPlaylist.annotation;
                                playlistExpander.creator =
                                    oldPlaylist.creator;
                                playlistExpander.image =
                                    oldPlaylist.image;

                                // Expand the lists of strings and create
                                // the new playlist.
                                newPlaylist = playlistExpander.expand(
                                    newFileNames, newTitles,
                                    newDescriptions, newTrackTypes)
                                    .build();
                            }
                        }
                    }

                    // An expander left from an earlier intent is also checked here.
                    if ((playlistExpander != null) &&
                            playlistExpander.isCancelled()) {
                        // This operation was cancelled by the user.
                        setStatus(cancelledStatus);

                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        // Expanding failed.
                        setStatus(errorStatus);

                        broadcastError(null, playlistId);
                    } else {
                        setStatus(successStatus);

                        // AudioService receives the expanded playlist. The
                        // static field is replaced only afterwards.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        
                        if (newPlaylist != null) {
                            // Send a broadcast.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcast);
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                            playlist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Did the user request to save the playlist?
                        if (saveAfterExpanding) {
                            // Saving runs after the expanded broadcast and overwrites the EXPANDED
                            // status with SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set the status.
                setStatus(PlaylistStatus.SAVING);

                // This is a snapshot of the static field, passed to savePlaylist().
                final Playlist currentPlaylist = playlist;
                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // Process extra command Intents.
    @Override
    public int onStartCommand(Intent intent, int p_flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // This runs on the main thread while onHandleIntent() may be busy, so a cancel takes
            // effect at once instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the operation.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id stops the service even with intents still queued.
                // onDestroy() then runs its own cancel checks.
                stopSelf();
            }
        }

        // The super call still queues the intent. ACTION_CANCEL is a no-op in onHandleIntent().
        return super.onStartCommand(intent, p_flags, startId);
    }
}
