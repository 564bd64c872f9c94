package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A radio screen's tracks, with the current track, the playback order and the repeat mode. A
 * PlaylistExpander builds it from the screen's four resource arrays (files, titles, descriptions,
 * track types), a PlaylistLoader saves it to a file and loads it back.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How the screen gets the playlist: AUTOMATIC, by itself when it starts.
     */
    public enum LoadPolicy { AUTOMATIC }

    /**
     * Why the playlist moves on: the user asked (MANUAL), or the track ended.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The same for every build of one screen's playlist, expanded or not.
     */
    public final String id;
    public final String name;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String link;
    public final String ownerClass;
    public final LoadPolicy loadPolicy;
    /**
     * The assets folder of the asset tracks; null for the assets' root.
     */
    public String folder;
    public PlaybackOrder playbackOrder;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The tracks in shuffled order, the current one first; made again when the current track is
     * set, so the next size() - 1 steps visit every other track.
     */
    private List<Integer> shuffleOrder;

    private Playlist(PlaylistExpander expander) {
        this.id = expander.id != null ? expander.id : expander.name;
        this.name = expander.name;
        this.description = expander.description;
        this.imageUrl = expander.imageUrl;
        this.author = expander.author;
        this.link = expander.link;
        this.ownerClass = expander.ownerClass;
        this.loadPolicy = expander.loadPolicy;
        this.playbackOrder = expander.playbackOrder;
        this.repeatMode = expander.repeatMode;
        this.items = new ArrayList<>(expander.items);
    }

    /**
     * Callers call it before comparing playlists; comparing needs nothing made ready.
     */
    public static void prepare() {
    }

    /**
     * True if a track of the arrays is a playlist file, which expanding turns into its entries.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(i < types.length ? types[i] : null, files[i]) == AudioItem.Type.PLAYLIST_FILE) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
        shuffleOrder = null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A build of the same playlist: the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very object.
     */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /**
     * The tracks in playback order, the current track's place in it.
     */
    private List<Integer> order() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                Collections.shuffle(order);
                if (currentIndex != -1) {
                    order.remove(Integer.valueOf(currentIndex));
                    order.add(0, currentIndex);
                }
                shuffleOrder = order;
            }
            return shuffleOrder;
        }
        return order;
    }

    /**
     * Moves to the next track of the playback order; with none yet, to the first. When a track
     * ends under ONE_TRACK it stays. Past the last track only ALL_TRACKS goes on, to the first
     * (in shuffle, of a new order); otherwise nothing moves and the result is false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        final List<Integer> order = order();
        final int place = order.indexOf(currentIndex);
        if (place + 1 < order.size()) {
            currentIndex = order.get(place + 1);
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            shuffleOrder = null;
            currentIndex = -1;
            currentIndex = order().get(0);
        } else {
            currentIndex = order.get(0);
        }
        return true;
    }

    /**
     * Moves to the track before the current one in the playback order. At the first track only
     * ALL_TRACKS goes on, to the last; otherwise nothing moves and the result is false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final List<Integer> order = order();
        final int place = order.indexOf(currentIndex);
        if (place > 0) {
            currentIndex = order.get(place - 1);
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        currentIndex = order.get(order.size() - 1);
        return true;
    }

    /**
     * The entries of a .pls playlist file ([playlist], FileN=, TitleN=), in their order.
     */
    static List<AudioItem> parsePls(String text, String description) {
        final Map<Integer, String[]> entries = new TreeMap<>();
        boolean inPlaylist = false;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("[")) {
                inPlaylist = line.equalsIgnoreCase("[playlist]");
                continue;
            }
            final int eq = line.indexOf('=');
            final String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase(Locale.US) : "";
            if (!inPlaylist || !key.matches("(file|title)\\d+")) {
                continue;
            }
            final int number;
            try {
                number = Integer.parseInt(key.replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                continue;
            }
            if (!entries.containsKey(number)) {
                entries.put(number, new String[2]);
            }
            entries.get(number)[key.startsWith("file") ? 0 : 1] = line.substring(eq + 1).trim();
        }
        final List<AudioItem> items = new ArrayList<>();
        for (String[] entry : entries.values()) {
            if (entry[0] != null && !entry[0].isEmpty()) {
                items.add(new AudioItem(entry[1], description, entry[0], AudioItem.Type.of(null, entry[0]), null, null, null));
            }
        }
        return items;
    }

    /**
     * The entries of an .m3u playlist file: each line that is not a comment is an address, and a
     * "#EXTINF:length,title" line before it gives its title.
     */
    static List<AudioItem> parseM3u(String text, String description) {
        final List<AudioItem> items = new ArrayList<>();
        String title = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                final int comma = line.indexOf(',');
                title = comma >= 0 ? line.substring(comma + 1).trim() : null;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    items.add(new AudioItem(title, description, line, AudioItem.Type.of(null, line), null, null, null));
                }
                title = null;
            }
        }
        return items;
    }

    /**
     * Builds a Playlist; as a task it can be cancelled while expand() fetches playlist files.
     */
    public static class PlaylistExpander {

        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final String id;
        /**
         * The playlist's name, which is also its id when none is given.
         */
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        /**
         * The screen that shows the playlist.
         */
        public String ownerClass;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * A playlist of the screen, which becomes its owner.
         */
        public PlaylistExpander(Context screen) {
            this(null, null);
            ownerClass = screen.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the screen's four arrays as they are: playlist files stay unexpanded.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId), false);
            return this;
        }

        /**
         * Adds the tracks, each playlist file fetched and replaced by its entries. A playlist file
         * that can't be fetched or lists no tracks fails the expansion, and build() gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addTracks(files, titles, descriptions, trackTypes, true);
            return this;
        }

        void addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean fetch) {
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return;
            }
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                final String title = i < titles.length ? titles[i] : null;
                final String description = i < descriptions.length ? descriptions[i] : null;
                final AudioItem.Type type = AudioItem.Type.of(i < trackTypes.length ? trackTypes[i] : null, files[i]);
                if (type != AudioItem.Type.PLAYLIST_FILE || !fetch) {
                    items.add(new AudioItem(title, description, files[i], type, null, null, null));
                    continue;
                }
                try {
                    final List<AudioItem> entries = fetchEntries(files[i], description);
                    if (entries.isEmpty()) {
                        state = ExpanderState.FAILED;
                    }
                    for (AudioItem entry : entries) {
                        items.add(entry.title != null ? entry
                                : new AudioItem(title, entry.description, entry.uri, entry.type, null, null, null));
                    }
                } catch (IOException e) {
                    state = ExpanderState.FAILED;
                }
            }
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
        }

        private static List<AudioItem> fetchEntries(String uri, String description) throws IOException {
            final HttpURLConnection connection = HttpHelper.openConnection(uri, null, null, 30 * 1000, 30 * 1000);
            final StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } finally {
                connection.disconnect();
            }
            return uri.toLowerCase(Locale.US).replaceFirst("[?#].*$", "").endsWith(".pls")
                    ? parsePls(text.toString(), description) : parseM3u(text.toString(), description);
        }

        /**
         * The playlist; null if the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to a file of the app's files (JSON, with the time of saving) and loads it
     * back. Setting state to CANCELLED stops a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded playlist was saved (ms since 1970).
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file: a missing one throws FileNotFoundException, one that is not a saved
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            final StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename);
                 InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                final char[] buffer = new char[8192];
                for (int n = reader.read(buffer); n > 0 && state != LoaderState.CANCELLED; n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                final JSONObject loaded = new JSONObject(text.toString());
                timestamp = loaded.getLong("timestamp");
                playlist = fromJson(loaded);
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(item.toJson());
            }
            return new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                    .put("name", playlist.name).put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("link", playlist.link).put("ownerClass", playlist.ownerClass)
                    .put("folder", playlist.folder).put("loadPolicy", playlist.loadPolicy.name())
                    .put("playbackOrder", playlist.playbackOrder.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
            expander.description = json.optString("description", null);
            expander.imageUrl = json.optString("imageUrl", null);
            expander.author = json.optString("author", null);
            expander.link = json.optString("link", null);
            expander.ownerClass = json.optString("ownerClass", null);
            expander.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
            expander.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                expander.items.add(AudioItem.fromJson(items.getJSONObject(i)));
            }
            final Playlist playlist = expander.build();
            playlist.folder = json.optString("folder", null);
            return playlist;
        }
    }
}
