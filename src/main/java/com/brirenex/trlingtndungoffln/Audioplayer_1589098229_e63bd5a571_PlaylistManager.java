/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent takes queued
 * intents one at a time on a worker thread, while a cancel intent is acted on at once in
 * onStartCommand on the main thread, through the volatile cancelled flag, loader and expander.
 * Each step records a PlaylistStatus both in the status field and in private shared preferences,
 * so the static helpers can read it from any ContextWrapper. Results go out as local broadcasts,
 * and the loaded or expanded playlist is kept in the static currentPlaylist. A later expand or
 * save works on that playlist, so an expand needs a prior load.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589098229_e63bd5a571_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.brirenex.trlingtndungoffln.Audioplayer_1589098229_e63bd5a571.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_STATUS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist; it is set only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker thread after a load and
	 * before an expand; nothing resets it within this instance.
	 */
	private volatile boolean cancelled;

	
	public Audioplayer_1589098229_e63bd5a571_PlaylistManager() {
		super("Audioplayer_1589098229_e63bd5a571_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1589098229_e63bd5a571_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // loaded.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses PREFIX without its trailing dot as the preferences name, the same name putStatus
		// writes to; if no status has been stored yet the result is UNKNOWN.
		SharedPreferences s = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
		
		if (s != null && s.contains("STATUS"))
			status = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        // Cancel is handled here rather than in onHandleIntent because the worker thread may
	        // be busy with the very job being cancelled; the intent is still passed to super and
	        // queued, where it does nothing.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	
	        	if (loader != null) 
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	        	if (expander != null) 
	        		expander.cancel();

	        	stopSelf();
	        }
		}
    	
        return super.onStartCommand(intent, flags, startId);
    }

    
	@Override
	public void onDestroy() {
    	// A save in progress is left running, since the loader then wraps the playlist being
    	// written; a pending or running load or expand is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
		super.onDestroy();
	}
    
    
	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Without the extra the max age is one day, 86,400,000 ms; createLoadIntent always
	        	// sends 0 instead.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
	        	Playlist p;
	        	
	        	if (filename != null && !"".equals(filename)) {
		        	p = loadPlaylist(filename, maxAge);
		        	
		        	// Cancellation wins over a result: even a playlist that loaded fully is
		        	// dropped and reported as CANCELLED_LOADING.
		        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		         		setStatus(PlaylistStatus.CANCELLED_LOADING);
			         	broadcastError(filename, null);
		        	}
		        	else if (p != null) {
		         		if (p != null) {
		    	        	Intent i = new Intent();
		    	            i.setAction(BROADCAST_PLAYLIST_LOADED);
		    	            i.addCategory(Intent.CATEGORY_DEFAULT);
		    	            setCurrentPlaylist(p);
		    	            i.putExtra(EXTRA_FILENAME, filename);
		    	            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		    	            broadcaster.sendBroadcast(i);
		         		}
		        	} else {
			        	Intent i = new Intent();
			            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status sent here is whatever loadPlaylist set, such as STALE,
			            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing loaded.
			            i.putExtra(EXTRA_STATUS, status.name());
			            i.putExtra(EXTRA_FILENAME, filename);
			            broadcaster.sendBroadcast(i);
		        	}        	
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
		         	broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist p = currentPlaylist;
	        	String playlistId = null;
	        	
	        	if (p != null) {
	        		playlistId = p.id;
	        		
	        		// Callers must supply all four string-array resource ids; 0 is only the
	        		// default for a missing extra.
	        		int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this test, so saving then depends on the boolean
	        		// extra alone and savePlaylist reports ERROR_SAVING.
	        		boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	Playlist playlist = null;
	        		
	        		// Checked before any work so a cancel that arrived while this intent was
	        		// queued skips the expand entirely.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, p.id);
	        			return;
	        		}
	        		else if (p != null) {
	            		Resources resources = getResources();
	            		
	            		if (resources != null) {
	            	        // The expander starts from the current playlist's id and title and
	            	        // copies its description, annotation, creator and image, then builds a
	            	        // new playlist from the four resource arrays.
	            	        expander = new Playlist.PlaylistExpander(p.id, p.title);
	            	        
	            	        if (expander != null) {
		            	        String[] fileNames = resources.getStringArray(fileNamesResId);
		            	        String[] titles = resources.getStringArray(titlesResId);
		            	        String[] descriptions = resources.getStringArray(descriptionsResId);
		            	        String[] trackTypes = resources.getStringArray(trackTypesResId);
		                		expander.description = p.description;
		            	        expander.annotation = p.annotation;
		            	        expander.creator = p.creator;
		            	        expander.image = p.image;
			                	playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
	            	        }
	            		}
	            	}
	
	        		// As with loading, a cancelled expander outranks a built playlist; a null
	        		// playlist without cancellation is an ERROR_EXPANDING.
	        		if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        		else if (playlist != null) {
        				setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is given the expanded playlist. currentPlaylist
                		// switches to it only after this call.
                		AudioService.onPlaylistExpanded(playlist);
	            		
		            	if (playlist != null) {
		    	        	Intent i = new Intent();
		    	            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	            i.addCategory(Intent.CATEGORY_DEFAULT);
		    	            setCurrentPlaylist(playlist);
		    	            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	            broadcaster.sendBroadcast(i);
		            	}
		            	
		            	// Saving runs only after the expanded playlist has become currentPlaylist
		            	// and the expanded broadcast has gone out.
		            	if (saveAfterExpanding) {
		            		savePlaylist(playlist, filename);
		            	}
	            	} 
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever currentPlaylist holds; with none loaded, savePlaylist reports
	        	// ERROR_SAVING.
	        	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Is handled in onStartCommand()
	        }
    	}
    }

    /**
     * Opens the file first and loads it only if open neither failed nor was cancelled and the file
     * is fresh enough. Example: maxAge 86,400,000 and a file modified an hour before start gives
     * age 3,600,000, so it is loaded and marked FRESH; a file two days old is STALE and null is
     * returned. A lastModified later than start gives a negative age, which counts as stale unless
     * maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist p = null;
    	
    	// Stored in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
    	// while open or load runs.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) { 
    		try {
    			long start = System.currentTimeMillis();
    			loader.open(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
            		long age = start - loader.lastModified;
	            	if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
	                	p = loader.load(Audioplayer_1589098229_e63bd5a571_PlaylistManager.this);
	            		setStatus(PlaylistStatus.FRESH);
	            		// AudioService gets the playlist before the manager broadcasts it and
	            		// stores it as currentPlaylist.
	            		AudioService.onPlaylistLoaded(p);
	            	}
	            	else
	            		setStatus(PlaylistStatus.STALE);
	            }
	            else
	            	setStatus(PlaylistStatus.ERROR_LOADING);
    		}
            catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
            	e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	
    	return p;
    }
	
    /**
     * Succeeds only with a non-null playlist and a non-empty filename; every other path, including
     * an IOException from save, ends with ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist p, String filename) {
    	
    	if (p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	        // Replaces the loader field with one wrapping the playlist to be written; because
	        // status is SAVING, onDestroy leaves it alone.
	        loader = new Playlist.PlaylistLoader(p);
	    	if (loader == null)
	    		return;
            try {
                loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
            	return;
            }
            catch (IOException e) {
            	e.printStackTrace();
            }
    	}

    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
    /**
     * The in-memory field feeds the broadcasts' STATUS extra, while the persisted copy feeds
     * readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus("STATUS", status);
    }
    
	private void broadcastError(String filename, String playlistId) {
    	Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the current status name, so one error action covers failed and cancelled
        // load, expand and save; filename and playlist id are added only when known.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);    				
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
	    i.setAction(BROADCAST_PLAYLIST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(i);			
	}
	
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences s = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
    	if (s != null) { 
    		SharedPreferences.Editor e = s.edit();
    		if (e != null) {
    			e.putString(key, status.name());
    			// commit writes synchronously, so a readStatus right after setStatus returns
    			// already sees the new value.
    			e.commit();
    		}
    	}
    }
        
    public static String getPrefix() {
    	return PREFIX;
    }
}
