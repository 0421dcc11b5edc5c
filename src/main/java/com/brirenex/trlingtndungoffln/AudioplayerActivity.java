/*
 * Joins three parts through local broadcasts. PlaylistManager loads the playlist file, or has one
 * built from resource arrays when it can't. AudioService plays the listed tracks. The bound
 * AudioCacheService downloads and deletes offline copies. The screen keeps no player state beyond
 * the last state broadcast, and it redraws every row whenever the cache reports anything. Track
 * info is fetched on Downloader's thread and shown through dialogs 3 and 2, with static helpers
 * building the text.
 */
package com.brirenex.trlingtndungoffln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays them through AudioService and shows a
 * track's info in dialog 2 after fetching it with Downloader (dialog 3 meanwhile).
 */
public class AudioplayerActivity extends Activity {
    /**
     * Named in both the load and the expand request.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String PLAYLIST_ID = "audioplayer";
    /** The offline cache's index file, the AudioCacheService registry's name for its map. */
    static final String AUDIO_CACHE_FILE = "audio_cache.json";
    /**
     * Prefixes of AudioCacheService's action, broadcast and extra names, joined to names such as
     * "START", "DOWNLOADED" or "FROM_URI".
     */
    private static final String CACHE_ACTION = "com.sampleapps.trlingtndungoffln.AudioCache.action.";
    private static final String CACHE_BROADCAST = "com.sampleapps.trlingtndungoffln.AudioCache.broadcast.";
    private static final String CACHE_EXTRA = "com.sampleapps.trlingtndungoffln.extra.";

    /**
     * The info fields are read by updateTrackInfo; this class itself never assigns them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Only ever set to false here, when a new request starts.
     */
    boolean trackInfoReady;
    String errorMessage;

    /** The text dialog 2 shows, put together by updateTrackInfo. */
    private String infoText = "";
    /** The track whose info is being fetched; null when no request is pending. */
    private AudioItem infoRequest;

    /**
     * The rows shown, copied from the current playlist on each load or expand.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView nowPlaying;
    /**
     * Copies of AudioService's last state broadcast, -1 and false before any.
     */
    private int playingIndex = -1;
    private boolean isPlaying;

    /**
     * A single receiver for playlist, player and cache broadcasts, which all share one filter.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.columns)));
        list.setAdapter(adapter);
        ((LinearLayout) findViewById(R.id.player)).addView(list,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // With nothing playing, PLAY goes out with index -1, so no index extra is sent and the
        // service uses its own index. A paused track resumes.
        findViewById(R.id.play_pause).setOnClickListener(v -> control(
                playingIndex >= 0 && isPlaying ? AudioService.ACTION_PAUSE : AudioService.ACTION_PLAY, playingIndex));
        // -1 sends no index, so the service steps from its own current index.
        findViewById(R.id.previous).setOnClickListener(v -> control(AudioService.ACTION_PREVIOUS, -1));
        findViewById(R.id.next).setOnClickListener(v -> control(AudioService.ACTION_NEXT, -1));

        final IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.BROADCAST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_STATE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds the cache's broadcasts to the filter before it is registered, then starts and binds
        // the cache service.
        startCache(filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Started after the receiver is registered, so the load's outcome can't be missed.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Unbinding leaves the started cache service running.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void onBroadcast(Intent intent) {
        final String action = intent.getAction();
        // Both replace the whole list with PlaylistManager's current playlist; an absent playlist
        // empties it.
        if (PlaylistManager.BROADCAST_LOADED.equals(action) || PlaylistManager.BROADCAST_EXPANDED.equals(action)) {
            final Playlist playlist = PlaylistManager.getCurrentPlaylist();
            tracks.clear();
            if (playlist != null) {
                tracks.addAll(playlist.tracks);
            }
            adapter.notifyDataSetChanged();
        } else if (PlaylistManager.BROADCAST_NOT_LOADED.equals(action)
                || (PlaylistManager.BROADCAST_ERROR.equals(action)
                && PlaylistStatus.ERROR_LOADING.name().equals(intent.getStringExtra(PlaylistManager.EXTRA_STATUS)))) {
            // No saved playlist, or it couldn't be read: an empty one is set and expanded from the
            // resource arrays. Other errors leave the list as it is.
            PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
            startService(PlaylistManager.createExpandIntent(this, PLAYLIST_FILE, R.array.files, R.array.titles,
                    R.array.descriptions, R.array.track_types));
        } else if (AudioService.BROADCAST_STATE.equals(action)) {
            // Missing extras give index -1 and not playing.
            playingIndex = intent.getIntExtra(AudioService.EXTRA_INDEX, -1);
            isPlaying = intent.getBooleanExtra(AudioService.EXTRA_PLAYING, false);
            final String error = intent.getStringExtra(AudioService.EXTRA_ERROR);
            if (error != null) {
                // An error message wins. An index outside the list leaves the old text.
                nowPlaying.setText(getString(R.string.unable_to_play, error));
            } else if (playingIndex >= 0 && playingIndex < tracks.size()) {
                nowPlaying.setText(getString(isPlaying ? R.string.playing : R.string.paused,
                        tracks.get(playingIndex).title));
            }
        } else if (action != null && action.startsWith(CACHE_BROADCAST)) {
            onCacheBroadcast(intent);
        }
    }

    // The offline cache (AudioCacheService): each row's Download (Cancel while downloading) and
    // Delete, and the outcome in now_playing.

    /** Bound AudioCacheService; null until connected. */
    AudioCacheService cacheService;
    private final CacheConnection cacheConnection = new CacheConnection();

    private void startCache(IntentFilter filter) {
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE"}) {
            filter.addAction(CACHE_BROADCAST + name);
        }
        // Started as well as bound, so it outlives the screen while downloading; START does
        // nothing more.
        final Intent intent = new Intent(CACHE_ACTION + "START", null, this, AudioCacheService.class);
        startService(intent);
        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    private void onCacheBroadcast(Intent intent) {
        // The name after the prefix, such as "DOWNLOADED".
        final String action = intent.getAction().substring(CACHE_BROADCAST.length());
        final String key = intent.getStringExtra(CACHE_EXTRA + "FROM_URI");
        String title = key;
        // The last match wins. An unknown key shows as itself, and a missing FROM_URI gives a null
        // title.
        for (AudioItem item : tracks) {
            if (item.url.equals(key)) {
                title = item.title;
            }
        }
        if ("DOWNLOADED".equals(action)) {
            nowPlaying.setText(getString(R.string.cache_downloaded, title));
        } else if ("ALREADY_IN_CACHE".equals(action)) {
            nowPlaying.setText(getString(R.string.cache_already_downloaded, title));
        } else if ("DELETED".equals(action)) {
            nowPlaying.setText(getString(R.string.cache_deleted, title));
        } else if ("ERROR".equals(action)) {
            // Without ERROR_MESSAGE, FILE is the message; both are empty when a cache file isn't
            // there yet, which is no error to show.
            final String message = intent.getStringExtra(CACHE_EXTRA + "ERROR_MESSAGE");
            final String file = intent.getStringExtra(CACHE_EXTRA + "FILE");
            if (message != null || (file != null && file.length() > 0)) {
                nowPlaying.setText(getString(R.string.cache_error, message != null ? message : file));
            }
        }
        // Every cache broadcast, DOWNLOADING and STATUS_CHANGE included, redraws all rows, so
        // Download/Cancel and Delete follow the cache.
        adapter.notifyDataSetChanged();
    }

    private boolean isDownloading(AudioItem item) {
        // Before the service connects, nothing counts as downloading.
        final CacheItem.State state = cacheService != null ? cacheService.getItem(item.url).state : null;
        return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
    }

    /** Download, or cancel while downloading. */
    private void download(AudioItem item) {
        if (cacheService == null) {
            return;
        }
        if (isDownloading(item)) {
            cacheService.cancelDownload(item.url);
        } else {
            cacheService.download(item.url);
        }
        adapter.notifyDataSetChanged();
    }

    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof ServiceBinder)) {
                return;
            }
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at this screen's cache file, the same name AudioService looks its
            // map up under.
            cacheService.setCurrentFile(AUDIO_CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies, not on unbind. Rows then behave as if there
            // were no cache.
            cacheService = null;
        }
    }

    private void control(String action, int index) {
        final Intent intent = new Intent(action, null, this, AudioService.class);
        // -1 stands for no index.
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_INDEX, index);
        }
        startService(intent);
    }

    /**
     * Shows dialog 3 and fetches the track; TrackInfoDownloadListener hands the result to
     * handleTrackResult.
     */
    void showTrackInfo(AudioItem item) {
        infoRequest = item;
        trackInfoReady = false;
        showDialog(3);
        // nanoTime gives each request its own file in the cache folder, deleted once a fetched
        // file has been read.
        final File target = new File(getCacheDir(), "info-" + System.nanoTime());
        new Downloader(item.url, target, new TrackInfoDownloadListener(this, item)).start();
    }

    /**
     * Runs on Downloader's thread: reads the fetched file's tags there, then shows them on the
     * main thread.
     */
    static void handleTrackResult(AudioplayerActivity activity, AudioItem item, TrackResult result) {
        if (!result.isSuccessful()) {
            activity.runOnUiThread(new TrackInfoFailureToast(activity));
            return;
        }
        // Tags are read here, off the main thread; null means none could be read.
        final TrackInfo info = TrackInfo.read(result.file);
        // Deleted before anything is shown, whatever was found.
        result.file.delete();
        if (info != null) {
            activity.runOnUiThread(() -> new TrackInfoDialogCallback(activity, item).onTrackInfo(info));
        } else {
            activity.runOnUiThread(new NoTrackInfoRunnable(activity, item));
        }
    }

    /** Puts the info fields into dialog 2's text, one line each that is not empty. */
    static void updateTrackInfo(AudioplayerActivity activity) {
        final StringBuilder text = new StringBuilder();
        final int[] labels = {R.string.info_title, R.string.info_artist, R.string.info_album,
                R.string.info_genre, R.string.info_comment, R.string.info_description};
        final String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription};
        for (int i = 0; i < labels.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                // Example: with only title and album set, the text is two lines, each label filled
                // with its value, joined by one newline. With nothing set there is no text at all.
                text.append(text.length() > 0 ? "\n" : "").append(activity.getString(labels[i], values[i]));
            }
        }
        // Takes effect only when dialog 2 is next built; clearTrackInfoDialog forces that.
        activity.infoText = text.toString();
    }

    static void stopTrackInfoRequest(AudioplayerActivity activity) {
        activity.infoRequest = null;
    }

    /** Drops the dialog 2 shown before, so showDialog(2) builds it with the new text. */
    static void clearTrackInfoDialog(AudioplayerActivity activity) {
        // Drops the kept dialog instance, so onCreateDialog runs again and reads infoText.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // Built with the infoText of that moment and reused by showDialog until it is removed.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The position is read at click time, since the bound position can change after list
            // updates.
            holder.itemView.setOnClickListener(v -> control(AudioService.ACTION_PLAY, holder.getAdapterPosition()));
            holder.info.setOnClickListener(v -> showTrackInfo(item));
            // Chosen at bind time, so the label changes only on a redraw, which every cache
            // broadcast brings.
            holder.download.setText(isDownloading(item) ? R.string.cancel_download : R.string.download);
            holder.download.setOnClickListener(v -> download(item));
            // Enabled only for an entry whose download is complete, and never before the service
            // connects.
            holder.delete.setEnabled(cacheService != null && cacheService.isCached(item.url));
            holder.delete.setOnClickListener(v -> {
                if (cacheService != null) {
                    // The row updates on the next cache broadcast.
                    cacheService.deleteItem(item.url);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Looks up each row's views once, when the holder is made.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View info;
        final TextView download;
        final View delete;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            info = view.findViewById(R.id.info);
            download = view.findViewById(R.id.download);
            delete = view.findViewById(R.id.delete);
        }
    }
}
