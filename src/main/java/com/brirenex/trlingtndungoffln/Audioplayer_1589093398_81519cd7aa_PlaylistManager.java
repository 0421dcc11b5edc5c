/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves playlists back to files. Each
 * request arrives as an Intent and is handled in order on the worker thread by onHandleIntent,
 * while a cancel request is caught earlier in onStartCommand. Progress goes through setStatus,
 * which keeps the status in memory and also writes it to SharedPreferences, so that readStatus and
 * the is* checks can query it from other components. Results go out as local broadcasts, and the
 * playlist shared by all callers is held in the static currentPlaylist.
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

public class Audioplayer_1589093398_81519cd7aa_PlaylistManager
	extends
		IntentService {	
	//---------------------------------------
	// Constants
	//---------------------------------------
	private static final String PACKAGE_PREFIX = "com.example.trlingtndungoffln.Audioplayer_1589093398_81519cd7aa.PlaylistManager.";
	/**
	 * SharedPreferences file name; setStatus writes the status here under the key "STATUS", and
	 * readStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.example.trlingtndungoffln.Audioplayer_1589093398_81519cd7aa.PlaylistManager";
	
	/*
	 * Actions
	 */
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	
	/*
	 * Extra parameters
	 */
	private static final String EXTRA_PREFIX = "com.example.trlingtndungoffln.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/*
	 * Broadcasted notifications
	 */
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	//---------------------------------------
	// Members
	//---------------------------------------
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and writes these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last; savePlaylist reuses this field for its saving loader, which
	 * is why onDestroy leaves it alone while SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request it is never reset; it is only read before the work starts and
	 * after it ends.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	//---------------------------------------
	// Constructors
	//---------------------------------------
	public Audioplayer_1589093398_81519cd7aa_PlaylistManager() {
		super("Audioplayer_1589093398_81519cd7aa_PlaylistManager");
	}
	
	//---------------------------------------
	// Accessors
	//---------------------------------------
	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	//---------------------------------------
	// Static methods
	//---------------------------------------
	static Intent createLoadIntent(Context context, String filename) {
		// Explicitly targets this service, so startService runs the request through onHandleIntent
		// with ACTION_LOAD.
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1589093398_81519cd7aa_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Passing zero turns off the age check in loadPlaylist, because that check needs
		// maxAgeInMillisecs > 0. A file of any age is therefore loaded.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; otherwise it maps the stored enum
	 * name back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				currentStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return currentStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusToCheck = readStatus(context);
		boolean expanding = false;
		
		if (statusToCheck == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusToCheck = readStatus(context);
		boolean loadingOrExpanding = false;
		
		if (statusToCheck == PlaylistStatus.LOADING 
				|| statusToCheck == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusToCheck = readStatus(context);

		boolean savingOrExpanding = false;
		
		if (statusToCheck == PlaylistStatus.SAVING 
				|| statusToCheck == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader field holds the loader doing the save, so it is not marked
		// cancelled. Only a load that is pending or running is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending()
					|| loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending()
				|| expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The cases are checked in turn as LOAD, EXPAND, SAVE and CANCEL. Each case sets its
		// working status first, so that readers of readStatus see the status before any file or
		// resource work begins.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null
					&& !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					// Cancellation is checked before the result, so a cancel that arrives mid-load
					// is reported as CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(filename, loadedPlaylist);
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries
						// the status name so receivers can tell these apart.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					// Captured up front so the error broadcasts below still have an id.
					String loadedPlaylistId = loadedPlaylist.id;
					int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving after the expand even if the extra asks
					// for it.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander starts from the loaded playlist's id and title, and
							// the four lines after the arrays copy its annotation, creator,
							// description and image. The expanded playlist therefore keeps the
							// loaded playlist's metadata along with the added tracks.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(fileArrayResId);
								String[] titles = resources.getStringArray(titleArrayResId);
								String[] descs = resources.getStringArray(descriptionArrayResId);
								String[] types = resources.getStringArray(trackTypeArrayResId);
								// from the currently loaded playlist
								expander.annotation=loadedPlaylist.annotation;
								expander.creator=loadedPlaylist.creator;
								expander.description=loadedPlaylist.description;
								expander.image=loadedPlaylist.image;
								// add the tracks listed in the resource arrays
								expandedPlaylist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs, and that is reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					} else if (expandedPlaylist != null) { 
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast, and the broadcast
						// replaces currentPlaylist before the optional save runs.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(filename, expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING if
				// it is null or the filename is null or empty.
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread rather than in onHandleIntent, because queued
			// intents run only after the current one finishes, so a cancel sent through that queue
			// would come too late. The flags set here are volatile, so the worker sees them.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		// Passing the intent on to the superclass also queues ACTION_CANCEL for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	//---------------------------------------
	// Internal methods
	//---------------------------------------
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both copies are needed: the field feeds the status extra in broadcasts, and the stored
		// copy serves readStatus.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call that follows sees the new
				// status.
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null ) {
			try {
				// The time is taken before open, so the age is measured from when the load
				// started.
				long startTimeinMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open sets ERROR_LOADING here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with the default maximum of 86400000 ms and a file last
					// modified 172800000 ms ago, the age exceeds the maximum and the status
					// becomes STALE with a null result. A negative age, meaning the modification
					// time is later than the start time, is treated as stale as well.
					long ageInMillisecs = startTimeinMillisecs - loader.lastModified;
					if (maxAgeInMillisecs > 0
							&& (ageInMillisecs < 0
								|| ageInMillisecs > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it;
				// this lets a missing file be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave != null
			&& filename != null
			&& !"".equals(filename)) {
			// Sets SAVING again because this is also reached from the expand path, where the
			// status is EXPANDED at this point.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the shared failure tail below, which is reached on invalid
				// input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// the new playlist.
			currentPlaylist = loadedPlaylist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(String filename, Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String loadedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field at send time tells receivers which failure or cancellation occurred;
		// the filename and id are included only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (loadedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
