/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Load opens a file through a PlaylistLoader,
 * treats it as stale when it is older than a maximum age, and on success stores it in the static
 * current playlist. Expand builds a new playlist from the current one plus four string-array
 * resources and can then save it, and save writes the current playlist to a file. Each status
 * change goes through setStatus, which also persists the status so readStatus and its helpers can
 * query it. Cancellation comes through onStartCommand on the main thread, so the flag, status,
 * loader and expander fields are volatile for the worker thread to see.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
   private static final String ACTION_LOAD =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.action.LOAD";

   private static final String ACTION_EXPAND =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.action.EXPAND";

   private static final String ACTION_SAVE =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.action.SAVE";

   static final String ACTION_CANCEL =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.action.CANCEL";

   private static final String NAME =
      "Audioplayer_1589093093_12ef70c1e3_PlaylistManager";

   private static final String PREFS_NAME =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager";

   private static final String STATUS = "STATUS";

   static final String BROADCAST_LOADED =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.broadcast.PLAYLIST_LOADED";

   static final String BROADCAST_NOT_LOADED =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   static final String BROADCAST_EXPANDED =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   static final String BROADCAST_SAVED =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.broadcast.PLAYLIST_SAVED";

   static final String BROADCAST_ERROR =
      "com.brirenex.trlingtndungoffln.Audioplayer_1589093093_12ef70c1e3.PlaylistManager.broadcast.ERROR";

   private static final String EXTRA_FILES_RES_ID =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";

   private static final String EXTRA_TITLES_RES_ID =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";

   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   static final String EXTRA_FILENAME =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";

   static final String EXTRA_PLAYLIST_ID =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";

   static final String EXTRA_STATUS =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";

   private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

   /**
    * Last value given to setStatus; broadcastError and the not-loaded broadcast report it, and
    * onDestroy checks it to leave a running save alone.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set only by a cancel request and never cleared within this instance, so later load or expand
    * requests handled by the same instance are also reported as cancelled.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
    * setCurrentPlaylist callers; replaced on a successful load or expand or through
    * setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   public PlaylistManager()
   {
      super(NAME);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // LocalBroadcastManager delivers only to receivers registered inside this app's process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING the loader is left running so destroying the service does not
      // cut a save short; a pending or running expander is cancelled in any case.
      if (status != PlaylistStatus.SAVING
            && loader != null
         /* Cancel only if the loader task is being executed: */
         && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
         /* Cancel only if the expander task is being executed: */
         if (expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null)
      {
         String action = intent.getAction();

         // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
         // effect while the worker is still busy with an earlier request instead of waiting behind
         // it.
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }

      // The cancel intent is still passed on and queued like any other, and onHandleIntent then
      // ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Runs on the single worker thread, one intent at a time, so load, expand and save never
    * overlap.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the maximum age is one day; createLoadIntent always passes 0,
            // which disables the age check.
            final long maxAgeMillisecs = intent.getLongExtra(
                  EXTRA_MAX_AGE_MILLISECS,
                  DateUtils.DAY_IN_MILLIS);
            // A null or empty filename is reported as ERROR_LOADING without creating a loader.
            if (filename != null && !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(
                     filename, maxAgeMillisecs);
               // Cancellation is checked after loading, so a playlist that loaded before the
               // cancel is discarded and currentPlaylist keeps its old value.
               if (cancelled
                  || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  final Intent eventIntent = new Intent();
                  eventIntent.setAction(BROADCAST_LOADED);
                  eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced before the broadcast, so a receiver calling
                  // getCurrentPlaylist already sees the new playlist.
                  currentPlaylist = playlist;
                  eventIntent.putExtra(EXTRA_FILENAME, filename);
                  eventIntent.putExtra(EXTRA_PLAYLIST_ID,
                     playlist.id);
                  broadcastManager.sendBroadcast(eventIntent);
               }
               else
               {
                  final Intent eventIntent = new Intent();
                  eventIntent.setAction(BROADCAST_NOT_LOADED);
                  eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                  eventIntent.putExtra(EXTRA_STATUS, status.name());
                  eventIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(eventIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // A single snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
            // swap it mid-expansion; with no current playlist the request fails as ERROR_EXPANDING
            // with no id.
            final Playlist initialPlaylist = currentPlaylist;

            if (initialPlaylist != null)
            {
               Playlist playlist;
               boolean saveAfterExpanding = false;
               final String initialPlaylistId = initialPlaylist.id;
               // Each of the four ids must name a string-array resource; a missing extra reads as
               // 0.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename also passes this test; savePlaylist then rejects it and reports
               // ERROR_SAVING.
               if (!"".equals(filename))
               {
                  saveAfterExpanding = intent.getBooleanExtra(
                     EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // An earlier cancel stops the request before any resources are read.
               if (cancelled)
               {
                  playlist = null;
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, initialPlaylist.id);
                  return;
               }
               else if (initialPlaylist != null)
               {
                  final Resources res = getResources();
                  if (res != null)
                  {
                     // Stored in the field before expanding so a cancel from onStartCommand or
                     // onDestroy can reach it while expand runs.
                     expander = new Playlist.PlaylistExpander(
                           initialPlaylist.id, initialPlaylist.title);
                     if (expander != null)
                     {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Playlist-level fields are copied from the current playlist; the four
                        // arrays go to expand, and build yields the new playlist.
                        expander.description = initialPlaylist.description;
                        expander.annotation = initialPlaylist.annotation;
                        expander.creator = initialPlaylist.creator;
                        expander.image = initialPlaylist.image;

                        playlist = expander
                              .expand(files, titles, descriptions, trackTypes)
                              .build();
                     }
                     else
                     {
                        playlist = null;
                     }
                  }
                  else
                  {
                     playlist = null;
                  }
               }
               else
               {
                  playlist = null;
               }

               // A cancelled expander takes precedence over any built result, so a cancelled
               // expansion never replaces currentPlaylist or saves.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, initialPlaylistId);
               }
               else if (playlist != null)
               {
                  // AudioService is told before the broadcast; a save afterwards moves the status
                  // on to SAVING and then SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);

                  if (playlist != null)
                  {
                     final Intent eventIntent = new Intent();
                     eventIntent.setAction(BROADCAST_EXPANDED);
                     eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     eventIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                     broadcastManager.sendBroadcast(eventIntent);
                  }

                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, initialPlaylistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds now; a null playlist or missing filename ends
            // as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            /* Cancelling is handled in onStartCommand. */
         }
      }
   }

   /**
    * Keeps the in-memory status and the persisted copy that readStatus sees in step.
    */
   private void setStatus(final PlaylistStatus newStatus) {
      status = newStatus;
      storeStatus(STATUS, newStatus);
   }

   /**
    * Lets other components install the shared playlist that expand and save work on.
    */
   static void setCurrentPlaylist(final Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Loader of the latest load or save, kept in a field so main-thread code in onStartCommand and
    * onDestroy can cancel it while the worker uses it.
    */
   private volatile Playlist.PlaylistLoader loader;

   /**
    * Expander of the latest expand request, held for the same cross-thread cancellation.
    */
   private volatile Playlist.PlaylistExpander expander;

   /**
    * Requires a non-null playlist and a non-empty filename; a failed check or an IOException falls
    * through to one ERROR_SAVING report naming the filename.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      boolean playlistSaved = false;
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces the shared loader field; because the status is SAVING here, onDestroy will not
         // cancel it.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try {
               loader.save(this, filename);
               // Set only after save returns normally, so the report below covers rejected
               // arguments and IOException.
               playlistSaved = true;
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(filename);
            } catch (final IOException ex) {
               ex.printStackTrace();
            }
         }
      }

      if (!playlistSaved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Returns the playlist, or null with the status at STALE, NOT_FOUND or ERROR_LOADING; a
    * cancelled loader also gives ERROR_LOADING, which onHandleIntent then turns into
    * CANCELLED_LOADING.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try {
            // The clock is read before open, so time spent opening does not count towards the
            // file's age.
            final long start = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed())
            {

               // Example: start 10,000 and lastModified 4,000 give age 6,000, stale with a maximum
               // of 5,000 and loaded with 0 or 7,000; a lastModified after start gives a negative
               // age, also stale.
               final long age = start - loader.lastModified;
               if (maxAgeMillisecs > 0

                  /* Check if the playlist file is up to date. In other words
                   * the current time minus the last modification time can
                   * be neither negative, nor greater than the specified
                   * maximum age: */
                  && (age < 0 || age > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.load(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist here, before onHandleIntent checks for
                  // cancellation.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (final FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (final IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static Intent createLoadIntent(final Context context, final String filename)
   {
      // An explicit intent addressed to this service class, so only PlaylistManager handles the
      // load.
      final Intent intent = new Intent(
         ACTION_LOAD, null, context, PlaylistManager.class);
      intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);

      /* Max age set to 0 means the playlist file must be loaded
       * regardless of the time of its modification: */

      intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Expands the current playlist from four string-array resources of the same length and saves
    * it under filename.
    */
   static Intent createExpandIntent(final Context context, final String filename, final int filesResId,
      final int titlesResId, final int descriptionsResId, final int trackTypesResId)
   {
      final Intent intent = new Intent(
         ACTION_EXPAND, null, context, PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
      intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
      intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
      intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
      // Always true here, but onHandleIntent reads it only when filename is not empty.
      intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
      return intent;
   }

   private void storeStatus(final String key, final PlaylistStatus status)
   {
      final SharedPreferences savedValues = getSharedPreferences(
         PREFS_NAME, Context.MODE_PRIVATE);

      if (savedValues != null)
      {
         final SharedPreferences.Editor editableValues = savedValues.edit();
         if (editableValues != null)
         {
            editableValues.putString(key, status.name());
            // commit writes synchronously on the calling thread, which for setStatus is the worker
            // thread.
            editableValues.commit();
         }
      }
   }

   private void broadcastSaved(final String filename)
   {
      final Intent eventIntent = new Intent();
      eventIntent.setAction(BROADCAST_SAVED);
      eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
      eventIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(eventIntent);
   }

   private void broadcastError(String filename, String playlistId)
   {
      final Intent eventIntent = new Intent();
      eventIntent.setAction(BROADCAST_ERROR);
      eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name lets receivers tell cancellation, missing files and save failures apart;
      // filename and id are added only when not null.
      eventIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         eventIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(eventIntent);
   }

   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      final SharedPreferences savedValues = context.getSharedPreferences(
         PREFS_NAME, Context.MODE_PRIVATE);
      if (savedValues != null)
      {
         // Without a stored value the result is UNKNOWN; stored values are enum names written by
         // storeStatus, which valueOf parses back.
         if (savedValues.contains(STATUS))
         {
            playlistStatus = PlaylistStatus
               .valueOf(savedValues.getString(
                  STATUS,
                  PlaylistStatus.UNKNOWN.name()));
         }
      }
      return playlistStatus;
   }

   /**
    * Reads the persisted status, so it reflects the last setStatus call even after the instance
    * that made it has been destroyed.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus playlistStatus = readStatus(context);
      return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus playlistStatus = readStatus(context);
      return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      final PlaylistStatus playlistStatus = readStatus(context);
      return playlistStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * Lets other code open the same preferences file that storeStatus writes.
    */
   public static String getPrefsName()
   {
      return PREFS_NAME;
   }
}
