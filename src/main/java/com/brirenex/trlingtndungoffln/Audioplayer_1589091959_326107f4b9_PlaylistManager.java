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
 * Manage the loading, expanding and saving of playlists.
 * The status is kept in SharedPreferences and reported through
 * local broadcasts.
 */
public class Audioplayer_1589091959_326107f4b9_PlaylistManager extends IntentService {

    // Variables and constants
    private static final String PREFIX = "com.brirenex.trlingtndungoffln.Audioplayer_1589091959_326107f4b9.PlaylistManager";
    /**
     * Single SharedPreferences key for the status name. saveStatus writes it and readStatus reads
     * it, so the two must always use the same key.
     */
    private static final String STATUS = "STATUS";
    /**
     * onHandleIntent and onStartCommand compare against these exact action strings.
     */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    /**
     * Receivers must register for these exact actions. Every broadcast sent here also adds
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    // The extras use a prefix without the player part.
    private static final String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Assigned in onCreate. Every broadcast helper dereferences it, so they rely on onCreate
     * having run first.
     */
    private LocalBroadcastManager broadcastManager;
    // Used to signal the PlaylistLoader and PlaylistExpander to cancel 
    // their operations.
    private volatile boolean cancelled;
    // The Playlist last loaded, expanded or set.
    private static Playlist lastPlaylist;
    // Used to signal the PlaylistLoader to cancel its work.
    private volatile Playlist.PlaylistLoader loader;
    // Used to signal the PlaylistExpander to cancel its work.
    private volatile Playlist.PlaylistExpander expander;
    // The status of this PlaylistManager: can be LOADING, EXPANDING, etc.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;




    /**
     * Create an Intent for loading a Playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service, and the action picks the
        // ACTION_LOAD branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589091959_326107f4b9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Load the Playlist from local storage. If loading was cancelled or
     * failed, or the Playlist is older than maxAgeMillisecs, null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every path except a successful, fresh load. A null result therefore means
        // cancelled, failed, stale, missing or unreadable.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If we were cancelled while loading, don't bother with the rest 
                // and return a null Playlist.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // ERROR_LOADING is set on this path, so the LOADING status set by the caller
                    // does not stay in force.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // We successfully loaded the Playlist. See if it's stale.
                long age = now - loader.lastModified;
                if (maxAgeMillisecs > 0) {
                    // A negative age means the stored timestamp is later than now, and it also
                    // counts as stale. With the one-day default of 86,400,000, an age of
                    // 90,000,000 is stale.
                    if (age < 0 || age > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // FRESH is set and AudioService is told before onHandleIntent sends the LOADED
                // broadcast.
                playlist = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e1) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and that name
                // goes out in the NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }







    /**
     * Read the status from SharedPreferences without having to instantiate
     * a PlaylistManager object.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name and mode as saveStatus, so this reads exactly what the service wrote.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws for a string that is not a PlaylistStatus name. Stored values are
            // enum names, so renaming a constant breaks statuses already saved.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }



    /**
     * Get the Prefix.
     */
    public static String getPrefix() {
        // The trailing dot lets callers append a suffix directly.
        return PREFIX + ".";
    }





    /**
     * Set the last Playlist.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        // Static field, shared with the expand and save actions. Setting it here sends no
        // broadcast.
        Audioplayer_1589091959_326107f4b9_PlaylistManager.lastPlaylist = lastPlaylist;
    }






    /**
     * Save the Playlist to local storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
        // broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save targets this loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // The return skips the error tail. An IOException falls through to it.
                    return;
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }






    /**
     * Set the PlaylistManager status and save it to SharedPreferences so
     * that this SharedPreferences can be accessed without needing to 
     * instantiate a PlaylistManager object.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the preference are written together. The static helpers only ever see the
        // preference.
        saveStatus(STATUS, status);
    }







    /**
     * Broadcast that we saved the Playlist.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }








    /**
     * Save the status to SharedPreferences.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks until the value is written, so the status is stored before the
                // next step or broadcast.
                editor.commit();
            }
        }
    }







    /**
     * Broadcast an error. The data here accompanies the status.
     */
    private void sendErrorBroadcast(String filename, String remoteId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so setStatus must run first to tell receivers which
        // failure happened.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null filename or id values are left out of the intent rather than sent as null extras.
        if (filename!=null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (remoteId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, remoteId);
        }
        broadcastManager.sendBroadcast(intent);
    }






    /**
     * Get the last Playlist. 
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }







    /**
     * Is the Playlist being expanded?
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }







    /**
     * Is the Playlist loading?
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }







    /**
     * Is the Playlist being saved?
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand can end in savePlaylist.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }







    /**
     * Constructor.
     */
    public Audioplayer_1589091959_326107f4b9_PlaylistManager() {
        // Instantiate the IntentService class with a worker thread name for debugging.
        super(Audioplayer_1589091959_326107f4b9_PlaylistManager.class.getSimpleName()); 
    }







    /**
     * Destroy the service.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled, so a save runs to completion.
        if (status != PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isPending() || loader.isRunning())) {
                // Signal the loader to cancel loading the Playlist
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whenever it has started or is running, whatever the status.
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }






    /**
     * Create the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Keep a reference to the broadcast manager to reduce overhead.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }





    /**
     * This method is invoked on the worker thread with a request to process. 
     * Only one Intent is processed at a time, but the processing happens on a 
     * worker thread that runs independently from other application logic. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so an empty filename goes
                // LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms, which is one day. createLoadIntent
                // always puts 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any one of the three cancel signals wins over a loaded playlist. The status
                    // becomes CANCELLED_LOADING and no LOADED broadcast is sent.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers calling getLastPlaylist
                                // get the new playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so every later step uses the same playlist.
                Playlist oldPlaylist = lastPlaylist;
                if (oldPlaylist != null) {
                    String oldRemoteId = oldPlaylist.id;
                    Playlist playlist = null;
                    // Missing ids default to 0. getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so all four ids must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a non-empty filename. A null filename
                    // passes this test and is rejected later in savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Once set, cancelled stays true for this service instance, so every later
                    // expand on it is refused.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylist.id);
                        playlist = null;
                        return;
                    } else if (oldPlaylist != null) {
                        // Expand the last Playlist.
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Start the expander from the tracks of the last Playlist.
                                expander.annotation = oldPlaylist.annotation;
                                expander.description = oldPlaylist.description;
                                expander.creator = oldPlaylist.creator;
                                expander.image = oldPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // expander.isCancelled tells us whether the PlaylistExpander was cancelled
                    // or not while it was adding files to the Playlist
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldRemoteId);
                    } else {
                        // oldPlaylist != null
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers get
                            // EXPANDED first and then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // playlist == null
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, oldRemoteId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and treats a null lastPlaylist as ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Start the IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than queued, because onHandleIntent only sees queued intents
            // after the running one has finished.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any running load or expansion and stop the service.
                cancelled = true;
                if (loader!=null) {
                    // Signal the loader to cancel loading the Playlist
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy repeats the cancel checks under its own status rules.
                stopSelf();
            }
        }
        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
