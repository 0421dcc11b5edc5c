/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting playlist in a static field shared with callers. Each request sets a
 * PlaylistStatus that is held in a field and also written to private SharedPreferences, so static
 * helpers can query progress without an instance. Results go out as local broadcasts: loaded, not
 * loaded, expanded, saved, or an error carrying the status name. A cancel intent is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander. Expanding
 * works on the playlist that an earlier load or setCurrentPlaylist left in place, and it can chain
 * into a save.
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

public class Audioplayer_1589096657_798d613de1_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile boolean cancelled;

    /**
     * Obtained in onCreate. Every broadcast goes through it, so only receivers registered with
     * LocalBroadcastManager in this process hear the results.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty. Load and expand replace it, save only reads it, and expand fails when it is
     * null.
     */
    private static Playlist currentPlaylist;

    /**
     * Actions, broadcasts and the SharedPreferences file name use this full prefix, while extras
     * use the shorter EXTRA_PREFIX. Senders and receivers must match each string exactly.
     */
    private static final String PREFIX =
            "com.brirenex.trlingtndungoffln.Audioplayer_1589096657_798d613de1.PlaylistManager";

    /* Prefix used for the intent extras */
    private static final String EXTRA_PREFIX =
            "com.brirenex.trlingtndungoffln.PlaylistManager";

    private static final String ACTION_LOAD =
            PREFIX+".action.LOAD";

    private static final String ACTION_SAVE =
            PREFIX+".action.SAVE";

    private static final String ACTION_EXPAND =
            PREFIX+".action.EXPAND";

    private static final String ACTION_CANCEL =
            PREFIX+".action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX+".extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX+".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX+".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX+".extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX+".broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX+".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX+".broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX+".broadcast.PLAYLIST_SAVED";
            
    /* For broadcasting error statuses */
    private static final String BROADCAST_ERROR = 
        	PREFIX+".broadcast.ERROR";

    /**
     * 24*60*60*1000 = 86,400,000 ms. It applies only when a load intent has no max-age extra,
     * since createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;  // 24 hours

    public Audioplayer_1589096657_798d613de1_PlaylistManager() {
        // The name given here is used for the worker thread that IntentService creates.
        super("Audioplayer_1589096657_798d613de1_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. The max age of 0 makes loadPlaylist skip the age check, so
     * an existing file is accepted however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1589096657_798d613de1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. On
     * cancel or failure the status is set to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
        // loader while open or load runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() &&
                    !playlistFile.hasFailed()) {
                    // With the default max age of 86,400,000 ms, a file modified 2 hours ago gives
                    // age 7,200,000 and loads, while one modified 25 hours ago gives 90,000,000
                    // and becomes STALE. A lastModified later than now makes age negative, which
                    // is STALE unless max age is 0 or less.
                    long age = now-playlistFile.lastModified;
                    if (maxAgeMillisecs <= 0 ||
                        (age >= 0 && age <= maxAgeMillisecs)) {

                            playlist = playlistFile.load(this);
                            this.setStatus(PlaylistStatus.FRESH);

                            // AudioService is told before onHandleIntent checks for cancellation,
                            // so it can receive a playlist that is then reported as a cancelled
                            // load.
                            AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                        /* Playlist not loaded */
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus from the same preferences file, and returns
     * UNKNOWN when nothing is stored yet. The stored string is turned back with valueOf, so it has
     * to be an existing enum name.
     */
    static PlaylistStatus loadStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            ctx.getSharedPreferences(PREFIX,
                                 Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status =
                    PlaylistStatus.valueOf(
                        prefs.getString("STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        // Adds the dot that separates the prefix from the action and broadcast suffixes.
        return PREFIX + ".";
    }

    /**
     * Lets other code install the playlist that a later expand or save will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589096657_798d613de1_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The wrapping loader is kept in playlistFile so onDestroy can see a save in progress. Success
     * reports SAVED and returns early. Every other path ends in ERROR_SAVING plus an error
     * broadcast: a null or empty filename, a null playlist, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist &&
            null != filename &&
            !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);

        /* Broadcast that an error occured */
        broadcastError(filename, null);
    }

     /**
      * Every status change goes through here, so the field used in broadcasts and the stored copy
      * read by the static helpers stay equal.
      */
     private void setStatus(PlaylistStatus status) {
         this.status = status;
         saveStatus("STATUS", status);
     }

     private void broadcastPlaylistSaved(String filename) {

         Intent playlistSaved = new Intent();
         playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
         playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
         playlistSaved.putExtra(EXTRA_FILENAME, filename);
         broadcastManager.sendBroadcast(playlistSaved);
     }

     /**
      * commit writes synchronously, so the new status is stored before the next step or broadcast
      * runs.
      */
     private void saveStatus(String key, PlaylistStatus status) {

         SharedPreferences prefs =
             this.getSharedPreferences(PREFIX,
                                       Context.MODE_PRIVATE);
         if (prefs != null) {
             SharedPreferences.Editor prefsEd = prefs.edit();
             if (prefsEd != null) {
                 prefsEd.putString(key, status.name());
                 prefsEd.commit();
             }
         }
     }
     
    /**
     * The status name is always attached so receivers can tell which stage failed. Filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, this.status.name());

        if (null != filename) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
     
     static Playlist getCurrentPlaylist() {
         return Audioplayer_1589096657_798d613de1_PlaylistManager.currentPlaylist;
     }

     /**
      * These helpers read the stored status, not the field, so they work without a
      * running instance.
      */
     static boolean isExpanding(ContextWrapper ctx) {
         return
             loadStatus(ctx) == PlaylistStatus.EXPANDING;
     }

     static boolean isLoadingOrExpanding(ContextWrapper ctx) {
         PlaylistStatus pstatus = loadStatus(ctx);
         return
             pstatus == PlaylistStatus.LOADING ||
             pstatus == PlaylistStatus.EXPANDING;
     }

     static boolean isSavingOrExpanding(ContextWrapper ctx) {
         PlaylistStatus pstatus = loadStatus(ctx);
         return
             pstatus == PlaylistStatus.SAVING ||
             pstatus == PlaylistStatus.EXPANDING;
    }

     @Override
     public void onCreate() {
         super.onCreate();
         broadcastManager = LocalBroadcastManager.getInstance(this);
     }

     @Override
     public void onDestroy() {
         // savePlaylist also stores its loader in playlistFile. This SAVING check keeps a save in
         // progress from being marked cancelled, so only a pending or running load is cancelled.
         if (this.status != PlaylistStatus.SAVING &&
             playlistFile != null &&
             (playlistFile.isPending() ||
              playlistFile.isRunning())) {
             playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null &&
             (expander.isPending() || expander.isRunning())) {
             expander.cancel();
         }
         super.onDestroy();
     }

     @Override
     protected void onHandleIntent(Intent intent) {
         // Requests arrive here one at a time, in order, on the worker thread. Each branch sets
         // LOADING, EXPANDING or SAVING before doing any work.
         if (intent != null) {
             final String action = intent.getAction();
             if (ACTION_LOAD.equals(action)) {
                 this.setStatus(PlaylistStatus.LOADING);
                 final String filename = intent.getStringExtra(EXTRA_FILENAME);
                 final long maxAgeMillisecs =
                     intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                         DEFAULT_MAX_AGE_MILLISECS);
                 if (null != filename && !"".equals(filename)) {
                     Playlist playlist = this.loadPlaylist(filename,
                                                           maxAgeMillisecs);
                     // Cancel is checked before the result, so a cancel from onStartCommand wins
                     // even when loadPlaylist returned a playlist. The status set inside
                     // loadPlaylist is then replaced by CANCELLED_LOADING.
                     if (cancelled ||
                         (playlistFile != null &&
                          playlistFile.isCancelled())) {
                         this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                         broadcastError(filename, null);
                     }
                     else if (expander != null && expander.isCancelled()) {
                         this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                         
                         broadcastError(filename, null);
                     }
                     else if (playlist != null) {

                         /*
                          * Step 3: save current playlist and finish
                          */
                         if (playlist != null) {
                             Intent playlistLoaded = new Intent();
                             playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                             playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                             // currentPlaylist is replaced only on this success branch, so stale,
                             // missing or failed loads keep the previous playlist.
                             Audioplayer_1589096657_798d613de1_PlaylistManager.currentPlaylist =
                                 playlist;
                             playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                             playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
                                                     playlist.id);

                             broadcastManager.sendBroadcast(playlistLoaded);
                         }
                     }
                     else {
                         Intent playlistLoaded = new Intent();
                         playlistLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                         playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                         // The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also when
                         // the loader failed without throwing.
                         playlistLoaded.putExtra(EXTRA_STATUS,
                                                 this.status.name());
                         playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                         broadcastManager.sendBroadcast(playlistLoaded);
                     }
                 }
                 else {
                     // A null or empty filename is rejected before any file access.
                     this.setStatus(PlaylistStatus.ERROR_LOADING);
                     
                     /* Send error broadcast */
                     broadcastError(filename, null);
                 }
             }
             else if (ACTION_EXPAND.equals(action)) {
                 this.setStatus(PlaylistStatus.EXPANDING);
                 
                 /* Step 1: get id of playlist to be expanded */
                 String id = null;
                 Playlist playlist = null;
                 // This local is read once, so a later setCurrentPlaylist does not change the
                 // playlist this expand works on.
                 Playlist currentPlaylist = Audioplayer_1589096657_798d613de1_PlaylistManager.currentPlaylist;
                 if (currentPlaylist != null) {
                     id = currentPlaylist.id;
                     
                     final int filesResId =
                             intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                0);
                     final int titlesResId =
                             intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                0);
                     final int descsResId =
                             intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                0);
                     final int trackTypesResId =
                             intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                0);
                     
                     String filename =
                             intent.getStringExtra(EXTRA_FILENAME);
                     // An empty filename disables the save. A null filename passes this test, and
                     // savePlaylist then reports ERROR_SAVING.
                     final boolean saveAfterExpanding =
                             !"".equals(filename) &&
                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                    false);

                     // A cancel that arrived before expansion stops here, reporting the current
                     // playlist's id, and nothing is built.
                     if (cancelled) {
                         this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         
                         broadcastError(null, currentPlaylist.id);
                         return;
                         
                     } else if (currentPlaylist != null) {

                         /*
                          * Step 2: expand by loading additional items
                          */
                         Resources res = this.getResources();
                         if (res != null) {
                             // The expander starts from the current playlist's id and title and
                             // copies its description, annotation, creator and image. The four
                             // resource arrays supply the added items, and build produces the new
                             // playlist.
                             expander =
                                     new Playlist.PlaylistExpander(currentPlaylist.id,
                                                                   currentPlaylist.title);
                             if (expander != null) {
                                 final String[] filesArray =
                                         res.getStringArray(filesResId);
                                 final String[] titlesArray =
                                         res.getStringArray(titlesResId);
                                 final String[] descsArray =
                                         res.getStringArray(descsResId);
                                 final String[] trackTypesArray =
                                         res.getStringArray(trackTypesResId);
                                 expander.description = currentPlaylist.description;
                                 expander.annotation = currentPlaylist.annotation;
                                 expander.creator = currentPlaylist.creator;
                                 expander.image = currentPlaylist.image;
                                 playlist = expander.expand(filesArray,
                                                       titlesArray,
                                                       descsArray,
                                                       trackTypesArray)
                                         .build();
                             }

                         }
                     }
                     // As in the load branch, a cancel during expand is checked before the result.
                     if (expander != null && expander.isCancelled()) {
                         this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         
                         broadcastError(null, id);
                     }
                     else if (playlist != null) {

                         // The status becomes EXPANDED. When a save was requested it then moves to
                         // SAVING, and then to SAVED or ERROR_SAVING.
                         this.setStatus(PlaylistStatus.EXPANDED);

                         // Called before currentPlaylist is replaced below; AudioService
                         // receives the expanded playlist.
                         AudioService.onPlaylistExpanded(playlist);

                         /*
                          * Step 3: save current playlist and finish
                          */
                         if (playlist != null) {
                             Intent playlistExpanded =
                                 new Intent();
                             playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                             playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                             Audioplayer_1589096657_798d613de1_PlaylistManager.currentPlaylist =
                                 playlist;
                             playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                                       playlist.id);

                             broadcastManager.sendBroadcast(playlistExpanded);
                         }

                         if (saveAfterExpanding) {
                             // The save uses the new playlist, so the written file holds the
                             // expanded items.
                             savePlaylist(playlist, filename);
                         }
                     }
                     else {
                         this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                         
                         broadcastError(null, id);
                     }
                 }
                 else {
                     // With no loaded or set playlist there is nothing to expand, so no id is
                     // attached to the error.
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     
                     broadcastError(null, null);
                 }
             }
             else if (ACTION_SAVE.equals(action)) {
                 // Saves whatever currentPlaylist holds at this moment. A null one ends in
                 // ERROR_SAVING inside savePlaylist.
                 this.setStatus(PlaylistStatus.SAVING);
                 final Playlist playlist =
                     Audioplayer_1589096657_798d613de1_PlaylistManager.currentPlaylist;
                 String filename = intent.getStringExtra(EXTRA_FILENAME);
                 savePlaylist(playlist, filename);
             }
             else if (ACTION_CANCEL.equals(action)) {
                 /*
                  * All real work for ACTION_CANCEL is done in onStartCommand()
                  */
             }
         }
  }


     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {

         if (intent != null) {
             final String action = intent.getAction();

             if (ACTION_CANCEL.equals(action)) {
                 // This runs on the main thread while the worker may still be busy, which is what
                 // lets it stop the current load or expand. The flag stays set for the rest of
                 // this instance's life.
                 cancelled = true;
                 if (playlistFile != null) {
                     playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 }
                 if (expander != null) {
                     expander.cancel();
                 }
                 // stopSelf asks the framework to stop the service, which leads to onDestroy.
                 this.stopSelf();
             }
         }
         // The cancel intent is still queued through super, but onHandleIntent does nothing with
         // it.
         return super.onStartCommand(intent, flags, startId);
     }

}
