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
 * This service loads, expands and saves playlists in the background.
 */
public class Audioplayer_1589093657_d66cd91307_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.brirenex.trlingtndungoffln.Audioplayer_1589093657_d66cd91307.PlaylistManager.";
	}
	
	/**
	 * An action to load the playlist specified in the intent. This intent MUST have an
	 * extra with the filename of the playlist to load.
	 */
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	
	/**
	 * You MUST set this extra with the name of the file with the playlist.
	 */
	public final static String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";

	
	/**
	 * You may optionally set this extra with the number of millisecs this playlist is valid.
	 * The default is 24 hours; zero or less disables the age check.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	
	/**
	 * An action to expand the List that was loaded previously.
	 */
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	/**
	 * The resource id of the string array to get the track files from.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The resource id of the string array to get the track titles from.
	 */
	public final static String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";

	
	/**
	 * The resource id of the string array to get the track descriptions from.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	

	
	/**
	 * The resource id of the string array to get the track types from.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * If you set this extra to true, the list will be automatically
	 * saved after expanding. In that case you MUST set an
	 * EXTRA_FILENAME to put the file.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Saves the last loaded playlist into the file given in the extra
	 * {@link #EXTRA_FILENAME}.
	 */
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	

	/**
	 * The action for the broadcast to inform that the List was loaded.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";


	/**
	 * The action for the broadcast to inform that the List could not be load.
	 */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";	


	/**
	 * The action for the broadcast to inform that an error has occurred.
	 */
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";	
	
	
	/**
	 * The action for the broadcast to inform that the List was expanded.
	 */
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	
	/**
	 * The action for the broadcast to inform that the List was saved.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	
	/**
	 * Extra field for broadcasts.
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
	
	
	/**
	 * Extra field for broadcasts. This will not be always present
	 */
	public final static String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";


	/**
	 * This is an action to stop the currently loading thing.
	 */
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	
	/**
	 * Name of the shared prefs that store the status.
	 */
	private static String SHARED_PREFS_NAME = "com.brirenex.trlingtndungoffln.Audioplayer_1589093657_d66cd91307.PlaylistManager";
	
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Max age 0 turns off the age check in loadPlaylist, so a file loaded through this intent is
	 * never reported as STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589093657_d66cd91307_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
		


	/**
	 * Reads the status persisted by setStatus, so other components can query it without binding to
	 * the service. Stored values are always enum names written by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);

		if (prefs != null && prefs.contains("STATUS"))
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return retval;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1589093657_d66cd91307_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1589093657_d66cd91307_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1589093657_d66cd91307_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * The last loaded playlist, used to get it by request
	 */
	private static Playlist loadedPlaylist;
	
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1589093657_d66cd91307_PlaylistManager() {
		super("Audioplayer_1589093657_d66cd91307_PlaylistManager");
	}


	/**
	 * Runs on the IntentService worker thread, one intent at a time. A CANCEL intent only gets
	 * here after earlier queued work has finished, which is why cancelling happens in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String playListTableFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (playListTableFileName == null || "".equals(playListTableFileName) ) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError( playListTableFileName, null);
				} else {

					playlist = this.loadPlaylist(playListTableFileName, maxAgeMillisecs);


					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if it produced a playlist.
					if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError( playListTableFileName, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra(EXTRA_FILENAME, playListTableFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist
						// already see the new list.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playListTableFileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String id = null;
				// Taken into a local so a concurrent setLoadedPlaylist cannot swap the source
				// while it is being expanded.
				Playlist sourcePlaylist = loadedPlaylist;

				if (sourcePlaylist != null) {
					id = sourcePlaylist.id;						

					// All four resource ids must be supplied; the default 0 is not a valid
					// resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes here, but savePlaylist then reports
					// ERROR_SAVING.
					boolean save = ( !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );

					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist
									.id, sourcePlaylist.title);

							if (this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackType = resources.getStringArray(trackTypesResId);

								// Copies the source playlist's metadata so the expanded list keeps
								// the same description, annotation, creator and image.
								this.playlistExpander.description = sourcePlaylist.description;
								this.playlistExpander.annotation = sourcePlaylist.annotation;
								this.playlistExpander.creator = sourcePlaylist.creator;
								this.playlistExpander.image = sourcePlaylist.image;

								playlist = 	this.playlistExpander.expand(files, titles, descriptions, trackType).build();
							}
						}
					}

					// Checked after expand returns, so a cancel that arrives during expansion
					// discards the result.
					if ( this.playlistExpander != null && this.playlistExpander.isCancelled() ) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, id);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);


						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces the loaded one, so a later ACTION_SAVE
							// writes the expanded list.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
						// or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, fileName);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
				}

				return;
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever list is loaded at this moment. With no loaded list, the status
				// becomes ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	

	/**
	 * The loader is kept in playlistLoader so that onDestroy and onStartCommand can reach it.
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ( playlist == null || fileName == null || "".equals(fileName) ) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(fileName, null);
		} else {

			this.setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
				return;

			try {
				this.playlistLoader.save(this, fileName);

				this.setStatus(PlaylistStatus.SAVED);
				this.sendPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.sendError(fileName, null);
			}
		}
	}
	

	private void sendPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * EXTRA_STATUS carries the current status, so callers must call setStatus before sendError.
	 */
	private void sendError(String fileName, String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name() );
		if ( fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if ( playlistId != null )
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Volatile because these are written on the worker thread and read in onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	
	private LocalBroadcastManager broadcastManager;


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Stops a running load or expansion, but not a save in progress.
	 */
	@Override
	public void onDestroy() {
		if ( this.status != PlaylistStatus.SAVING && (this.playlistLoader != null && 
				(this.playlistLoader.isRunning() || this.playlistLoader.isPending()) ) )
		   this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ( this.playlistExpander != null && (this.playlistExpander.isRunning() || 
				this.playlistExpander.isPending() ) )
		   this.playlistExpander.cancel();
		
		super.onDestroy();
	}


	/**
	 * Returns null when the load is cancelled, broken, stale, missing or fails with an I/O error.
	 * On cancelled or broken, the status is set to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
		Playlist retval = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader == null)
			return retval;

		try {
			// Taken before loading, so the age is measured from when the load started.
			long now = System.currentTimeMillis();

			this.playlistLoader.open(this, fileName );

			if ( this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed() ) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return retval;
			}


			// Example: max age 86400000 (24 hours) and a file created 25 hours earlier gives diff
			// 90000000, which exceeds the limit, so the status is STALE.
			long diff = now - this.playlistLoader.lastModified;

			// A negative diff means a creation time in the future and also counts as stale. A max
			// age of 0 or less skips this check.
			if ( maxAgeInMilliSecs > 0 && ( diff < 0 || diff > maxAgeInMilliSecs) ) {
				// The saved playlist is out of date, report it
				this.setStatus(PlaylistStatus.STALE);
				return retval;
			}

			// AudioService is told only about playlists that passed every check.
			retval = this.playlistLoader.load(this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(retval);
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return retval;
	}


	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL reaches a load or expansion
	 * that is already running. The CANCEL intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ( Audioplayer_1589093657_d66cd91307_PlaylistManager.ACTION_CANCEL.equals(action) ) {
				this.cancelled = true;								
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();

				this.stopSelf();

			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	private volatile boolean cancelled;
	
	
	/**
	 * The field feeds this instance's broadcasts. The persisted copy serves readStatus, and commit
	 * writes it before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		this.putStatus("STATUS", status);
	}
	

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, 0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	
}
