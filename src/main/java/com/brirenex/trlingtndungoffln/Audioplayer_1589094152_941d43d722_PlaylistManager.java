/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A LOAD intent reads a
 * playlist file, an EXPAND intent builds a fuller playlist from the current one plus four
 * string-array resources, and a SAVE intent writes the current playlist to a file. Each step
 * records its state in the status field and in SharedPreferences under "STATUS", so the static
 * query methods can read it from other components, and each outcome goes out as a local broadcast.
 * The static currentPlaylist ties the jobs together: a successful load or expand replaces it, and
 * expand and save read it. CANCEL is acted on in onStartCommand, which runs on the main thread, so
 * it can flag a job that is already running.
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

public class Audioplayer_1589094152_941d43d722_PlaylistManager
		extends IntentService {

///////////////////
// Static variables
///////////////////
	// Playlist most recently loaded or expanded by this service.
	private static Playlist currentPlaylist = null;

// Volatile variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Loads and saves playlist files. Cancelled through onStartCommand().
    private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a CANCEL intent and never reset to false in this class, so it stays set for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which the framework runs before any onHandleIntent call, so every
     * broadcast helper can rely on it.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Builds an explicit LOAD intent for this service. Without the max-age extra, onHandleIntent
	 * would fall back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent(
									"com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.action.LOAD",
									null,
									context, 
									Audioplayer_1589094152_941d43d722_PlaylistManager.class );
		intent.putExtra( 
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", 
						filename);
		// Load the file regardless of the last modified time.
		intent.putExtra( 
				"com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l );
		return intent;
	}

	/**
	 * Returns the built playlist only when loading succeeded and the file is within
	 * currentMaxAgeMillis. Otherwise it returns null, with status STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled or failed loader sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long currentMaxAgeMillis)
	{
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark
		// this loader cancelled while open() or load() runs.
		playlistLoader = new com.brirenex.trlingtndungoffln.Playlist.PlaylistLoader();

		if ( playlistLoader == null )
		{
			return null;
		}

		Playlist playlistObj = null;

		try
        {
			// The time is read before open(), so the age is measured from the moment loading
			// started.
			long currentTimeMillis = System.currentTimeMillis();

			playlistLoader.open(this, filename );
			// The loader may have been cancelled, or loading may have failed.
			boolean loadingOrError =
				( playlistLoader.isCancelled()
				|| playlistLoader.hasFailed() );

			// Example: now = 1,000,000 and lastModified = 400,000 give an age of 600,000 ms, which
			// loads under a 24-hour limit. A lastModified in the future gives a negative age,
			// which counts as stale unless the limit is 0 or less.
			long elapsedTimeMillis = 0;
			if (!loadingOrError)
			{
				elapsedTimeMillis =
					currentTimeMillis - playlistLoader.lastModified;
			}

			if ( !loadingOrError
				&&
				// 0 means: Load the file regardless of the last modified time.
				( currentMaxAgeMillis <= 0
				||
				( elapsedTimeMillis >= 0 && elapsedTimeMillis <= currentMaxAgeMillis )
				) )
			{
				// FRESH is set and AudioService is told before onHandleIntent checks for
				// cancellation, so both can happen even for a load that is later reported as
				// cancelled.
				playlistObj = playlistLoader.load( this );
				setStatus(PlaylistStatus.FRESH );
				AudioService.onPlaylistLoaded( playlistObj );
			}
			else if ( !loadingOrError )
			{
				// The playlist is stale, or its age is negative.
				setStatus( PlaylistStatus.STALE );
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must come before
			// the general one.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch (java.io.IOException e)
        {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
        }

		return playlistObj;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service and returns UNKNOWN if no status was ever written. Enum.valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
				"com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager",
        		MODE_PRIVATE);
        if (prefs != null)
        {
			if ( prefs.contains( "STATUS" ) )
			{
				returnStatus =
					PlaylistStatus.valueOf( prefs.getString(
								"STATUS",
			                	PlaylistStatus.UNKNOWN.name()) );
			}
		}
		return returnStatus;
	}

	/**
	 * The returned string ends in a dot and matches the start of the action and broadcast names,
	 * but not the extra keys, which use a shorter prefix.
	 */
	public static String getPackagePrefix()
	{
		return "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist newPlaylist )
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING without passing
	 * through SAVING. Otherwise the status moves SAVING, then SAVED with a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING with an error broadcast. The status stays SAVING while save()
	 * runs, so onDestroy leaves this loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null 
			|| filename == null
			|| "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = 
					new Playlist.PlaylistLoader( playlist );
      	if ( playlistLoader == null )
      	{
			return;
		}
		try
		{
			playlistLoader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved(filename);
		}
		catch (java.io.IOException e)
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the status is already persisted when this returns and the
	 * static query methods see it at once.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
        saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
    {
		Intent intent =
			new Intent();
		intent.setAction( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
		intent.putExtra( 
              "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME",
                    filename );
		broadcastManager.sendBroadcast(intent);
    }

	private void saveStatus(String entryName, PlaylistStatus status)
    {
        SharedPreferences prefs =
			getSharedPreferences(
				"com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager",
				MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(entryName, status.name());
				prefsEditor.commit();
			}
        }

	}

    /**
     * The status extra is taken from the status field, so callers must call setStatus before this.
     */
    private void broadcastError(
        String filename, String playlistId)
    {
		Intent intent =
			new Intent();
		intent.setAction( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
		intent.putExtra( 
                "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS",
                status.name() );
		if (filename != null)
		{
			intent.putExtra( 
							"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME",
							filename );
		}
		if (playlistId != null)
		{
			intent.putExtra( 
				"com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID",
				playlistId );
		}
		broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This method and the next two compare only the persisted value, for example
	 * isLoadingOrExpanding returns true for LOADING or EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus plStatus = readStatus(context);
		return plStatus == PlaylistStatus.LOADING
				|| plStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus plStatus = readStatus(context);
		return plStatus == PlaylistStatus.SAVING
				|| plStatus == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1589094152_941d43d722_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audioplayer_1589094152_941d43d722_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A loader is left running while SAVING so that a save in progress is not cut off.
		// Otherwise a pending or running loader is marked cancelled by writing its state directly.
		// A pending or running expander is cancelled in either case.
		if ( status != PlaylistStatus.SAVING )
		{
			if ( playlistLoader != null
				&&
				( playlistLoader.isPending()
				|| playlistLoader.isRunning() ) )
			{
				playlistLoader
					.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( playlistExpander != null
				&&
				( playlistExpander.isPending()
				|| playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.action.LOAD".equals(
				action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename =
					intent.getStringExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME" );
				// The default limit is 86400000 ms (24 hours) when the intent has no max-age
				// extra; createLoadIntent always sends 0.
				final long currentMaxAgeMillis =
					intent.getLongExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L );

				if ( filename != null && !"".equals( filename ) )
				{
					Playlist playlistObj =
										loadPlaylist( filename, currentMaxAgeMillis );
					// Loading counts as cancelled if this service, the loader
					// or the expander was cancelled.
                    if ( cancelled
                         || ( playlistLoader != null && playlistLoader.isCancelled() )
                         || ( playlistExpander != null && playlistExpander.isCancelled() ) )
                    {
                    	// The check comes after loading, so a load that finished just before a
                    	// cancel is still reported as CANCELLED_LOADING and does not become
                    	// currentPlaylist.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
					else if (playlistObj != null)
                    {
						if (playlistObj != null)
                        {
                        	Intent broadcastIntent =
								new Intent();
							broadcastIntent.setAction( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
							// currentPlaylist is replaced only on this success path and never on a
							// stale, missing, failed or cancelled load.
							currentPlaylist = playlistObj;
							broadcastIntent.putExtra( "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", filename );
							broadcastIntent.putExtra( "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID", playlistObj.id );
							broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
					{
	                    // The status extra carries STALE, NOT_FOUND or ERROR_LOADING, the last
	                    // also when the loader reported failure.
	                    Intent broadcastIntent =
										new Intent();
						broadcastIntent.setAction( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME", filename );
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
                    // A null or empty filename skips loading entirely, and no PLAYLIST_NOT_LOADED
                    // broadcast is sent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			}
			else if ( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.action.EXPAND".equals(
				action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// The static is copied once, so the id, title and other fields used below all come
				// from the same playlist even if setCurrentPlaylist runs meanwhile.
				Playlist actionCurrentPlaylist = currentPlaylist;
				if ( actionCurrentPlaylist == null )
				{
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	                return;
				}
				String playlistId = actionCurrentPlaylist.id;

				Intent broadcastIntent;
				// Each resource id defaults to 0 when its extra is absent.
				int filesResId =
					intent.getIntExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId =
					intent.getIntExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId =
					intent.getIntExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesId =
					intent.getIntExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
				// A null filename passes the empty-string test below. With SAVE_AFTER_EXPANDING
				// true, savePlaylist then reports ERROR_SAVING and sends no filename extra.
				String filename =
					intent.getStringExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME" );
				// Saving after expanding is skipped for an empty filename.
				boolean saveAfterExpanded =
					( !"".equals( filename ) ?
						intent.getBooleanExtra(
							"com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false )
						:
						false );

				Playlist playlistObj = null;
				// The cancel flag is checked before any resources are read, so a cancel that
				// arrives first avoids the expansion work.
				if (cancelled)
				{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
				}
				else
				{
					Resources res =
						getResources();
					if ( res != null )
					{
						// The expander starts from the current playlist's id and title.
						// Description, creator, annotation and image are copied across before
						// expand() so the built playlist keeps them.
						playlistExpander =
								new Playlist.PlaylistExpander( 
									actionCurrentPlaylist.id,
									actionCurrentPlaylist.title );
						if (playlistExpander != null)
						{
		
						final String[] titles =
							res.getStringArray(
								titlesResId );
						final String[] descriptions =
							res.getStringArray(
								descriptionsResId );
						final String[] files =
							res.getStringArray(
								filesResId );
						final String[] trackTypes =
							res.getStringArray(
								trackTypesId );
						playlistExpander.description =
								actionCurrentPlaylist.description;
						playlistExpander.creator =
								actionCurrentPlaylist.creator;
						playlistExpander.annotation =
								actionCurrentPlaylist.annotation;
						playlistExpander.image =
								actionCurrentPlaylist.image;
						playlistObj = playlistExpander.expand(files, titles, descriptions, trackTypes ).build();
						}
					}
				}

				// A cancel that lands during expand() discards the built playlist even though it
				// was completed.
				if ( playlistExpander != null
					&&
					playlistExpander.isCancelled() )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

				if ( playlistObj != null )
                {
					// Order: EXPANDED is set, AudioService is told, currentPlaylist is replaced
					// and PLAYLIST_EXPANDED is broadcast, then the optional save runs. The save
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus( PlaylistStatus.EXPANDED );

					AudioService.onPlaylistExpanded( playlistObj );

					if ( playlistObj != null )
					{
						broadcastIntent =
									new Intent();
						broadcastIntent.setAction( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						broadcastIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
						
						currentPlaylist = playlistObj;

						broadcastIntent.putExtra( "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID", playlistObj.id );
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if ( saveAfterExpanded )
					{
						savePlaylist( playlistObj, filename );
					}
                }
				else
				{
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
				}
			}
			else if ( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.action.SAVE".equals(
				action ) )
			{
				// SAVING is set before the arguments are checked, so invalid input goes SAVING
				// then ERROR_SAVING. With no current playlist, the save fails with ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				String filename =
					intent.getStringExtra(
						"com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME" );
				savePlaylist( currentPlaylist, filename );
			}
			else if ( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.action.CANCEL".equals(
				action ) )
			{
				// Cancelling is handled in onStartCommand().
			}
		}
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{			
		if ( intent != null)
		{
			final String action = intent.getAction();
			if ( "com.brirenex.trlingtndungoffln.Audioplayer_1589094152_941d43d722.PlaylistManager.action.CANCEL".equals(
				action ) )
			{
			// This runs on the main thread before the intent is queued, so the flag and the loader
			// and expander states change while the worker may still be inside a job. The super
			// call still queues the CANCEL intent, and its branch in onHandleIntent does nothing.
			cancelled = true;

			if ( playlistLoader != null )
			{
				playlistLoader
						.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ( playlistExpander != null )
			{
				playlistExpander.cancel();
			}

            stopSelf();

			}

		}
		return super.onStartCommand(intent, flags, startId);
	}
}
