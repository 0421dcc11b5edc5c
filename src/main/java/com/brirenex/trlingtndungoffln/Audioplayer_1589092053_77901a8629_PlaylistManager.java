/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A static currentPlaylist carries the result of a
 * load or expansion into later expand and save requests, so expand and save need a successful load
 * or a setCurrentPlaylist call first. Each stage goes through setStatus, which keeps the status in
 * a field and in shared preferences, where the static readers can query it without a running
 * service. Cancellation is caught in onStartCommand on the main thread, which flags the volatile
 * fields that the worker checks after loading and before and after expanding.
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
	public class Audioplayer_1589092053_77901a8629_PlaylistManager extends IntentService {
		/**
		 * Request actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in
		 * onStartCommand before it reaches the queue.
		 */
		private static final String ACTION_LOAD   = "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND = "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE   = "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.action.CANCEL";
		
		/**
		 * Result actions sent through the local broadcast manager with CATEGORY_DEFAULT;
		 * PLAYLIST_NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
		 */
		private static final String BROADCAST_PLAYLIST_LOADED		= "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.broadcast.PLAYLIST_LOADED";		
		private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";		
		private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
		private static final String BROADCAST_PLAYLIST_SAVED		= "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.broadcast.PLAYLIST_SAVED";		
		private static final String BROADCAST_ERROR					= "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.broadcast.ERROR";
		
		private static final String EXTRA_FILENAME                  = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILENAME";
		private static final String EXTRA_PLAYLIST_ID               = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.PLAYLIST_ID";
		private static final String EXTRA_MAX_AGE_MILLISECS         = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_FILES_RES_ID              = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID             = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		
		private static final String EXTRA_STATUS                    = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.STATUS";		
		
		/**
		 * Preferences file holding one string, the PlaylistStatus name under the STATUS key.
		 */
		private static final String SHARED_PREFERENCES_FILENAME 	= "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager";
		private static final String STATUS = "STATUS";
				
		/**
		 * Static, so it outlives the service instance between requests; replaced only after a
		 * successful load or expansion, or by setCurrentPlaylist.
		 */
		private static Playlist currentPlaylist;
		/**
		 * Volatile because onStartCommand and onDestroy run on the main thread and change the
		 * state of these objects while the worker thread uses them.
		 */
		private volatile Playlist.PlaylistLoader   ioTask;
		private volatile Playlist.PlaylistExpander expander;
		/**
		 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast report it.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private LocalBroadcastManager broadcastManager;
		/**
		 * Set only by a cancel intent and read by the worker after loading and before expanding.
		 */
		private volatile boolean cancelled;


		public Audioplayer_1589092053_77901a8629_PlaylistManager() {
			super("Audioplayer_1589092053_77901a8629_PlaylistManager");
		}

		/**
		 * Builds an intent that makes this service load the playlist stored
		 * in the given file.
		 * 
		 * @see IntentService
		 */
		static Intent buildLoadIntent(final Context context, final String filename) {
			final Intent intent = new Intent(ACTION_LOAD, null, context,
					Audioplayer_1589092053_77901a8629_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// Zero turns off the age check in loadPlaylist; an intent without this extra gets a
			// 24-hour limit instead.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}
		
		/**
		 * Returns the loaded playlist, or null with status NOT_FOUND, STALE or ERROR_LOADING; on
		 * success it sets FRESH and notifies AudioService before onHandleIntent broadcasts.
		 */
		private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
			Playlist playlist = null;
			
			ioTask = new Playlist.PlaylistLoader();
			if (null == ioTask)
				return playlist;			
			
			try {
				// Taken before open so the age does not include the time spent opening the file.
				final long now = System.currentTimeMillis();
				ioTask.open(this, filename);
				if (ioTask.isCancelled() || ioTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// With maxAgeMillis 3,600,000 and a file modified 5,000,000 ms ago, the age
				// exceeds the limit and the playlist is STALE; a negative age, from a modification
				// time later than now, is also STALE.
				final long age = now - ioTask.lastModified;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = ioTask.load(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
			
			return playlist;
		}
		
		/**
		 * Reads the persisted status so other components can check it without a service instance;
		 * returns UNKNOWN when nothing was stored yet, and valueOf throws IllegalArgumentException
		 * if the stored text is not a PlaylistStatus name.
		 */
		static PlaylistStatus readStatus(final ContextWrapper context) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
			final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
			if (null != settings) {
				if (settings.contains(STATUS)) {
				    status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
				}
			}
			
			return status;
		}

		/**
		 * Equals the shared leading part of the ACTION and BROADCAST constants, not of the EXTRA
		 * keys.
		 */
		public static String getPackagePrefix() {
			return "com.brirenex.trlingtndungoffln.Audioplayer_1589092053_77901a8629.PlaylistManager.";
		}
		
		static void setCurrentPlaylist(final Playlist p) { currentPlaylist = p; }
		
		/*
		 * Saves the playlist to the given file and broadcasts either
		 * PLAYLIST_SAVED or an error.
		 */
		private void savePlaylist(final Playlist p, final String filename) {
			// Status is set before broadcastError because the error broadcast sends the current
			// status as its EXTRA_STATUS.
			if ((null == p) || (null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;				
			}
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is built around the playlist to write and stored in ioTask, where
			// onDestroy leaves it alone while status is SAVING.
			ioTask = new Playlist.PlaylistLoader(p);
			if (null == ioTask)
				return;
			
			try {
				ioTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);				
				broadcastError(filename, null);				
			}		
			
			return;
		}
		
		/**
		 * The field is updated first for this service's own broadcasts, then persisted for the
		 * static readers.
		 */
		private void setStatus(final PlaylistStatus status) {
			this.status = status;
			saveStatus(STATUS, status);
		}
		
		private void broadcastPlaylistSaved(final String filename) {			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		
		private void saveStatus(final String statusName, final PlaylistStatus status) {
			final SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
			if (null != settings) {
				final SharedPreferences.Editor editor = settings.edit();
				if (null != editor) {
					editor.putString(statusName, status.name());
				    // commit writes synchronously, so a readStatus call right after setStatus sees
				    // the new value.
				    editor.commit();
				}
			}
		}
		
		/**
		 * Sends the current status field, so callers must call setStatus before this; filename and
		 * playlist id extras are added only when non-null.
		 */
		private void broadcastError(final String filename, final String playlistId) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			if (null != filename)
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			if (null != playlistId)
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		static Playlist getCurrentPlaylist() { return currentPlaylist; }
		
		/**
		 * These helpers read the persisted status, not the field, so they work from any component
		 * holding a ContextWrapper.
		 */
		static boolean isExpanding(final ContextWrapper context) {
			return (PlaylistStatus.EXPANDING == readStatus(context));			
		}

		static boolean isLoadingOrExpanding(final ContextWrapper context) {
			final PlaylistStatus status = readStatus(context);
			
			return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
		}

		static boolean isSavingOrExpanding(final ContextWrapper context) {
			final PlaylistStatus status = readStatus(context);
			
			return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
		}

		@Override
		public void onCreate() {
			super.onCreate();
			// Created before any intent is handled, since every result path sends through it.
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.app.IntentService#onDestroy()
		 */
		@Override
		public void onDestroy() {	
			// A running or pending load is marked cancelled, but not while status is SAVING, so an
			// in-progress save is left to run.
			if ((PlaylistStatus.SAVING != status) && (null != ioTask) &&
					(ioTask.isRunning() || ioTask.isPending())) {
				ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ((null != expander) && (expander.isRunning() || expander.isPending()))
				expander.cancel();
			
			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(final Intent intent) {
			if (null == intent)
				return;
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a 24-hour limit, 24*3600*1000 = 86,400,000 ms;
				// buildLoadIntent always sends 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked before the result, so a cancel arriving during the load
				// reports CANCELLED_LOADING even when a playlist came back.
				final Playlist p = loadPlaylist(filename, maxAgeMillis);
			
				// loading was cancelled in the meantime
				if (cancelled || ((null != ioTask) && ioTask.isCancelled()) || 
						((null != expander) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}				

				if (null != p) {
					// transmit newly loaded playlist
					if (null != p) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so a receiver calling getCurrentPlaylist gets
						// the new playlist.
						currentPlaylist = p;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
					
				} else {				
					// tell the receivers that the playlist could not be loaded
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed: NOT_FOUND, STALE or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;		
				}
			}
			
			// Builds a new playlist from the current one plus four parallel string-array
			// resources, then saves it if asked.
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				
				final Playlist original = currentPlaylist;
				if (null == original) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = original.id;
				
				// Receive the resource IDs for files, titles, descriptions and type-names collections
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test and is then
				// rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;

				// if the service has been cancelled in the mean time,
				// don't continue the expansion procedure
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
					broadcastError(null, original.id);
					return;
				}
				
				else if (null == original)
					expanded = null;
				
				else {						
					final Resources resources = getResources();
					if (null != resources) {

						// Assigned to the field before expanding so a cancel intent arriving
						// meanwhile can reach it.
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (null != expander) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

							// Metadata not taken from the resources is copied from the original
							// playlist.
							expander.description = original.description;
							expander.annotation = original.annotation;
							expander.creator = original.creator;
							expander.image = original.image;
							expanded = expander.expand(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}

				// expansion was cancelled in the meantime
				if ((null != expander) && expander.isCancelled()) {
					// A cancel during expansion wins over the result, so no EXPANDED broadcast is
					// sent for it.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
					broadcastError(null, playlistId);
					return;	
				}
				
				if (null == expanded) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);				
					broadcastError(null, playlistId);
					return;	
				}
				
				else {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the expanded playlist before receivers are told about it.
					AudioService.onPlaylistExpanded(expanded);
					
					// transmit expanded playlist
					if (null != expanded) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Runs within the same request, so status moves from EXPANDED to SAVING and
					// then SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);
				}
				
				return;				
			}
			
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);				
				return;				
			}
			
			if (ACTION_CANCEL.equals(action)) {
				// Nothing left to do here; the cancellation took effect in onStartCommand.
				return;				
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// if a cancellation is received, it is necessary to 
			// cancel ioTask before calling the super method, which will 
			// pass on the intent for handling.
			if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
				// Done here because onStartCommand runs on the main thread at once, while
				// onHandleIntent would see this intent only after the running request finished.
				cancelled = true;
				
				if (null != ioTask)
					ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				if (null != expander)
					expander.cancel();
				// stopSelf without a start id ends the service even if other intents are still
				// queued.
				stopSelf();
			}
			
			return super.onStartCommand(intent, flags, startId);			
		}
	}
