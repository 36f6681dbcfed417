package com.fennorex.locko.music;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist: an id, a name, four maps of strings and its tracks.
 *
 * @see PlaylistStorage
 * @see PlaylistExpander
 */
public class Playlist {

    /** One track of a playlist. */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public Map<String, String> attributes = new HashMap<>();
    public Map<String, String> settings = new HashMap<>();
    public Map<String, String> options = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();
    public List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist a storage has loaded.
     * @param storage a storage whose load has finished.
     * @param context not used.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        Playlist loaded = storage.playlist;
        id = loaded.id;
        name = loaded.name;
        attributes = loaded.attributes;
        settings = loaded.settings;
        options = loaded.options;
        extras = loaded.extras;
        tracks = loaded.tracks;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private storage. The file holds
     * the time of saving, the id, the name, the four maps and the tracks.
     */
    public static class PlaylistStorage {

        public enum StorageState { PENDING, RUNNING, CANCELLED, DISPOSED, DONE }

        /** Set to CANCELLED from another thread, hence volatile. */
        public volatile StorageState state = StorageState.PENDING;

        /** The time stored with the playlist, in milliseconds since the epoch. */
        public long timestamp;

        /** The playlist to save, or the one loaded. */
        private Playlist playlist;

        /** Creates a storage to load a playlist with. */
        public PlaylistStorage() {
        }

        /** Creates a storage to save the given playlist with. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Reads the playlist from the given file. Returns without reading further when cancelled.
         * @throws java.io.FileNotFoundException if the file does not exist.
         * @throws IOException if the file cannot be read or is corrupt.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StorageState.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                readMap(in, loaded.attributes);
                readMap(in, loaded.settings);
                readMap(in, loaded.options);
                readMap(in, loaded.extras);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
            }
            state = StorageState.DONE;
        }

        /** Writes the playlist to the given file, with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeMap(out, playlist.attributes);
                writeMap(out, playlist.settings);
                writeMap(out, playlist.options);
                writeMap(out, playlist.extras);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            }
            state = StorageState.DONE;
        }

        private static void readMap(DataInputStream in, Map<String, String> map) throws IOException {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                map.put(in.readUTF(), in.readUTF());
            }
        }

        private static void writeMap(DataOutputStream out, Map<String, String> map) throws IOException {
            out.writeInt(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                writeString(out, entry.getKey());
                writeString(out, entry.getValue());
            }
        }

        /** Writes null as an empty string. */
        private static void writeString(DataOutputStream out, String s) throws IOException {
            out.writeUTF(s == null ? "" : s);
        }
    }

    /**
     * Builds a playlist with the given id, name and maps and one track for each entry of the
     * arrays given to addTracks.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        /** Set to CANCELLED from another thread, hence volatile. */
        public volatile ExpanderState state = ExpanderState.PENDING;

        public Map<String, String> attributes = new HashMap<>();
        public Map<String, String> settings = new HashMap<>();
        public Map<String, String> options = new HashMap<>();
        public Map<String, String> extras = new HashMap<>();

        private final String id;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Sets the tracks' fields: entry i of each array makes track i. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the new playlist, or null when the arrays are missing or of different lengths,
         * or when cancelled.
         */
        public Playlist expand() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            if (files == null || titles == null || descriptions == null || trackTypes == null
                    || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = ExpanderState.DONE;
                return null;
            }
            Playlist expanded = new Playlist(id, name);
            expanded.attributes = attributes;
            expanded.settings = settings;
            expanded.options = options;
            expanded.extras = extras;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = ExpanderState.DONE;
            return expanded;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
