/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static status checks can query
 * progress from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND rebuilds from string-array resources and SAVE writes to a file, so
 * a LOAD or setCurrentPlaylist must come first. CANCEL is intercepted in onStartCommand on the
 * main thread, flagging the loader and expander that the worker checks after its steps.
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

public class Audioplayer_1589093885_52f55fcf8f_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * replaced after a successful load or expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker may be using it; a new loader replaces it on each load and each
     * save.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so later LOAD or EXPAND
     * intents handled by it report a cancelled status once they pass their input checks.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audioplayer_1589093885_52f55fcf8f_PlaylistManager() {
        super("Audioplayer_1589093885_52f55fcf8f_PlaylistManager");
    }
    /**
     * Builds a LOAD intent for this service; the max age is fixed at 0, which turns off the
     * staleness check in loadPlaylist, while a LOAD intent without that extra gets 86400000 ms.
     */
    static Intent createLoadIntent(final Context context, final String str) {
        final Intent intent = new Intent("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.action.LOAD", null, context, Audioplayer_1589093885_52f55fcf8f_PlaylistManager.class);
        intent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Opens the file, gives up when the loader is cancelled, failed or the file is too old, and
     * otherwise loads it, marks it FRESH and hands it to AudioService; every other path returns
     * null after setting the reason as status. Example: maxAge 86400000 and lastModified 3600000
     * ms before now gives age 3600000, within the limit, so it loads; a lastModified later than
     * now gives a negative age and STALE.
     */
    private Playlist loadPlaylist(final String str, final long maxAge) {
        this.storage = new Playlist.PlaylistLoader();
        Object result = null;
        if (this.storage != null) {
            Playlist playlist = (Playlist)result;
            PlaylistStatus playlistStatus;
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.storage.open(this, str);
                playlist = (Playlist)result;
                // A cancel or stop returns null with the status set to ERROR_LOADING.
                if (this.storage.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                playlist = (Playlist)result;
                if (this.storage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                final long timestamp = this.storage.lastModified;
                final long age = currentTimeMillis - timestamp;
                // A non-positive maximum age disables the staleness check
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return (Playlist)result;
                }
                // The load call is reached only after every check above has passed.
                result = this.storage.load(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded((Playlist)result);
                return (Playlist)result;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(playlistStatus);
        }
        return null;
    }
    /**
     * Returns UNKNOWN when no status has been written yet; stored values come from writeStatus as
     * enum names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager", 0);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : playlistStatus;
    }
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, so both checks are
     * true during an expand.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    public static String getActionPrefix() {
        return "com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE work on without going through
     * a LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1589093885_52f55fcf8f_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    /**
     * Requires a playlist and a non-empty filename; if either is missing or the write throws
     * IOException, it ends in ERROR_SAVING with an error broadcast that carries the filename when
     * it is not null. On success it sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            // While the status is SAVING, onDestroy does not mark the loader cancelled.
            this.setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(s);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }
    /**
     * Must run before any broadcast that reports status, since those read this.status; writing the
     * preference as well keeps the static readers in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    private void broadcastPlaylistSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", s);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this field, so it is set here, before IntentService delivers
        // any intent to onHandleIntent.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit writes synchronously, so a readStatus right after it sees the new value.
     */
    private void writeStatus(final String str, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                edit.commit();
            }
        }
    }
    /**
     * s becomes the FILENAME extra and str the PLAYLIST_ID extra, each only when not null; STATUS
     * always carries the current status, so callers set it first.
     */
    private void broadcastError(final String s, final String str) {
        final Intent intent = new Intent();
        intent.setAction("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", s);
        }
        if (str != null) {
            intent.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID", str);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1589093885_52f55fcf8f_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, a pending or running loader is marked CANCELLED so the
        // worker's later isCancelled checks report it.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a load stopped by CANCEL
                    // reports CANCELLED_LOADING rather than the ERROR_LOADING that loadPlaylist
                    // set.
                    if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audioplayer_1589093885_52f55fcf8f_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.localBroadcastManager.sendBroadcast(intent2);
                        }
                        return;
                    }
                    // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
                    // the last also after a stop.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcastManager.sendBroadcast(intent3);
                    return;
                }
                // A null or empty filename skips loading entirely.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
            else {
                if ("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.action.EXPAND".equals(action)) {
                    // Expansion works on currentPlaylist, so a LOAD or setCurrentPlaylist must
                    // have supplied one; otherwise ERROR_EXPANDING is broadcast with no filename
                    // or id.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist currentPlaylist = Audioplayer_1589093885_52f55fcf8f_PlaylistManager.currentPlaylist;
                    if (currentPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    final String playlistId = currentPlaylist.id;
                    // Each of the four extras must name a string-array resource; an absent extra
                    // reads as 0.
                    final int filesResId = intent.getIntExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and ends in ERROR_SAVING; only an empty string turns
                    // saving off.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expanded = null;
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            Playlist built = expanded;
                            if (resources != null) {
                                // The expander starts from the current playlist's id and title and
                                // copies its creator, image, description and annotation; expand
                                // then takes the four arrays and build yields the new playlist.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                built = expanded;
                                if (this.expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.creator = currentPlaylist.creator;
                                    this.expander.image = currentPlaylist.image;
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.annotation = currentPlaylist.annotation;
                                    built = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                            expanded = built;
                        }
                    }
                    // Checked after building, so a CANCEL that arrived during expand discards the
                    // result even when one was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so a following SAVE writes this version.
                            Audioplayer_1589093885_52f55fcf8f_PlaylistManager.currentPlaylist = expanded;
                            intent4.putExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.localBroadcastManager.sendBroadcast(intent4);
                        }
                        // Saving follows the broadcast, so receivers get PLAYLIST_EXPANDED before
                        // PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    if ("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.action.SAVE".equals(action)) {
                        // SAVE writes whatever currentPlaylist holds to the FILENAME extra.
                        this.setStatus(PlaylistStatus.SAVING);
                        this.savePlaylist(Audioplayer_1589093885_52f55fcf8f_PlaylistManager.currentPlaylist, intent.getStringExtra("com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                    if ("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.action.CANCEL".equals(action)) {
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brirenex.trlingtndungoffln.Audioplayer_1589093885_52f55fcf8f.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
