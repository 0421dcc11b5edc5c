/*
 * Runs playlist work on one background worker thread: it loads a cached playlist file, expands the
 * current playlist with tracks from string-array resources, and saves a playlist to a file,
 * reporting each outcome as a local broadcast. Load and expand publish their result into the
 * static currentPlaylist, which expand and save then read, so a load (or setCurrentPlaylist) has
 * to come before either of them. Every status change goes through setStatus, which also commits it
 * to shared preferences, so the static is* queries can see the state from outside the service.
 * CANCEL is handled on the main thread in onStartCommand, so it reaches the work already running
 * on the worker thread.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589098313_c5755446a9_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy. Its
	 * value matches the one committed to the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both are replaced on the worker thread and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a CANCEL arrives, every later load and expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_LOAD = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";

	// STATUS should be updated frequently. Whenever the service status is
	// changed, this value must be updated (saved)
	private static final String PREFS = "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager";
	private static final String STATUS = "STATUS";

	// default (relative) time to live for a cached playlist on disk
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day


	/**
	 * The name is given to the worker thread that runs onHandleIntent.
	 */
	public Audioplayer_1589098313_c5755446a9_PlaylistManager() {
		super(Audioplayer_1589098313_c5755446a9_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app process; receivers must register with this same
		// LocalBroadcastManager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if we are saving, we won't cancel the loader.
		if (status != PlaylistStatus.SAVING) {

			if (loader != null &&
					(loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it waits in the worker queue.
	 * This lets a CANCEL stop an operation that onHandleIntent is running right now.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// the service should stop automatically after cancelling the operation
				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and when the worker reaches it, onHandleIntent's
		// empty CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, a one-day limit applies; createLoadIntent passes 0, which
				// disables the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns, so a cancel that arrived during the load
				// wins over a playlist that was loaded anyway.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist has already set the status (STALE, NOT_FOUND or ERROR_LOADING, the
				// latter also if the loader was cancelled or failed to open). That status
				// travels in EXTRA_STATUS.
				if (playlist == null) {
					Intent notLoaded = new Intent();
					notLoaded.setAction(PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The receiver gets the enum name, for example "STALE" or "NOT_FOUND".
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
					return;
				}

				if (playlist != null) {
					Intent aLoadedBroadcast = new Intent();
					aLoadedBroadcast.setAction(PLAYLIST_LOADED);
					aLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// save a reference to the current playlist
					Audioplayer_1589098313_c5755446a9_PlaylistManager.currentPlaylist = playlist;
					aLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
					// Only the id is broadcast; receivers get the playlist object itself through
					// getCurrentPlaylist.
					aLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(aLoadedBroadcast);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = Audioplayer_1589098313_c5755446a9_PlaylistManager.currentPlaylist;

				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = p.id;

				Playlist expanded = null;

				// A missing extra gives resource id 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than the empty string.
				boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					expanded = null;
					return;
				}
				else if (p!= null){
					Resources r = getResources();
					if (r != null) {

						// The new playlist keeps the id and title of the current one.
						expander = new Playlist.PlaylistExpander(p.id, p.title);

						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							// Copied so the expanded playlist keeps the description, annotation,
							// creator and image of the loaded one.
							expander.description = p.description;
							expander.annotation = p.annotation;
							expander.creator = p.creator;
							expander.image = p.image;

							// The four arrays go to expand in files, titles, descriptions, track
							// types order, and build returns a new Playlist object.
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {
							expanded = null;
						}
					}
				}

				// A cancel from onStartCommand or onDestroy can land during expand or build. It
				// is checked before publishing, so a cancelled expansion never replaces
				// currentPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist is replaced
					// and PLAYLIST_EXPANDED is sent.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1589098313_c5755446a9_PlaylistManager.currentPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					if (savePlaylistAfterExpanding) {
						// Runs in the same worker call, so PLAYLIST_EXPANDED goes out first and
						// the status then moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; a null playlist or missing filename
				// ends in ERROR_SAVING.
				savePlaylist(Audioplayer_1589098313_c5755446a9_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Loads the cached playlist from disk.
	 * @param filename					the cached playlist file name
	 * @param maxAge					max age on disk (milliseconds), 0 or less for no limit
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Every exit path first sets a status: FRESH on success, STALE when too old, NOT_FOUND for
		// a missing file, ERROR_LOADING otherwise.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The time is taken before open, so time spent opening does not add to the file's age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// Returns with the status ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// Example: maxAge 86,400,000 and a file modified 90,000,000 ms ago gives age above
			// maxAge, so the result is STALE. A lastModified in the future makes age negative,
			// which also counts as STALE.
			long age = now - loader.lastModified;

			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			else {
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}

		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch, because FileNotFoundException is
			// a subclass of IOException.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String value = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				r = PlaylistStatus.valueOf(value);
			}
		}
		return r;
	}

	/**
	 * Returns true if the stored service status is expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the service is in the process of either loading or expanding the playlist,
	 * false otherwise. The status is read from the service's shared preferences.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the service is in the process of either saving or expanding the playlist,
	 * false otherwise. The status is read from the service's shared preferences.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent aSavedBroadcast = new Intent();
		aSavedBroadcast.setAction(PLAYLIST_SAVED);
		aSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		aSavedBroadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(aSavedBroadcast);
	}

	/**
	 * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING before it
	 * touches the loader field.
	 */
	private void savePlaylist(Playlist aPlaylist, String filename) {

		if (aPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader left by a load. Because the status is SAVING, onDestroy will
		// not cancel this loader.
		loader = new Playlist.PlaylistLoader(aPlaylist);

		if (loader == null) {
			return;
		}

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

	/**
	 * EXTRA_STATUS comes from the status field at send time, so callers set the status first, as
	 * every call here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Keeps the in-memory field and the stored preference in step; use this instead of assigning
	 * status directly.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		if (prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null)
			return;

		editor.putString(key, value.name());

		// commit writes synchronously, so a readStatus from another component sees the new status
		// as soon as this returns.
		editor.commit();
	}

	/**
	 * Matches the start of every action and broadcast string in this class, but not the extra
	 * keys.
	 */
	public static String getActionPrefix() {
		return "com.brirenex.trlingtndungoffln.Audioplayer_1589098313_c5755446a9.PlaylistManager.";
	}

	/**
	 * maxAge 0 means the cached file is used no matter how old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589098313_c5755446a9_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
}
