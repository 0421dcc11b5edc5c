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
 * Background service that loads, expands and saves the shared Playlist. It reports results through
 * local broadcasts and keeps its PlaylistStatus in SharedPreferences so other components can read
 * it without an instance.
 */
public class Audioplayer_1589092485_1877581e8a_PlaylistManager extends IntentService {
	/** An intent action for loading a Playlist from a local file */
    static final String ACTION_LOAD = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.action.LOAD";
    /** An intent action for expanding items in a Playlist (loading). */
    static final String ACTION_EXPAND = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.action.EXPAND";
    /** An intent action for saving a Playlist to a local file */
    static final String ACTION_SAVE = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.action.SAVE";
    /** An intent action for canceling the current Playlist loading or saving operation. */
    static final String ACTION_CANCEL = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.action.CANCEL";    
    
    /** An intent action for when a playlist is loaded into memory. */
    static final String ACTION_PLAYLIST_LOADED = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** An intent action for when a playlist is not loaded into memory. */
    static final String ACTION_PLAYLIST_NOT_LOADED = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** An intent action for when a playlist has been expanded. */
    static final String ACTION_PLAYLIST_EXPANDED = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";    
    
    /** An intent action for when a playlist is saved to a local file. */
    static final String ACTION_PLAYLIST_SAVED = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** An intent action for when an error occurs during a PlaylistManager operation. */
    static final String ACTION_ERROR = 
    		"com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager.broadcast.ERROR";

    /** An intent extra for a local playlist file name. */
    static final String EXTRA_FILENAME = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
    /** An intent extra for the unique ID of a Playlist. */
    static final String EXTRA_PLAYLIST_ID = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
    /** An intent extra for identifying a string array resource that lists track file names */
    static final String EXTRA_FILES_RES_ID = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
    /** An intent extra for identifying a string array resource that lists track titles */    
    static final String EXTRA_TITLES_RES_ID = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
    /** An intent extra for identifying a string array resource that lists track descriptions */
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** An intent extra for identifying a string array resource that lists track types */
    static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** An intent extra for requesting that an expanded Playlist be saved to a local file */
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The maximum age (in milliseconds) of a locally loaded playlist that will be used. Older 
     * playlists will be ignored. */
    static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** If a PlaylistManager error occurs, this contains the Status. */
    static final String EXTRA_STATUS = 
    		"com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
    
    /** The default maximum age (in milliseconds) of a locally loaded playlist (24 hours in 
     * this case). Older playlists will be ignored. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L * 60L * 60L * 24L);
    /**
     * SharedPreferences file that setStatus writes to and readStatus reads from; both must use
     * this same name.
     */
    private static final String PREFS_NAME = "com.brirenex.trlingtndungoffln.Audioplayer_1589092485_1877581e8a.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
	/** Tracks whether this Service was cancelled or not. */
	private volatile boolean cancelled;
	
	/** Instance of Playlist.PlaylistLoader so it can be interrupted if needed. */
    private volatile Playlist.PlaylistLoader loader;
    /** Instance of Playlist.PlaylistExpander so it can be interrupted if needed. */
    private volatile Playlist.PlaylistExpander expander;
    /** The Manager for sending LocalBroadcasts. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates a new instance of this Service that runs on a background thread (a worker queue).
     */
    public Audioplayer_1589092485_1877581e8a_PlaylistManager() {
        super("Audioplayer_1589092485_1877581e8a_PlaylistManager");
    }
    
    /**
     * Max age 0 turns off the age check in loadPlaylist, so a file of any age is used. The 24-hour
     * default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String localFileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1589092485_1877581e8a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, localFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
    	return intent;
    }
    
    /**
     * Load a LocalPlaylist from the given local file name and return it as 
     * a Playlist.
     * 
     * @param localFileName Local file name of stored Playlist to load.
     * @param maxAgeMilliseconds  Maximum age (in milliseconds) that will be used when loading 
     * 		  a locally-stored Playlist. Older playlists will be ignored. Ignore (pass in zero for) 
     * 	   	  playlist age check to use all local playlists.
     * @return The loaded Playlist instance, or NULL if it could not be loaded.
     */
	private Playlist loadPlaylist(String localFileName, long maxAgeMilliseconds) {
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel this read
        // from the main thread.
        loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	Playlist playlist = null;
	    	
	    	try {
	    		// The time is taken before the read, so the age is measured from when loading
	    		// started.
	    		long currentTime = System.currentTimeMillis();
	    		loader.open(this, localFileName);
	    		
	    		// If the loader was cancelled or failed without an exception, playlist stays null
	    		// and the status becomes ERROR_LOADING.
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    	        long age = currentTime - loader.lastModified;
	    			// Example: with maxAge 86,400,000 (24 h) and a timestamp 25 h old, age is
	    			// 90,000,000, so the result is STALE. A timestamp in the future (age < 0) also
	    			// counts as stale. maxAge <= 0 skips the check.
	    			if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
	    				// local playlist is too old, so don't use it
	    				setStatus(PlaylistStatus.STALE);

	    				playlist = null;
	    			}
	    			else {
	    				playlist = loader.load(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService is told here, before onHandleIntent stores the result in
	    				// currentPlaylist and broadcasts it.
	    				AudioService.onPlaylistLoaded(playlist);
	    			}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} 
	    	catch (FileNotFoundException fnfe) {
    			// This catch must come before IOException because FileNotFoundException is a
    			// subclass; the other order would not compile.
    			setStatus(PlaylistStatus.NOT_FOUND);
	    	} 
	    	catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}

	    	return playlist;
    	}
    	else {
    		return null;
    	}
    }
	
    /**
     * Read a PlaylistStatus previously saved to this class's Shared Preferences store.
     * 
     * @param contextWrapper The Context for accessing the SharedPreferences map
     * @return A PlaylistStatus constant read from the Shared Preferences map.
     */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
    		if (settings.contains(PREF_STATUS)) {
    			String statusString = settings.getString(PREF_STATUS, 
    					PlaylistStatus.UNKNOWN.name());
    			// The stored string must be a PlaylistStatus constant name; valueOf throws
    			// IllegalArgumentException otherwise.
    			status = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	
		return status;
	}

	/** 
	 * @return The name of the Shared Preferences file where this class saves its operational 
	 * 		   state information.
	 */
	public static String getPrefsName() {
		return PREFS_NAME;
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the given Playlist to the given file name.
	 * 
	 * @param playlist The Playlist that is to be saved (assuming it isn't NULL).
	 * @param localFileName The file name of the local file where the Playlist will be saved.
	 */
	private void savePlaylist(Playlist playlist, String localFileName) {
		// Null or empty input does no I/O; it only sets ERROR_SAVING and broadcasts the error.
		if ((playlist == null) || (localFileName == null) || ("".equals(localFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(localFileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
	        // The loader field also holds the writer, so onDestroy's SAVING check keeps it running
	        // during a write.
	        loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
					loader.save(this, localFileName);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastSaved(localFileName);
				} 
	    		catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(localFileName, null);
				}
	    	}
		}
	}
	
	/**
	 * Every change is also persisted, so the static is* helpers see the same state as this
	 * instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREF_STATUS, status);
	}
	
    /**
     * Sends a LocalBroadcast explaining that the current Playlist was successfully saved to a 
     * local file on the device.
     * 
     * @param localFileName The file name of the local file where the Playlist was saved.
     */
    private void broadcastSaved(String localFileName) {
    	Intent intent = new Intent();
        intent.setAction(Audioplayer_1589092485_1877581e8a_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1589092485_1877581e8a_PlaylistManager.EXTRA_FILENAME, localFileName);
        
        broadcastManager.sendBroadcast(intent);
    }
	
    /**
     * Save the given PlaylistStatus constant to this class's Shared Preferences store as a String 
     * with the given name.
     * 
     * @param name Preference name that will uniquely identify the value of the String in the store.
     * @param status The PlaylistStatus enum constant to save.
     */
    private void persistStatus(final String name, final PlaylistStatus status) {
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
	        // commit() writes synchronously, so readStatus called right after setStatus sees the
	        // new value.
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	            editor.putString(name, status.name());
	            
	            // Commit the edits!
	            editor.commit();
	        }
    	}
    }   
    
    /**
     * Sends a LocalBroadcast explaining that a PlaylistManager operation failed, with the current 
     * status.
     * 
     * @param localFileName The file name of the local file involved, or NULL.
     * @param playlistId The ID of the Playlist involved, or NULL.
     */
    private void broadcastError(String localFileName, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(Audioplayer_1589092485_1877581e8a_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // The current status is sent, so callers set the failure status before calling this
        // method.
        intent.putExtra(Audioplayer_1589092485_1877581e8a_PlaylistManager.EXTRA_STATUS, status.name());

        if (localFileName != null) {
            intent.putExtra(Audioplayer_1589092485_1877581e8a_PlaylistManager.EXTRA_FILENAME, localFileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1589092485_1877581e8a_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }   

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
    	// IMPORTANT! Call the superclass's onCreate method!
    	super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel a running loader unless a save is in progress, and cancel a running expander.
    	if (status != PlaylistStatus.SAVING) {
        	// Cancelled by setting the state directly; the expander below is cancelled through
        	// cancel().
        	if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}

    	// IMPORTANT! Call the superclass's onDestroy method!
    	super.onDestroy();
    }

    /**
     * Processes the given intent.
     * 
     * @param intent The Intent being processed, representing a specific action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker thread runs intents one at a time, in the order they were queued.
        if (intent != null) {
        	final String action = intent.getAction();
        	/** 
        	 * The action requested in this Intent. One of ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE,
        	 * or ACTION_CANCEL
        	 */
            if (ACTION_LOAD.equals(action)) {
            	// Set the status to LOADING immediately
            	setStatus(PlaylistStatus.LOADING);

            	// An empty or null name fails at once with ERROR_LOADING, before any file access.
            	String localFileName = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			DEFAULT_MAX_AGE_MILLISECS);
            	
        		if ((localFileName == null) || ("".equals(localFileName))) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(localFileName, null);
        			return;
        		}
            	
            	Playlist playlist = loadPlaylist(localFileName, maxAgeMillisecs);
            	// Any of three flags counts as cancelled: the service flag, the loader, or the
            	// expander.
            	if (!cancelled && ((loader == null) || !loader.isCancelled()) && 
            			((expander == null) || !expander.isCancelled())) {
                	if (playlist != null) {
        	            Intent loadedIntent = new Intent();
        	            loadedIntent.setAction(Audioplayer_1589092485_1877581e8a_PlaylistManager.ACTION_PLAYLIST_LOADED);
        	            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // currentPlaylist is replaced only when loading succeeds; on failure the
        	            // previous playlist stays.
        	            currentPlaylist = playlist;
        	            loadedIntent.putExtra(EXTRA_FILENAME, localFileName);
        	            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	            
        	            broadcastManager.sendBroadcast(loadedIntent);
        			}
        			else {
        	            Intent notLoadedIntent = new Intent();
        	            notLoadedIntent.setAction(Audioplayer_1589092485_1877581e8a_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            
        	            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, also if
        	            // the loader stopped without an exception.
        	            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            			notLoadedIntent.putExtra(EXTRA_FILENAME, localFileName);
        	            
        	            broadcastManager.sendBroadcast(notLoadedIntent);
        			}
            	}
            	else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);

            		broadcastError(localFileName, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// Set the status to EXPANDING immediately
            	setStatus(PlaylistStatus.EXPANDING);

        		// The current playlist is read once, so a concurrent setCurrentPlaylist does not
        		// affect this expansion.
        		final Playlist loadedPlaylist = currentPlaylist;

        		if (loadedPlaylist != null) {
        			String loadedPlaylistId = loadedPlaylist.id;
        			Playlist playlist = null;
        			// All four resource IDs default to 0. Callers must supply valid string array
        			// IDs, because getStringArray throws Resources.NotFoundException for an
        			// unknown ID.
        			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
        			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
        			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);  

        			String localFileName = intent.getStringExtra(EXTRA_FILENAME);
        			boolean saveAfterExpanding = false;
        			// A null file name passes this check. savePlaylist then rejects it with
        			// ERROR_SAVING.
        			if (!"".equals(localFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
        				saveAfterExpanding = true;
        			}

        			// A cancel that arrived earlier stops the expansion before any resources are
        			// read.
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, loadedPlaylist.id);
        				playlist = null;
        				return;
        			}
        			else if (loadedPlaylist != null) {
        				final Resources resources = getResources();
            			if (resources != null) {
		    				// Create the PlaylistExpander, copy the loaded Playlist's tracks into it
		    				// and add the tracks listed in the given resources.
            				expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		    				if (expander != null) {
		    					String[] files = resources.getStringArray(filesResId);
		    					String[] titles = resources.getStringArray(titlesResId);
		    					String[] descriptions = resources.getStringArray(descriptionsResId);
		    					String[] trackTypes = resources.getStringArray(trackTypesResId);

		    	            	expander.annotation = loadedPlaylist.annotation;
		    	            	expander.creator = loadedPlaylist.creator;
		    	            	expander.image = loadedPlaylist.image;
		    	            	expander.description = loadedPlaylist.description;

		    	            	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		    				}
            			}
        			}

        			// check if the expander was cancelled
        			if ((expander != null) && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, loadedPlaylistId);
        				return;
        			}

        			if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);

    	    			// AudioService receives the expanded playlist;
    	    			// currentPlaylist becomes the expanded one just below.
    	    			AudioService.onPlaylistExpanded(playlist);
        			
        				if (playlist != null) {
        	            	Intent intent2 = new Intent();
        	            	intent2.setAction(Audioplayer_1589092485_1877581e8a_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        	            	intent2.addCategory(Intent.CATEGORY_DEFAULT);
        	            	currentPlaylist = playlist;
        	            	intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        	            	broadcastManager.sendBroadcast(intent2);
        				}
        			
        				// Saving happens after the EXPANDED broadcast, so the status then moves on
        				// to SAVING and then SAVED or ERROR_SAVING.
        				if (saveAfterExpanding) {
        					// save the expanded Playlist to the local file
        					savePlaylist(playlist, localFileName);
        				}
        			}
        			else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, loadedPlaylistId);
        			}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	}
            else if (ACTION_SAVE.equals(action)) {
            	// The status is SAVING from this point, so onDestroy leaves the loader running.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing, the onStartCommand() method handles ACTION_CANCEL.
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	/**
    	 * ACTION_CANCEL is checked here in onStartCommand() rather than in onHandleIntent(), so it 
    	 * takes effect while another Intent is still being processed.
    	 */
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		// Called when an Intent is sent to this Service to cancel it.

    		cancelled = true;

        	// Cancel any running loader or expander.
        	if (loader != null) {
        		// onStartCommand runs on the main thread, so these flags reach the worker thread
        		// while it is still busy with another intent.
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}

    		// cancelled is never reset, so this instance treats every later LOAD or EXPAND as
    		// cancelled.
    		stopSelf();
    	}
    	
    	// The CANCEL intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
