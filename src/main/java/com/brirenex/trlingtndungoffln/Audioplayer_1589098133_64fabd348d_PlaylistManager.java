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
 * This service (intentservice impl) loads, expands or saves the playlist
 * defined by the {@link Playlist} class in the background, and broadcasts
 * the results of each operation.
 */
public class Audioplayer_1589098133_64fabd348d_PlaylistManager extends IntentService {

    /**
     * Various actions received by this service, in the form of the 'action' 
     * in an intent.
     */
    private static final String ACTION_PREFIX = "com.brirenex.trlingtndungoffln.Audioplayer_1589098133_64fabd348d.PlaylistManager.action.";
    /**
     * Each action string is matched either in onHandleIntent or in onStartCommand. An intent with
     * any other action is ignored.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Extras that may be added to various intents, sent to this service, 
     * to set various properties, such as the filename of the file to 
     * save to or read from, etc.
     */
    private static final String EXTRA_PREFIX = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";
    /**
     * The same keys are used in request intents and in the broadcasts this service sends, so
     * receivers read filename, status and playlist id with them too.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    /**
     * Name of the shared preferences file the status is stored in.
     */
    private static final String PREFS_NAME = "com.brirenex.trlingtndungoffln.Audioplayer_1589098133_64fabd348d.PlaylistManager";
    
    /**
     * Keys to read/write status into our preferences.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Broadcasts that this service will send, indicating the results of 
     * loading, expanding and saving to any parts of the ui that are listening.  
     */
    private static final String BROADCAST_PREFIX = "com.brirenex.trlingtndungoffln.Audioplayer_1589098133_64fabd348d.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Our broadcast manager that we use to send out broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The loader that loads or saves the playlist (active while we're loading or saving).
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * The expander object that expands or adds to the playlist (active 
     * while we're expanding).
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Once we're cancelled, we don't want to load or expand.  Set to true by the cancel intent.
     */
    private volatile boolean cancelled;
    
    /**
     * The status of loading, expanding, saving, errors, etc. 
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * The current playlist.  Will be set to the loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService names its single worker thread. Every intent except cancel
     * is handled there, one at a time.
     */
    public Audioplayer_1589098133_64fabd348d_PlaylistManager() {
        super("Audioplayer_1589098133_64fabd348d_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return "com.brirenex.trlingtndungoffln.Audioplayer_1589098133_64fabd348d.PlaylistManager.";
    }
    
    /**
     * Create the given intent to be sent to this service to load a playlist.
     * @param context The context to use to create the intent.
     * @param filename The filename to load.
     * @return the loading intent with the given filename set as the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Audioplayer_1589098133_64fabd348d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Return the playlist status as stored in our preferences.
     * @param contextWrapper the context to use to access the shared prefs.
     * @return the stored playlist status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // An absent key gives UNKNOWN. A stored string must match a PlaylistStatus constant name,
        // since valueOf throws IllegalArgumentException otherwise.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Set the given playlist as the current playlist.
     * @param playlist the playlist to set current to.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the playlist is shared by every instance of this service and
        // outlives a stopped service within the same process.
        currentPlaylist = playlist;
    }
    
    /**
     * Return the current playlist being accessed by this service.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Set the playlist status to saving and create a new loader object and tell it to save.  If the operation 
     * completes successfully then send a playlist saved broadcast to any ui widgets that need to know, 
     * otherwise broadcast an error.
     * @param playlist the playlist to save (shouldn't be null).
     * @param filename the filename (shouldn't be null) to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Only a write that returns without IOException reaches SAVED. The return keeps
                // the error path below from running.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Save the given status to our shared prefs and set it as the current too.
     * @param status the status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // Status is kept both in the field, used by onDestroy and the broadcasts, and in prefs,
        // where isLoading, isExpanding and isSaving read it from other components.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }
    
    /**
     * Write the given status under the given key to our shared preference file.
     * @param key The key to write.
     * @param status the status to write.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the prefs hold the new status before the next
                // step runs.
                editor.commit();
            }
        }
    }
    
    /**
     * Send a broadcast that this playlist has been saved.
     * @param filename the file the playlist was just saved to.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);        
    }
    
    /**
     * Broadcast that an operation on a playlist failed or was cancelled and tell 
     * any listening components, what the status is.
     * @param filename the filename (may be null).
     * @param playlistId the playlist id (may be null).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this to send the
        // right value.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);        
    }
    
    /**
     * Load the playlist from the given file, unless it is older than the given max age.
     * @param filename the file we load from (shouldn't be null).
     * @param maxAgeMills the max age in milliseconds, or zero or less for no limit.
     * @return the loaded playlist, or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMills) {
        // Kept in a field so onStartCommand and onDestroy can cancel it from another thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before parsing, so time spent reading does not add to the age.
                long beforePlaylistParseTimeInMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a start of 100,000,000 and a timestamp of 10,000,000 give an age of
                    // 90,000,000 ms. That is above a one-day limit of 86,400,000, so the file is
                    // STALE.
                    long ageMillis = beforePlaylistParseTimeInMillis - loader.lastModified;
                    if (maxAgeMills > 0) {
                        // A timestamp later than the start time makes the age negative, which also
                        // counts as STALE.
                        if (ageMillis < 0 || ageMillis > maxAgeMills) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                } else {
                    // A cancelled or failed read sets ERROR_LOADING and returns null; the caller
                    // then reports a cancel as CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                Playlist playlist = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller gets the playlist and sends its
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException ex) {
                // This is caught ahead of IOException, of which it is a subclass. Otherwise a
                // missing file would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Are we currently expanding?  Return true if we are based on 
     * the status saved in shared prefs.
     * @param contextWrapper the context to use to access the shared prefs.
     * @return true if we're currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Are we currently loading or expanding.
     * @param contextWrapper the context to use to access the shared prefs.
     * @return true if we're currently loading or expanding, false otherwise.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Are we currently saving or expanding.
     * @param contextWrapper the context to use to access the shared prefs.
     * @return true if we're currently saving or expanding, false otherwise.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();        
        // The manager is created here, so broadcasts can only be sent after onCreate. They stay
        // within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // We must complete any saves first
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle the load, expand and save intents and broadcast the results.
     * @param intent the intent (if it's not null) with the action to perform and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMills = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // createLoadIntent always sets 0, so the one-day default only applies to load
                // intents built without that extra. A null or empty filename gives ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMills);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back. The cancelled flag is never
                    // reset within an instance, so every later load on it is reported as
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Success
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                    
                        }
                    } else {
                        // Load unsuccessful 
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whichever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);                    
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist already held in currentPlaylist. With none, the
                // result is ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied. A missing extra gives 0, which is
                    // not a valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only saves when the caller set the flag and the filename is not empty.
                    // savePlaylist itself turns a null filename into ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As for loading, currentPlaylist is replaced before the broadcast.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                    
                        }
                        if (saveAfterExpanding) {
                            // Saves the expanded playlist, not the original. The status then moves
                            // on from EXPANDED to SAVED or ERROR_SAVING after the expanded
                            // broadcast has gone out.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well, so isSaving reports true before savePlaylist checks its
                // arguments.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    /**
     * Create a new expander for the given playlist and add the tracks described by the given 
     * string array resources to it.
     * @param playlist the playlist to expand.
     * @param filesResId the string array resource with the files to add.
     * @param titlesResId the string array resource with the titles, in the same order as the files.
     * @param descriptionsResId the string array resource with the descriptions, in the same order as the files.
     * @param trackTypesResId the string array resource with the track types, in the same order as the files.
     * @return the expanded playlist, or null if there are no resources.
     */
    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // The four arrays are parallel: element i of each describes the same track.
        Resources resources = getResources();
        if (resources != null) {
            // A new expander for each call, seeded with the original playlist's id and title.
            // Annotation, description, creator and image are copied below.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The volatile field is read once, so every call below uses the same expander even
                // if the field is replaced.
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.annotation = playlist.annotation;
                playlistExpander.description = playlist.description;
                playlistExpander.creator = playlist.creator;
                playlistExpander.image = playlist.image;
                return playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent works through a queue. Cancel is handled here so it reaches work already
        // running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this service instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which runs onDestroy. Intents still waiting in the
                // queue are then not handled.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued. onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
