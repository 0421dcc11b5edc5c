/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change is kept in a volatile
 * field and also written to shared preferences under "STATUS", so the static getStatus helpers can
 * read it from any component without binding. The loaded or expanded playlist lives in a static
 * field shared across instances; expand and save work on it, so a successful load or
 * setCurrentPlaylist must come first. Cancel requests are handled on the main thread in
 * onStartCommand, which sets flags and loader state that the worker checks after each long step.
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

public class Audioplayer_1589093179_ebf2b08bd8_PlaylistManager extends IntentService {
	/**
	 * Gives the tag followed by a dot, the same prefix the static block puts before every action
	 * and broadcast name.
	 */
	public static String getPrefix()
	{
		return (new StringBuilder(tag)).append(".").toString();
	}

	/**
	 * Status starts as UNKNOWN only in memory; the preference keeps whatever value an earlier
	 * instance last wrote until setStatus runs.
	 */
	public Audioplayer_1589093179_ebf2b08bd8_PlaylistManager()
	{
		super("Audioplayer_1589093179_ebf2b08bd8_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
		cancelled = false;
		fileStore = null;
		expander = null;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, while a load intent
	 * without this extra gets one day from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String uri)
	{
		Intent intent = new Intent(action_load, null, context, Audioplayer_1589093179_ebf2b08bd8_PlaylistManager.class);
		intent.putExtra(extra_filename, uri);
		intent.putExtra(extra_max_age_millisecs, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist with status FRESH, after notifying AudioService, or null with
	 * status ERROR_LOADING, STALE or NOT_FOUND. It sends no broadcast itself; onHandleIntent does
	 * that. The loader stays in fileStore so onHandleIntent, onStartCommand and onDestroy can read
	 * or set its cancel state.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist;
label0:
		{
			fileStore = new Playlist.PlaylistLoader();
			if (fileStore == null)
			{
				playlist = null;
				break label0;
			}
			playlist = null;
			PlaylistStatus playliststatus1;
			try
			{
				// The start time is taken before open, so the file's age is measured from the
				// moment the load began, not from when opening finished.
				long start = System.currentTimeMillis();
				fileStore.open(this, filename);
				// A loader cancelled during open ends here as ERROR_LOADING; onHandleIntent later
				// sees isCancelled and replaces that status with CANCELLED_LOADING.
				if (fileStore.isCancelled() || fileStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					break label0;
				}
				// A positive maximum age rejects files that are older or dated in the future
				long age = start - fileStore.lastModified;
				// Example: with a maximum age of 86,400,000 ms and a file modified 90,000,000 ms
				// before start, age exceeds the limit and the result is STALE with a null
				// playlist.
				if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = fileStore.load(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException filenotfoundexception)
			{
				// FileNotFoundException is a subclass of IOException, so this catch has to stay
				// ahead of the general one for a missing file to give NOT_FOUND rather than
				// ERROR_LOADING.
				playliststatus1 = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				playliststatus1 = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(playliststatus1);
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. SAVING is set before writing, so onDestroy leaves a save that is in progress
	 * alone. An IOException also falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null)
			{
				return;
			}
			try
			{
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every transition goes to both the field and the preferences. commit() writes synchronously,
	 * which blocks only the worker thread here.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		saveStatusPreference("STATUS", playliststatus);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast_playlist_saved);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(extra_filename, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Stores the enum constant's name so getStatus can rebuild the value with valueOf.
	 */
	private void saveStatusPreference(String s, PlaylistStatus playliststatus)
	{
		SharedPreferences sharedpreferences = getSharedPreferences(tag, 0);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString(s, playliststatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers must set the failing status before
	 * calling this, as each caller does. A null filename or id is left out of the intent instead
	 * of being put as null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcast_error);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(extra_status, status.name());
		if (filename != null)
		{
			intent.putExtra(extra_filename, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(extra_playlist_id, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the preferences rather than the field, so it works from any context even when no
	 * service instance exists; it gives UNKNOWN when no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(tag, 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playliststatus;
	}

	/**
	 * EXPANDING counts as loading too, so callers see a busy state through both phases.
	 */
	static boolean isLoading(ContextWrapper contextwrapper)
	{
		boolean flag;
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
		{
			flag = true;
		} else
		{
			flag = false;
		}
		return flag;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		boolean flag;
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
		{
			flag = true;
		} else
		{
			flag = false;
		}
		return flag;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The broadcaster has to be ready here, because every broadcast method and onHandleIntent use
	 * it without a null check.
	 */
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending load is cancelled by setting the loader's state directly, and the
	 * expander through cancel(); while the status is SAVING the loader is not touched, so the file
	 * write is not cut off.
	 */
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending()))
		{
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the job the
	 * worker is running now. The cancelled flag is never reset for this instance, and the cancel
	 * intent is still passed to super, which queues it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileStore != null)
				{
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles LOAD, EXPAND and SAVE; a cancel intent that reaches this method has already been
	 * acted on in onStartCommand.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action_load.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(extra_filename);
				// When the extra is absent the default is one day, which makes the staleness check
				// apply.
				long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist1 = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns and overrides the status
				// loadPlaylist set; for example, a loader cancelled during open turns
				// ERROR_LOADING into CANCELLED_LOADING.
				if (cancelled == true || fileStore != null && fileStore.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist1 != null)
				{
					if (playlist1 != null)
					{
						Intent intent2 = new Intent();
						intent2.setAction(broadcast_playlist_loaded);
						intent2.addCategory("android.intent.category.DEFAULT");
						// The shared playlist is replaced only on success, so a failed load keeps
						// the previous one for later expand or save requests.
						currentPlaylist = playlist1;
						intent2.putExtra(extra_filename, filename);
						intent2.putExtra(extra_playlist_id, playlist1.id);
						broadcaster.sendBroadcast(intent2);
						return;
					}
				} else
				{
					// The status carried here is the one loadPlaylist set: NOT_FOUND, STALE or
					// ERROR_LOADING.
					Intent intent1 = new Intent();
					intent1.setAction(broadcast_playlist_not_loaded);
					intent1.addCategory("android.intent.category.DEFAULT");
					intent1.putExtra(extra_status, status.name());
					intent1.putExtra(extra_filename, filename);
					broadcaster.sendBroadcast(intent1);
					return;
				}
			} else
			{
				if (action_expand.equals(action))
				{
					// Builds a new playlist from the current one and four string-array resources
					// whose ids arrive as extras.
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = currentPlaylist;
					if (playlist != null)
					{
						String initialPlaylistId = playlist.id;
						// Each id defaults to 0 when absent and has to name a string array
						// resource for the getStringArray calls below.
						int fileRes = intent.getIntExtra(Audioplayer_1589093179_ebf2b08bd8_PlaylistManager.extra_files_res_id, 0);
						int titleRes = intent.getIntExtra(extra_titles_res_id, 0);
						int descriptionRes = intent.getIntExtra(extra_descriptions_res_id, 0);
						int trackTypeRes = intent.getIntExtra(extra_track_types_res_id, 0);
						String filename = intent.getStringExtra(extra_filename);
						boolean savePlaylist = false;
						// Only a non-empty filename allows saving after the expand; a null
						// filename passes this test, and savePlaylist then reports ERROR_SAVING.
						if (!("".equals(filename)))
						{
							savePlaylist = intent.getBooleanExtra(extra_save_after_expanding, false);
						}

						Playlist playlist2;
						// A cancel that arrived before the build starts ends the job with no
						// resources read.
						if (cancelled == true)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(((String) (null)), playlist.id);
							playlist2 = null;
							return;
						} else if (playlist == null)
						{
							playlist2 = null;
						} else
						{
							Resources resources = getResources();
							if (resources == null)
							{
								playlist2 = null;
							} else
							{
								// The id and title go to the constructor, and the remaining
								// metadata is copied below, so the expanded playlist keeps the
								// source playlist's description, annotation, creator and image.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander == null)
								{
									playlist2 = null;
								} else
								{
									String files[] = resources.getStringArray(fileRes);
									String titles[] = resources.getStringArray(titleRes);
									String descriptions[] = resources.getStringArray(descriptionRes);
									String trackTypes[] = resources.getStringArray(trackTypeRes);
									expander.description = playlist.description;
									expander.annotation = playlist.annotation;
									expander.creator = playlist.creator;
									expander.image = playlist.image;
									// The expander stays in a field during this call, so
									// onStartCommand or onDestroy can cancel it from the main
									// thread.
									playlist2 = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						// Checked after the build, so a cancel during expand wins over a built
						// result; the error carries the original playlist id.
						if (expander != null && expander.isCancelled() == true)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, initialPlaylistId);
							return;
						}
						if (playlist2 != null)
						{
							// AudioService is notified and the shared playlist is replaced before
							// the broadcast, so receivers and a later save both see the expanded
							// playlist.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist2);
							if (playlist2 != null)
							{
								Intent intent3 = new Intent();
								intent3.setAction(broadcast_playlist_expanded);
								intent3.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist2;
								intent3.putExtra(extra_playlist_id, playlist2.id);
								broadcaster.sendBroadcast(intent3);
							}
							if (savePlaylist)
							{
								// The save runs after the expanded broadcast, moving the status on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(playlist2, filename);
								return;
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, initialPlaylistId);
							return;
						}
					} else
					{
						// With no current playlist, the error broadcast carries neither a filename
						// nor a playlist id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(((String) (null)), ((String) (null)));
						return;
					}
				} else
				{
					if (action_save.equals(action))
					{
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra(extra_filename);
						// Saves whatever playlist is shared at this moment; if it is null,
						// savePlaylist reports ERROR_SAVING.
						savePlaylist(currentPlaylist, filename);
						return;
					}
					ACTION_CANCEL.equals(action);
				}
			}
		}
	}

	/**
	 * Extra keys are built in the static block from the shorter base, and are public so senders
	 * and receivers can share them.
	 */
	public static final String extra_filename;
	public static final String extra_playlist_id;
	public static final String extra_files_res_id;
	public static final String extra_titles_res_id;
	public static final String extra_descriptions_res_id;
	public static final String extra_track_types_res_id;
	public static final String extra_save_after_expanding;
	public static final String extra_max_age_millisecs;
	public static final String extra_status;
	/**
	 * Action and broadcast names are built from the tag plus a dot, matching getPrefix.
	 */
	public static final String action_load;
	public static final String action_expand;
	public static final String action_save;
	public static final String ACTION_CANCEL;
	public static final String broadcast_playlist_loaded;
	public static final String broadcast_playlist_not_loaded;
	public static final String broadcast_playlist_expanded;
	public static final String broadcast_playlist_saved;
	public static final String broadcast_error;
	/**
	 * Also serves as the name of the shared preferences file that holds the status.
	 */
	private static final String tag;
	/**
	 * Static, so it outlives a service instance that stops between intents and is shared by every
	 * instance in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced by each load or save, so onDestroy acts only on the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;

	static 
	{
		tag = "com.brirenex.trlingtndungoffln.Audioplayer_1589093179_ebf2b08bd8.PlaylistManager";
		// Extras use a shorter base than the actions and broadcasts
		String s = "com.brirenex.trlingtndungoffln.PlaylistManager";
		extra_filename = (new StringBuilder(s)).append(".extra.FILENAME").toString();
		extra_playlist_id = (new StringBuilder(s)).append(".extra.PLAYLIST_ID").toString();
		extra_files_res_id = (new StringBuilder(s)).append(".extra.FILES_RES_ID").toString();
		extra_titles_res_id = (new StringBuilder(s)).append(".extra.TITLES_RES_ID").toString();
		extra_descriptions_res_id = (new StringBuilder(s)).append(".extra.DESCRIPTIONS_RES_ID").toString();
		extra_track_types_res_id = (new StringBuilder(s)).append(".extra.TRACK_TYPES_RES_ID").toString();
		extra_save_after_expanding = (new StringBuilder(s)).append(".extra.SAVE_AFTER_EXPANDING").toString();
		extra_max_age_millisecs = (new StringBuilder(s)).append(".extra.MAX_AGE_MILLISECS").toString();
		extra_status = (new StringBuilder(s)).append(".extra.STATUS").toString();
		action_load = (new StringBuilder(tag)).append(".").append("action.LOAD").toString();
		action_expand = (new StringBuilder(tag)).append(".").append("action.EXPAND").toString();
		action_save = (new StringBuilder(tag)).append(".").append("action.SAVE").toString();
		ACTION_CANCEL = (new StringBuilder(tag)).append(".").append("action.CANCEL").toString();
		broadcast_playlist_loaded = (new StringBuilder(tag)).append(".").append("broadcast.PLAYLIST_LOADED").toString();
		broadcast_playlist_not_loaded = (new StringBuilder(tag)).append(".").append("broadcast.PLAYLIST_NOT_LOADED").toString();
		broadcast_playlist_expanded = (new StringBuilder(tag)).append(".").append("broadcast.PLAYLIST_EXPANDED").toString();
		broadcast_playlist_saved = (new StringBuilder(tag)).append(".").append("broadcast.PLAYLIST_SAVED").toString();
		broadcast_error = (new StringBuilder(tag)).append(".").append("broadcast.ERROR").toString();
		currentPlaylist = null;
	}
}
