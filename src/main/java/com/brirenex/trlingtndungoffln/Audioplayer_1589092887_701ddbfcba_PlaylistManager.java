/*
 * Loads a playlist file through PlaylistLoader, expands the loaded playlist from four string-array
 * resources through PlaylistExpander, and saves a playlist back to a file, handling one request
 * intent at a time on the IntentService worker thread. Each outcome goes out as a local broadcast:
 * loaded, not loaded, expanded, saved or error, carrying the filename, the playlist id or the
 * status name. The current PlaylistStatus is kept in a field and also written to private
 * SharedPreferences, so the static helpers can read it from any context. The last loaded or
 * expanded playlist sits in a static field; expanding and saving read it, so a load or
 * setLoadedPlaylist must come first.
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

import com.brirenex.trlingtndungoffln.Playlist.PlaylistExpander;
import com.brirenex.trlingtndungoffln.Playlist.PlaylistLoader;
import com.brirenex.trlingtndungoffln.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589092887_701ddbfcba_PlaylistManager extends IntentService {

	private static final String EXTRA_PREFIX = "com.exampledev.audioplayer.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.exampledev.audioplayer.Audioplayer_1589092887_701ddbfcba.PlaylistManager.broadcast.";
	private static final String NAME = "com.exampledev.audioplayer.Audioplayer_1589092887_701ddbfcba.PlaylistManager";
	private static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Key of the status entry in the SharedPreferences file named NAME.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String LOAD_FROM_URL_ACTION = NAME + ".action.LOAD";	
	private static final String EXPAND_LOADED_PLAYLIST_ACTION = NAME + ".action.EXPAND";
	private static final String SAVE_LOADED_PLAYLIST_ACTION = NAME + ".action.SAVE";
	private static final String CANCEL_ACTION = NAME + ".action.CANCEL";
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the static getter
	 * and setter.
	 */
	private static Playlist loadedPlaylist;

	public Audioplayer_1589092887_701ddbfcba_PlaylistManager() {
		super("Audioplayer_1589092887_701ddbfcba_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A cancel is acted on here, on the main thread, so it can reach a load or expansion
		// already running on the worker thread.
		if(intent != null) {
			String action = intent.getAction();
			if(CANCEL_ACTION.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is saving is not marked cancelled, so a save in progress runs on; any
		// other pending or running load and any expansion are cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if(LOAD_FROM_URL_ACTION.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// When the extra is absent the file may be at most one day old; buildLoadIntent
				// always passes 0, which accepts any age.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename fails with ERROR_LOADING; broadcastError adds the
				// filename extra only when it is non-null.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load returns, so a cancel during the load wins over a loaded
				// result: the playlist is dropped and loadedPlaylist keeps its old value.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				if(playlist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_LOADED_ACTION);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so a receiver calling getLoadedPlaylist sees the
					// new playlist.
					loadedPlaylist = playlist;
					newIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					newIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(newIntent);
				} else {
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also
					// when the loader failed without throwing.
					newIntent.putExtra(STATUS_EXTRA, status.name());
					newIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(newIntent);
				}
				
				return;
			}
			
			if(EXPAND_LOADED_PLAYLIST_ACTION.equals(action)) {
	    		
				setStatus(PlaylistStatus.EXPANDING);
				
	    		Playlist savedPlaylist = loadedPlaylist;
	    		if(savedPlaylist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		
	    		String playlistId = savedPlaylist.id;

	    		// Each of the four ids must name a string-array resource; getStringArray throws
	    		// for an id that does not exist, such as the default 0.
	    		int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	    		int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	    		int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	    		int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	    		String saveFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
	    		// A null filename passes this test because "".equals(null) is false, and
	    		// savePlaylist then reports ERROR_SAVING.
	    		boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

	        	Playlist expandedPlaylist = null;
	        	
		    	if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylist.id);
					return;
	        	}
	    		else if(savedPlaylist != null) {
	    			
	    			Resources resources = getResources();        		
	        		if(resources != null) {
	        			// Kept in the field so onStartCommand and onDestroy can cancel the
	        			// expansion while it runs.
	        			expander = new PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
	        			if(expander != null) {
	        				String[] files = resources.getStringArray(filesResId);
		            		String[] titles = resources.getStringArray(titlesResId);
		            		String[] descriptions = resources.getStringArray(descriptionsResId);
		            		String[] trackTypes = resources.getStringArray(trackTypesResId);
		            		// The header fields come from the loaded playlist; only the track data
		            		// comes from the resource arrays.
		            		expander.creator = savedPlaylist.creator;
		            		expander.image = savedPlaylist.image;
		            		expander.description = savedPlaylist.description;
		            		expander.annotation = savedPlaylist.annotation;
		            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        			}
	        		}
	        	}

		    	// A cancel during expansion takes precedence over any playlist the expander built.
		    	if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
		    	} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					newIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
					broadcastManager.sendBroadcast(newIntent);
		    		// Saving starts only after the expanded broadcast, so receivers get
		    		// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error, and the status moves
		    		// from EXPANDED to SAVING.
		    		if(saveAfter) {
		    			savePlaylist(expandedPlaylist, saveFilename);
		    		}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
		    	}
		    	
				return;
			}

			if(SAVE_LOADED_PLAYLIST_ACTION.equals(action)) {
				
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		// The local variable shadows the static field; when no playlist is loaded,
	    		// savePlaylist reports ERROR_SAVING.
	    		Playlist loadedPlaylist = Audioplayer_1589092887_701ddbfcba_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				savePlaylist(loadedPlaylist, filename);

				return;
			}
			
			// Already handled in onStartCommand, so there is nothing left to do here.
			if(CANCEL_ACTION.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough; it returns null for
	 * stale, missing, failed or cancelled files, and the status set here tells which. Example:
	 * with a max age of 86400000 and a file modified two days earlier, fileAge is 172800000, which
	 * exceeds the limit, giving STALE and null. A file dated in the future has a negative age and
	 * is also STALE unless the max age is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		loader = new PlaylistLoader();
		if(loader == null) return result;
		
		try {
			// Taken before open, so the time spent opening is not counted in the file's age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			if(!loader.isCancelled() && !loader.hasFailed()) {
				long fileAge = now - loader.lastModified;
				// A max age of zero or less accepts a file of any age
				if(maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
					result = loader.load(this);
	    			setStatus(PlaylistStatus.FRESH);
	        		// AudioService receives the playlist before the static field is set and before
	        		// the loaded broadcast goes out.
	        		AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch(FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	/**
	 * On a null playlist, a null or empty filename, or an IOException, the status becomes
	 * ERROR_SAVING and an error broadcast goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
    	if(playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Stored in the loader field, so onDestroy sees a saving loader while the status is
    		// SAVING and does not cancel it.
    		loader = new PlaylistLoader(playlist);
    		if(loader == null) return;
    		
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    	// Error case
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the persisted status without needing the service instance and returns UNKNOWN when
	 * none was written; stored values always come from name(), so valueOf matches them.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so static
	 * readers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The request actions and the broadcast actions all begin with this prefix.
	 */
	public static String getActionPrefix() {
		return NAME + ".";
	}
	
	/**
	 * The status extra is the status at send time, so every caller calls setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent newIntent = new Intent();
		newIntent.setAction(ERROR_ACTION);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(STATUS_EXTRA, status.name());
		if(filename != null) newIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		if(playlistId != null) newIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(newIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent newIntent = new Intent();
		newIntent.setAction(PLAYLIST_SAVED_ACTION);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * These checks read the persisted status, so they work from any context even when the service
	 * is not running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1589092887_701ddbfcba_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A max age of 0 lets the load accept a file of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(LOAD_FROM_URL_ACTION, null, context, Audioplayer_1589092887_701ddbfcba_PlaylistManager.class);
		result.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		result.putExtra(MAX_AGE_EXTRA, 0l);
		return result;
	}
}
