/*
 * Holds a playlist's metadata and a read-only track list, plus two ways to build one.
 * PlaylistLoader works in two steps: open reads the raw text and the file's modification time,
 * then load parses that text into a new Playlist. Its save writes the same JSON shape back from
 * the playlist it was built with. PlaylistExpander appends tracks from parallel string arrays, and
 * build copies them into a Playlist. Both keep volatile state that other threads can poll, and
 * both return null instead of a playlist once cancelled.
 */
package com.brirenex.trlingtndungoffln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files
 * directory; PlaylistExpander builds it from the string-array resources.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String annotation;
    public String creator;
    public String image;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title) {
        // The tracks start as an empty list wrapped read-only, so a playlist made this way never
        // has tracks.
        this(id, title, new ArrayList<AudioItem>());
    }

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // The wrapper is a read-only view, not a copy, so later changes to the passed list still
        // show through. This is why build passes a fresh ArrayList.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads and writes one playlist file. open only reads the file and its modification time, so
     * the caller can check the age before load parses it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so other threads see state changes when they poll. This class never sets
         * CANCELLED itself; only code that assigns this public field can, and then open and load
         * do nothing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds as File.lastModified gives them. It is set only after open has found the
         * file, so it stays 0 until then.
         */
        public long lastModified;
        private final Playlist playlist;
        private String content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean hasFailed() { return state == LoaderState.FAILED; }

        /**
         * Throws FileNotFoundException when the file is missing.
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            final File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                content = out.toString(StandardCharsets.UTF_8.name());
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        /**
         * Parses what open read. Returns null when cancelled or not opened.
         */
        public Playlist load(Context context) throws IOException {
            if (isCancelled() || content == null) {
                return null;
            }
            try {
                final JSONObject json = new JSONObject(content);
                // The tracks and id keys are required: getJSONArray and getString throw
                // JSONException when either is absent, which fails the load. Every other key is
                // optional.
                final JSONArray items = json.getJSONArray("tracks");
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    // optString without a fallback gives an empty string for a missing key. So a
                    // track saved with a null title comes back with the title "".
                    tracks.add(new AudioItem(item.optString("title"), item.optString("description"),
                            item.optString("url"), item.optString("type")));
                }
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("title"), tracks);
                // The null fallback keeps absent metadata null. Because put with a null value
                // leaves the key out, a null description saved by save also loads back as null.
                loaded.description = json.optString("description", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.creator = json.optString("creator", null);
                loaded.image = json.optString("image", null);
                state = LoaderState.FINISHED;
                return loaded;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException(ex);
            }
        }

        /**
         * Reads the playlist given to the constructor, so only a loader built with one can save.
         * Cancellation is not checked here.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("annotation", playlist.annotation);
                json.put("creator", playlist.creator);
                json.put("image", playlist.image);
                final JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("description", track.description)
                            .put("url", track.url).put("type", track.type));
                }
                json.put("tracks", items);
                try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException | IOException ex) {
                state = LoaderState.FAILED;
                // Callers only ever see IOException: an IOException is rethrown as it is, and a
                // JSONException is wrapped.
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays: one track per file, with the title, description and
     * type at the same index.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String annotation;
        public String creator;
        public String image;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel from another thread reaches the expand loop and any pollers.
         * isPending is true whenever no expand is running and neither build nor cancel has
         * happened, including between expand and build.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean finished;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() { return !running && !finished && !cancelled; }
        public boolean isRunning() { return running; }
        public boolean isCancelled() { return cancelled; }

        public void cancel() {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // cancelled is checked before each track, so a cancel stops expansion between tracks
            // and keeps the tracks already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // The other arrays may be shorter than files. A missing title falls back to the
                // file name, and a missing description or type falls back to "". For files {a.mp3,
                // b.mp3} and titles {"A"}, the second track gets the title "b.mp3".
                tracks.add(new AudioItem(i < titles.length ? titles[i] : files[i],
                        i < descriptions.length ? descriptions[i] : "", files[i],
                        i < trackTypes.length ? trackTypes[i] : ""));
            }
            running = false;
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        public Playlist build() {
            // finished is set even when cancelled, so isPending stays false after any build call.
            finished = true;
            if (cancelled) {
                return null;
            }
            // The copy keeps later expand calls, which go on appending to tracks, from changing a
            // playlist that is already built.
            final Playlist playlist = new Playlist(id, title, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.annotation = annotation;
            playlist.creator = creator;
            playlist.image = image;
            return playlist;
        }
    }
}
