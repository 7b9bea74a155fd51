/*
 * Holds a playlist's metadata and tracks, and offers two ways to fill one. PlaylistBuilder appends
 * tracks from parallel string arrays and copies its metadata in at build. PlaylistFile reads and
 * writes a binary file. Both expose a volatile state and a cancel request, so another thread can
 * stop them between tracks.
 */
package com.cydemex.sounds_muzik.justinbieber;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, metadata and tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    /** One track of a playlist */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes the playlist that a loaded file holds.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        this(file.playlist.id, file.playlist.name);
        description = file.playlist.description;
        author = file.playlist.author;
        category = file.playlist.category;
        artwork = file.playlist.artwork;
        // addAll copies references, so both lists share the same Track objects, whose fields are
        // final.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * Builds a playlist from string arrays of track data. addTracks stops between tracks once a
     * cancel is requested.
     */
    public static class PlaylistBuilder {

        public enum PlaylistBuilderState { PENDING, RUNNING, BUILT }

        /**
         * Volatile because PlaylistManager.onDestroy reads it on the main thread while the worker
         * thread sets it.
         */
        public volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;
        public String description;
        public String author;
        public String category;
        public String artwork;
        private final Playlist playlist;
        private volatile boolean cancelRequested;

        public PlaylistBuilder(final String id, final String name) {
            playlist = new Playlist(id, name);
        }

        // Add one track per index of the four arrays
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] trackTypes) {
            state = PlaylistBuilderState.RUNNING;
            // Only the shortest length counts: arrays of lengths 5, 5, 4 and 5 give four tracks,
            // at indexes 0 to 3.
            final int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, trackTypes.length));
            // Cancel is checked before each track, so the tracks already added stay and state
            // remains RUNNING.
            for (int i = 0; i < count && !cancelRequested; i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // build ignores cancelRequested, so a cancelled builder still reaches BUILT and
            // returns its own playlist object, not a copy.
            state = PlaylistBuilderState.BUILT;
            return playlist;
        }

        public void requestCancel() {
            cancelRequested = true;
        }

        public boolean isCancelRequested() {
            return cancelRequested;
        }
    }

    /**
     * A playlist as stored in the app's private file of a name, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, CANCEL_REQUESTED, CANCELLED, DONE }

        // First field of a playlist file
        private static final String HEADER = "Playlist 1";

        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        public long savedAtMillis;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelRequested() {
            return PlaylistFileState.CANCEL_REQUESTED == state;
        }

        // Read the file; a load stops when a cancel is requested
        public void load(final Context context, final String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a cancel requested earlier stays visible. The
            // header and metadata are still read, and if there is at least one track, the first
            // track check stops the load.
            if (PlaylistFileState.PENDING == state)
                state = PlaylistFileState.RUNNING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                if (!HEADER.equals(in.readUTF()))
                    throw new IOException("Not a playlist file: " + filename);
                // After the header come the save time as a long, six UTF strings (id, name,
                // description, author, category, artwork), a track count, then four strings per
                // track, in the order save writes them.
                savedAtMillis = in.readLong();
                // Java evaluates arguments left to right, so the id is read before the name.
                final Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.description = in.readUTF();
                loaded.author = in.readUTF();
                loaded.category = in.readUTF();
                loaded.artwork = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // Returning inside try still closes the stream, drops the tracks read so far
                    // and keeps the previous playlist.
                    if (isCancelRequested()) {
                        state = PlaylistFileState.CANCELLED;
                        return;
                    }
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
            }
            // A cancel that arrives after the last track leaves playlist set but state at
            // CANCEL_REQUESTED.
            if (!isCancelRequested())
                state = PlaylistFileState.DONE;
        }

        // Write the playlist with the current time
        public void save(final Context context, final String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            // The time is set before writing, so savedAtMillis changes even when the write fails.
            // An IOException also leaves state at RUNNING.
            savedAtMillis = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(HEADER);
                out.writeLong(savedAtMillis);
                // writeUTF cannot take null, so a null becomes an empty string and loads back as
                // one.
                for (String text : new String[] {playlist.id, playlist.name, playlist.description,
                        playlist.author, playlist.category, playlist.artwork})
                    out.writeUTF(text != null ? text : "");
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks)
                    for (String text : new String[] {track.file, track.title, track.description, track.type})
                        out.writeUTF(text != null ? text : "");
            }
            state = PlaylistFileState.DONE;
        }
    }

}
