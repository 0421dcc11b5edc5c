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
 * Handles loading, expanding and saving playlists as a background task.
 *
 * @see IntentService
 */
public class Audioplayer_1589089001_8719778188_PlaylistManager extends IntentService  {
	/** Action that tells the service to load a playlist file. */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";  

	/** Broadcast when the Playlist is LOADED. */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";  

	/** Broadcast if, for any reason, the playlist was NOT loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; 

	/** The playlist file to read or write. */
	private static final String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";

	/** Maximum age of the playlist file in milliseconds; older files are treated as stale. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Name of the current status, sent with error and not-loaded broadcasts. */
	private static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
	/**
	 * Carries only the playlist ID; receivers fetch the playlist itself from getSharedPlaylist().
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** ID of an array resource that contains file names of raw resource items to associate with tracks */
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** ID of an array resource that contains track types to associate with tracks */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** Tells the service to save the expanded playlist to the given file. */  
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** ID of the playlist concerned. */
	public static final String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the preference file holding the status; getStatus and putStatus must use the same
	 * name so readers see what the worker wrote.
	 */
	private static final String PREF_ID = "com.brirenex.trlingtndungoffln.Audioplayer_1589089001_8719778188.PlaylistManager";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; 

	/** App-shared Playlist that represents the most recently loaded or expanded playlist. */
	private static Playlist sharedPlaylist = null;

	private static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them in onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true here, so every later intent this instance handles reports a
	 * cancellation.
	 */
	private volatile boolean cancelled; 

	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1589089001_8719778188_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1589089001_8719778188_PlaylistManager");
	}

	/**
	 * Creates and returns an Intent that will load the given filename.
	 * @param context context in which to create the intent
	 * @param filename name of the file to be loaded
	 * @return an Intent that will load the given filename
	 */
	static Intent createLoadIntent(
			Context context, 
			String filename) {
		final Intent loadIntent 
		= new Intent(ACTION_LOAD, 
				null, 
				context,
				Audioplayer_1589089001_8719778188_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);    
		// A max age of 0 turns the staleness check off; without this extra, onHandleIntent would
		// default to 24 * 60 * 60 * 1000 = 86,400,000 ms.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Create a loader for the playlist file.
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				final long now = System.currentTimeMillis();

				loader.open(this, filename);

				// Only continue if loading was neither cancelled nor failed.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A negative age means the file's timestamp is in the future; with a positive
					// max age that also counts as stale.
					final long fileAgeMillisecs = now - loader.lastModified;

					/*
					 * A positive maximum age marks older files as stale
					 */
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						// A stale file leaves playlist null, so the caller broadcasts NOT_LOADED
						// with status STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Now ready to instantiate a Playlist object.
						playlist = loader.load(this);

						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on stale, cancelled, failed or thrown loads; a cancel or failure without an
		// exception sets ERROR_LOADING.
		return playlist;
	}

	/**
	 * Returns the status of this PlaylistManager as last stored in 
	 * SharedPreferences.
	 * @param contextWrapper context whose preferences are read
	 * @return the status of this PlaylistManager
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_KEY_STATUS)) {
				// The stored string must be a PlaylistStatus name, or valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			} 
		}

		return status;            
	}

	public static String getActionPrefix() {
		return "com.brirenex.trlingtndungoffln.Audioplayer_1589089001_8719778188.PlaylistManager.";
	}

	/**
	 * Static, so it is shared across the process; ACTION_EXPAND and ACTION_SAVE both work on this
	 * playlist.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			// SAVING stops onDestroy from cancelling the loader while the file is written.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Save playlist and broadcast
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 

		// Reached on bad input or on an IOException; the error broadcast may carry a null
		// filename.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus on any thread sees the new status as soon as
		// this returns.
		putStatus(PREF_KEY_STATUS, status);        
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);        
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so call setStatus first.
	 */
	private void broadcastError(String toFilename, String forPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (toFilename != null) {
			intent.putExtra(EXTRA_FILENAME, toFilename);
		}
		if (forPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, forPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);        
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1589089001_8719778188_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1589089001_8719778188_PlaylistManager.getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);        
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only loads are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Intents arrive one at a time on the worker thread; an unknown action, including
			// CANCEL, is ignored.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxFileAgeMillisecs 
				= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename is an ERROR_LOADING, not a NOT_LOADED.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist 
					= loadPlaylist(filename, maxFileAgeMillisecs);

					/* Report a cancellation if the service, the loader or the expander was cancelled. */
					if (cancelled
							|| (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can read it from
							// getSharedPlaylist().
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}                        
					} else {
						/* Broadcast that playlist is either stale or unable to be loaded */
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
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
				// Expanding needs an earlier successful load; with no shared playlist it ends in
				// ERROR_EXPANDING with a null ID.
				final Playlist collapsedPlaylist = Audioplayer_1589089001_8719778188_PlaylistManager.sharedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;

				if (collapsedPlaylist != null) {
					playlistId = collapsedPlaylist.id;
					// Each ID defaults to 0, which is not a valid resource, so getStringArray
					// would throw Resources.NotFoundException; all four extras must name array
					// resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					} else if (collapsedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new 
									Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
							if (expander != null) {
								final String[] fileNames = 
										resources.getStringArray(filesResId);
								final String[] titles = 
										resources.getStringArray(titlesResId);
								final String[] descriptions = 
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										resources.getStringArray(typesResId);

								/* Copy the playlist settings to the expander and build the expanded playlist. */
								expander.description
								= collapsedPlaylist.description;
								expander.annotation
								= collapsedPlaylist.annotation;
								expander.creator 
								= collapsedPlaylist.creator;
								expander.image
								= collapsedPlaylist.image;

								// The four arrays are passed in matching order: files, titles,
								// descriptions, types.
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes) 
										.build();

							} 
						}
					} 

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service gets the expanded playlist; sharedPlaylist
							// switches to the expanded one only below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							/* Broadcast that the playlist was expanded. */
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id); 
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// Saving runs after the EXPANDED broadcast, so receivers see
								// EXPANDED before SAVED.
								savePlaylist(expandedPlaylist, saveFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; this only marks the state before the
				// checks.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent would only see it after
		// the running job ends.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 

			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service runs onDestroy, which cancels any loader or expander still
			// pending.
			this.stopSelf();
		}
		// The cancel intent is still queued for the worker, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
