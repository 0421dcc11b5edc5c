/*
 * Runs playlist load, expand and save requests as queued intents on one background worker, and
 * reports each outcome as a local broadcast whose action is the action prefix plus an event name.
 * Progress is kept in a status field and also written to shared preferences, so other components
 * can poll it through the static isLoading, isSaving and isExpanding checks. The playlist last
 * loaded or expanded is held in a static field; expand and save read it, so a load or expand must
 * come first. A cancel intent is handled in onStartCommand on the main thread, since the worker
 * may be busy with an earlier request.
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

public class Audioplayer_1589093000_ef3fc0f58f_PlaylistManager extends IntentService {
    /**
     * Extra keys take this prefix, which differs from getActionPrefix, so an intent built by hand
     * must put it in front of FILENAME and the other keys below.
     */
    private static final String EXTRA_PREFIX = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.";

    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    private static final String EVENT_ERROR = "broadcast.ERROR";
    private static final String EVENT_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String EVENT_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String EVENT_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

    /**
     * Key names for extras, each sent with EXTRA_PREFIX in front; STATUS is also the
     * shared-preferences key for the saved status.
     */
    private static final String STATUS = "STATUS";
    private static final String FILENAME = "FILENAME";
    private static final String PLAYLIST_ID = "PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "FILES_RES_ID";
    private static final String TITLES_RES_ID = "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

    /**
     * Default maximum playlist age when a load intent has no age extra; 86400000 ms is 24 hours.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Static, so it outlives any one service instance between requests and can be set or read by
     * other components.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onDestroy and onStartCommand read them
     * on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared, so every later load or
     * expand this instance handles reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1589093000_ef3fc0f58f_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Audioplayer_1589093000_ef3fc0f58f_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.brirenex.trlingtndungoffln.Audioplayer_1589093000_ef3fc0f58f.PlaylistManager.";
    }

    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit, so the file is loaded
     * however old it is.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent theIntent = new Intent(getActionPrefix() + ACTION_LOAD,
                null, ctx, Audioplayer_1589093000_ef3fc0f58f_PlaylistManager.class);
        
        theIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        theIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return theIntent;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean result = false;

        if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(wrapper);

        // EXPANDING also makes this and isSaving return true, so these two checks alone don't tell
        // a caller which phase an expand is in.
        if ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        boolean result = false;
        PlaylistStatus currentStatus = readStatus(wrapper);

        if ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file is the action prefix minus its trailing dot: lastIndexOf('.') finds
        // that final dot, so the name ends in PlaylistManager.
        SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS))) {
            // valueOf throws IllegalArgumentException for a stored string that is no
            // PlaylistStatus name; putStatus only writes name() values.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void putStatus(String prefsKey, PlaylistStatus statusCode) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString(prefsKey, statusCode.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to send its broadcast.
                ed.commit();
            }
        }
    }

    /**
     * Status changes go through here so the field, read by broadcastError and onDestroy, and the
     * stored copy, read by readStatus, stay equal.
     */
    private void setStatus(PlaylistStatus statusCode) {
        status = statusCode;
        putStatus(STATUS, statusCode);
    }

    private Playlist loadPlaylist(String theFileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorCode;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file doesn't add to the
                // measured age.
                long now = System.currentTimeMillis();

                loader.open(this, theFileName);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.lastModified;

                    // A max age of 0 or less skips the check; otherwise the file must be no older
                    // than the limit and not dated in the future. With the one-day default, a file
                    // changed 2 hours ago has age 7200000 and loads, while one changed 2 days ago
                    // has age 172800000 and is marked STALE, returning null.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent makes the playlist current or
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or failed load returns null with status ERROR_LOADING.
                return playlist;
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught first because it is a subclass of IOException,
                // which gives a missing file its own NOT_FOUND status.
                errorCode = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorCode = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorCode);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null file name fails at once with ERROR_SAVING; with a
        // null name the error broadcast has no FILENAME extra.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load; onDestroy checks for SAVING so it won't cancel
        // this one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent msg = new Intent();

        msg.setAction(getActionPrefix() + EVENT_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is read from the field, so each caller sets the error status before calling.
        msg.putExtra(EXTRA_PREFIX + STATUS, status.name());
        if (fileName != null) {
            msg.putExtra(EXTRA_PREFIX + FILENAME, fileName);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();

        msg.setAction(getActionPrefix() + EVENT_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_PREFIX + FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent call, so every broadcast can rely
        // on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so an active save
        // is left to finish.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Intents reach here one at a time on the worker thread, in the order they were
            // started.
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) { // loading
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
                // A missing age extra defaults to one day; createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                Playlist playlist = null;

                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any of the three cancellation signals turns the result into CANCELLED_LOADING
                // even when a playlist was loaded; the expander checked here is whatever an
                // earlier expand left in the field.
                if (cancelled || 
                    ((loader != null) && (loader.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled()))) { // loading was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null result arrives here as STALE, NOT_FOUND or ERROR_LOADING, and that status
                // goes out in the NOT_LOADED broadcast.
                if (playlist == null) {
                    Intent msg = new Intent();

                    msg.setAction(getActionPrefix() + EVENT_NOT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_PREFIX + STATUS, status.name());
                    msg.putExtra(EXTRA_PREFIX + FILENAME, fileName);
                    broadcastManager.sendBroadcast(msg);
                    return;
                }

                if ((playlist != null) && (playlist != null)) {
                    Intent msg = new Intent();

                    msg.setAction(getActionPrefix() + EVENT_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist becomes current before the LOADED broadcast, so receivers can
                    // fetch it with getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    msg.putExtra(EXTRA_PREFIX + FILENAME, fileName);
                    msg.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                return;
            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist; this local shadows the static field.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // Each id must name a string array: getStringArray throws
                    // Resources.NotFoundException for an unknown id, and 0 is never a valid
                    // resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
                    // An empty filename turns saving off; a null one lets the flag through, and
                    // savePlaylist then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_PREFIX + SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carries the current playlist's metadata over, so the expanded
                                // playlist keeps its id, title, description, annotation, creator
                                // and image.
                                expander.description = currentPlaylist.description;
                                expander.annotation = currentPlaylist.annotation;
                                expander.creator = currentPlaylist.creator;
                                expander.image = currentPlaylist.image;
                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a playlist that was built anyway.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which also becomes current below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent msg = new Intent();

                            msg.setAction(getActionPrefix() + EVENT_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the EXPANDED broadcast, replacing the playlist
                            // it was expanded from.
                            setCurrentPlaylist(playlist);
                            msg.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast and moves the status from
                            // EXPANDED to SAVING, then SAVED or ERROR_SAVING, with its own
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the current playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + FILENAME));
            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if ((intent != null)
                && ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
