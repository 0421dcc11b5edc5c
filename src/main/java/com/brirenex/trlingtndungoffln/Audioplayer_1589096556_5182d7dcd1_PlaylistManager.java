/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step's PlaylistStatus is kept both in a field
 * and in private SharedPreferences, so static helpers such as isExpanding can poll it from any
 * component. A loaded or expanded playlist is cached in the static loadedPlaylist, which the
 * expand and save actions read, so a load or setLoadedPlaylist must come first. Cancellation
 * arrives through onStartCommand on the main thread, which flags the service and cancels the
 * current loader or expander while the worker is busy; the volatile fields carry that state
 * between threads.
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

public class Audioplayer_1589096556_5182d7dcd1_PlaylistManager extends IntentService {

 /**
  * Prefixes the preference file name, the actions and the broadcast actions; the EXTRA_* keys
  * below are not built from it, so getActionPrefix does not cover them.
  */
 private static final String PACKAGE_ROOT = 
  "com.brirenex.trlingtndungoffln.Audioplayer_1589096556_5182d7dcd1";

 private static final String PLAYLIST_MANAGER_FILENAME = PACKAGE_ROOT + ".PlaylistManager";

 /**
  * readStatus reads the literal "STATUS", which equals this value, so the two must change
  * together.
  */
 private static final String STATUS_KEY = "STATUS";

 private static final String ACTION_LOAD = PACKAGE_ROOT + ".PlaylistManager.action.LOAD";
 private static final String ACTION_EXPAND = PACKAGE_ROOT + ".PlaylistManager.action.EXPAND";
 private static final String ACTION_SAVE = PACKAGE_ROOT + ".PlaylistManager.action.SAVE";
 private static final String ACTION_CANCEL = PACKAGE_ROOT + ".PlaylistManager.action.CANCEL";

 /**
  * Sent through LocalBroadcastManager, so only receivers in this process see them; every broadcast
  * also carries CATEGORY_DEFAULT.
  */
 private static final String PLAYLIST_SAVED_ACTION = 
  PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String ERROR_ACTION = 
  PACKAGE_ROOT + ".PlaylistManager.broadcast.ERROR";
 private static final String PLAYLIST_LOADED_ACTION = 
  PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String PLAYLIST_NOT_LOADED_ACTION = 
  PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String PLAYLIST_EXPANDED_ACTION = 
  PACKAGE_ROOT + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

 private static final String EXTRA_FILENAME = 
  "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_MAX_AGE_MILLISECS = 
  "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_STATUS = 
  "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
 private static final String EXTRA_PLAYLIST_ID = 
  "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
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
   
 /**
  * Status of this service's operation.
  */
 private volatile PlaylistStatus status;

 /**
  * Flag indicating the task has been cancelled.
  */
 private volatile boolean cancelled;

 /**
  * Currently loaded Playlist.
  */
 private static Playlist loadedPlaylist;

 /**
  * The object that loads Playlists from and saves them to file storage.
  */
 private volatile Playlist.PlaylistLoader loader;

 /**
  * The object that expands Playlists given their titles, descriptions, etc.
  */
 private volatile Playlist.PlaylistExpander expander;

 /**
  * Broadcast manager used for sending broadcast messages.
  */
 private LocalBroadcastManager broadcastManager;

 /**
  * The string passed to super names the worker thread. The status starts as UNKNOWN in memory
  * only; the preferences keep whatever an earlier instance wrote until setStatus runs.
  */
 public Audioplayer_1589096556_5182d7dcd1_PlaylistManager() {
  super("Audioplayer_1589096556_5182d7dcd1_PlaylistManager");
  status = PlaylistStatus.UNKNOWN;
 }

 /**
  * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age loads; an
  * intent without this extra gets the one-day default in onHandleIntent instead.
  */
 static Intent createLoadIntent(Context context, String filename) {
  Intent intent = new Intent(ACTION_LOAD, null, context, 
    Audioplayer_1589096556_5182d7dcd1_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
  return intent;
 }

 /**
  * The new loader is stored in the field so onStartCommand and onDestroy can cancel it. Null comes
  * back for stale, missing, failed or cancelled loads, and the status set here is what
  * onHandleIntent later reports.
  */
 private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  Playlist result = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null) {
   PlaylistStatus newStatus;
   try {
    long now = System.currentTimeMillis();
    loader.open(this, filename);
    // The playlist is read only when the loader is neither cancelled nor failed. Otherwise null
    // is returned and the status is set to ERROR_LOADING.
    if (!loader.isCancelled() && !loader.hasFailed()) {
     // Example: with maxAge 86400000 and a file modified 90000000 ms ago, age exceeds the limit,
     // status becomes STALE and null is returned; a lastModified later than now gives a negative
     // age and is also STALE.
     long age = now - loader.lastModified;
     if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
      setStatus(PlaylistStatus.STALE);
     }
     else {
      result = loader.load(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService gets the playlist here, before onHandleIntent puts it into loadedPlaylist.
      AudioService.onPlaylistLoaded(result);
     }
    }
    else {
     setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Returning inside the try means the setStatus after the catch blocks runs only when an
    // exception was caught.
    return result;
   }
   catch (FileNotFoundException e) {
    // A missing file is kept apart from other I/O errors, so receivers can tell them apart through
    // EXTRA_STATUS.
    newStatus = PlaylistStatus.NOT_FOUND;
   }
   catch (IOException e) {
    e.printStackTrace();
    newStatus = PlaylistStatus.ERROR_LOADING;
   }
   setStatus(newStatus);
  }
  return result;
 }

 /**
  * Returns UNKNOWN when nothing is stored; PlaylistStatus.valueOf throws IllegalArgumentException
  * if the stored string is not a constant name.
  */
 static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
  PlaylistStatus result = PlaylistStatus.UNKNOWN;
  SharedPreferences sharedPreferences = 
   contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_FILENAME, Context.MODE_PRIVATE);
  if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
   String s = sharedPreferences.getString("STATUS", 
    PlaylistStatus.UNKNOWN.name());
   result = (PlaylistStatus.valueOf(s));
  }
  return result;
 }

 /**
  * Gets name prefix for all actions supported by the Audioplayer_1589096556_5182d7dcd1_PlaylistManager,
  * suitable for appending each action name, to form fully-qualified name.
  * @return Action prefix string.
  */
 public static String getActionPrefix() {
  // Example: this prefix plus "action.LOAD" equals ACTION_LOAD.
  return PACKAGE_ROOT + ".PlaylistManager.";
 }

 /**
  * Sets the currently loaded Playlist.
  * @param playlist The playlist.
  */
 static void setLoadedPlaylist(Playlist playlist) {
  // Seeds the cache that ACTION_EXPAND and ACTION_SAVE read, without running a load.
  loadedPlaylist = playlist;
 }

 /**
  * The new loader wraps the playlist and replaces the loader field; the SAVING status during the
  * write is what onDestroy checks so that it does not mark this loader cancelled.
  */
 private void savePlaylist(Playlist playlist, String filename) {
  if (playlist == null || filename == null || "".equals(filename)) {
   // Status is set before broadcastError because that method copies the current status into
   // EXTRA_STATUS.
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
  }
  else {
   setStatus(PlaylistStatus.SAVING);
   loader = new Playlist.PlaylistLoader(playlist);
   if (loader != null) {
    try {
     loader.save(this, filename);
     setStatus(PlaylistStatus.SAVED);
     broadcastPlaylistSaved(filename);
    }
    catch (IOException e) {
     e.printStackTrace();
     setStatus(PlaylistStatus.ERROR_SAVING);
     broadcastError(filename, null);
    }
   }
  }
 }

 /**
  * Sets current status of the PlaylistManager service.
  * @param status Status to set.
  */
 private void setStatus(PlaylistStatus status) {
  // The field serves onDestroy and the broadcasts of this instance; the preferences serve the
  // static pollers.
  this.status = status;
  putStatus(STATUS_KEY, status);
 }

 private void broadcastPlaylistSaved(String filename) {
  Intent intent = new Intent();
  intent.setAction(PLAYLIST_SAVED_ACTION);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(EXTRA_FILENAME, filename);
  broadcastManager.sendBroadcast(intent);
 }

 private void putStatus(String key, PlaylistStatus status) {
  SharedPreferences sharedPreferences = 
   getSharedPreferences(PLAYLIST_MANAGER_FILENAME, Context.MODE_PRIVATE);
  if (sharedPreferences != null) {
   SharedPreferences.Editor editor = sharedPreferences.edit();
   if (editor != null) {
    editor.putString(key, status.name());
    // commit writes synchronously, so readStatus sees the new status as soon as setStatus returns.
    editor.commit();
   }
  }
 }

 private void broadcastError(String filename, String playlistId) {
  Intent intent = new Intent();
  intent.setAction(ERROR_ACTION);
  intent.addCategory(Intent.CATEGORY_DEFAULT);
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
  * Gets currently-loaded Playlist.
  * @return Playlist object that was loaded most recently, 
  * or null if there isn't one.
  */
 static Playlist getLoadedPlaylist() {
  return loadedPlaylist;
 }

 /**
  * Checks whether expansion task is currently running.
  * @param contextWrapper For reading status from preferences.
  * @return True if currently running, false otherwise.
  */
 static boolean isExpanding(ContextWrapper contextWrapper) {
  return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
 }

 /**
  * Checks whether Playlist loading or expansion task is currently running.
  * @param contextWrapper For reading status from preferences.
  * @return True if currently running, false otherwise.
  */
 static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
  PlaylistStatus status = readStatus(contextWrapper);
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }

 /**
  * Checks whether Playlist saving or expansion task is currently running.
  * @param contextWrapper For reading status from preferences.
  * @return True if currently running, false otherwise.
  */
 static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
  PlaylistStatus status = readStatus(contextWrapper);
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }

 @Override
 public void onCreate() {
  super.onCreate();
  // onCreate runs before any intent is handled, so the broadcast helpers always find this set.
  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy() {
  // A save in progress is not interrupted by marking its loader cancelled, while a load is; a
  // running or pending expander is cancelled either way.
  if (status != PlaylistStatus.SAVING) {
   if (loader != null && (loader.isPending() || loader.isRunning())) {
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
  }
  if (expander != null && (expander.isRunning() || expander.isPending())) {
   expander.cancel();
  }
  super.onDestroy();
 }

 @Override
 protected void onHandleIntent(Intent intent) {
  // Each action sets its status first so pollers see LOADING, EXPANDING or SAVING while the work
  // runs; a null intent does nothing.
  if (intent != null) {
   final String action = intent.getAction();
   if (ACTION_LOAD.equals(action)) {
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // 86400000 ms is 24 × 60 × 60 × 1000, one day, used only when the extra is absent.
    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
      86400000L);
    if (filename == null || "".equals(filename)) {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    }
    else {
     Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
     // Because && binds tighter than ||, each null test guards only its own isCancelled call.
     // Cancellation is checked before the null result, so a cancelled load is reported as
     // CANCELLED_LOADING, overriding the status loadPlaylist set.
     if (cancelled || loader != null && loader.isCancelled() || 
       expander != null && expander.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     }
     else if (playlist == null) {
      // A null result without cancellation is a stale, missing or failed load; EXTRA_STATUS
      // carries STALE, NOT_FOUND or ERROR_LOADING accordingly.
      Intent bcastIntent = new Intent();
      bcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bcastIntent.putExtra(EXTRA_STATUS, status.name());
      bcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(bcastIntent);
     }
     else {
      if (playlist != null) {
       Intent bcastIntent = new Intent();
       bcastIntent.setAction(PLAYLIST_LOADED_ACTION);
       bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // The cache is updated before the broadcast, so receivers calling getLoadedPlaylist get
       // this playlist.
       loadedPlaylist = playlist;//キャッシュ提供
       bcastIntent.putExtra(EXTRA_FILENAME, filename);
       bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       broadcastManager.sendBroadcast(bcastIntent);
      }
     }
    }
   }
   else if (ACTION_EXPAND.equals(action)) {
    // Builds a new playlist from four string-array resources named by the extras, keeping the
    // cached playlist's id, title, creator, annotation, description and image.
    setStatus(PlaylistStatus.EXPANDING);
    Playlist original = loadedPlaylist;
    Playlist playlist = original;
    String playlistId = null;
    int filesResId = 0;
    int titlesResId = 0;
    int descriptionsResId = 0;
    int trackTypesResId = 0;
    String filename = null;
    boolean saveAfterExpanding = false;
    if (playlist != null) {
     playlistId = playlist.id;
     // The IDs default to 0; the caller must supply all four, since getStringArray throws
     // Resources.NotFoundException for an ID that does not exist.
     filesResId = 
      intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
     titlesResId = 
      intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     descriptionsResId = 
      intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     trackTypesResId = 
      intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     filename = intent.getStringExtra(EXTRA_FILENAME);
     // Example: with no filename extra (null) and the flag true this is true, and savePlaylist
     // then reports ERROR_SAVING; an empty filename makes it false and no save is tried.
     saveAfterExpanding = !"".equals(filename) && 
      intent.getBooleanExtra(
        EXTRA_SAVE_AFTER_EXPANDING, 
        false);
    }
    else {
     // With no cached playlist, expansion fails at once and the error broadcast names neither file
     // nor playlist.
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
     return;
    }
    // The flag is checked only before expansion starts; a cancel during expansion is caught
    // through expander.isCancelled below.
    if (cancelled) {//中止処理がかかった
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, playlistId);
     playlist = null;
     return;
    }
    else {
     Resources resources = getResources();
     if (resources != null) {
      expander = 
       new Playlist.PlaylistExpander(playlistId, 
         playlist.title);
      if (expander != null) {
       String[] files = 
        resources.getStringArray(filesResId);
       String[] titles = 
        resources.getStringArray(titlesResId);
       String[] descriptions = 
        resources.getStringArray(descriptionsResId);
       String[] trackTypes = 
        resources.getStringArray(trackTypesResId);
       expander.creator = playlist.creator;
       expander.annotation = playlist.annotation;
       expander.description = playlist.description;
       expander.image = playlist.image;
       playlist =
        expander.expand(files, titles, 
          descriptions, trackTypes).build();
      }
      else playlist = null;
     }
     else playlist = null;
    }
    // Cancellation wins over the result, so a playlist built after a cancel is neither cached nor
    // broadcast.
    if (expander != null && expander.isCancelled()) {
     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
     broadcastError(null, playlistId);
    }
    else if (playlist != null) {
     setStatus(PlaylistStatus.EXPANDED);
     // AudioService receives the expanded playlist. The cache is replaced only below.
     AudioService.onPlaylistExpanded(playlist);
     if (playlist != null) {
      Intent bcastIntent = new Intent();
      bcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The cache is replaced before the broadcast and before the optional save, which writes this
      // expanded playlist.
      loadedPlaylist = playlist;
      bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(bcastIntent);
     }
     if (saveAfterExpanding) {//保存フラグがかかっていれば
      // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
      // and sends its own broadcast.
      savePlaylist(playlist, filename);
     }
    }
    else {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, playlistId);
    }
   }
   else if (ACTION_SAVE.equals(action)) {
    // With nothing loaded, pl is null and savePlaylist turns this into ERROR_SAVING.
    setStatus(PlaylistStatus.SAVING);
    Playlist pl = loadedPlaylist;
    String fn = intent.getStringExtra(EXTRA_FILENAME);
    savePlaylist(pl, fn);
   }
   else if (ACTION_CANCEL.equals(action)) {
    // Cancellation is handled in onStartCommand.
   }
  }
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  // onStartCommand runs on the main thread before the intent is queued, so the cancel reaches a
  // busy worker; the CANCEL intent itself later reaches onHandleIntent and does nothing there.
  if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
}
