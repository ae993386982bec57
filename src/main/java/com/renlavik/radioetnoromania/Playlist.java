package com.renlavik.radioetnoromania;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, its shuffle and repeat modes and the playback
 * state shown in its rows.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /** Where a playlist comes from. */
  public enum PlaylistSource { AUTOMATIC }

  /** Why the current track moves on: the user asked, or the last one ended. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  /** The activity's class name, which tells the station's playlist from the others. */
  public String id;
  public String title;
  /** The folder, under the app's assets, of the playlist's bundled tracks. */
  public String folder;
  /** What the playlist's source says of it. */
  public String description;
  public String author;
  public String genre;
  public String imageUrl;
  /** The web page of the playlist's source. */
  public String link;
  public String category;
  public String copyright;
  public String language;
  public String version;
  /** The date of the playlist's source, in milliseconds since 1970. */
  public long timestamp;
  public PlaylistSource source;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  private int currentIndex = -1;
  /** The shuffled order of the indices and where in it the current track stands. */
  private int[] order;
  private int orderPosition = -1;
  private final Random random = new Random();

  Playlist(String id, List<AudioItem> items) {
    this.id = id;
    this.items = items;
  }

  /**
   * Whether the station's track list names a remote playlist file, which its manager can expand
   * (again).
   */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesResId);
    String[] files = resources.getStringArray(filesResId);
    for (int i = 0; i < types.length && i < files.length; i++) {
      if (AudioItem.Type.of(types[i]) == AudioItem.Type.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  /** Called before a playlist is handed to the playback service; there is nothing to set up. */
  public static void prepare() {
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

  /** The address under which the cache keeps the item. */
  public String getItemUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
    orderPosition = -1;
  }

  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; uri != null && i < items.size(); i++) {
      if (uri.equals(items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /** The same playlist: the same id. */
  public boolean isSameAs(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** The very same list, not a copy of it: the screens hand their own list on to the service. */
  public boolean matches(Object other) {
    return this == other;
  }

  /**
   * Moves to the next track. In shuffle mode the tracks come in a shuffled order that holds until
   * all have played. A track that ended is played again under ONE_TRACK; the end of the list
   * starts it again under ALL_TRACKS and leaves no current track under OFF. A skip the user asks
   * for always moves on, starting the list again after its end.
   */
  public void next(AdvanceReason reason) {
    if (items.isEmpty()) {
      currentIndex = -1;
      return;
    }
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
      return;
    }
    boolean wrap = reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.OFF;
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      int position = positionInOrder() + 1;
      if (position >= order.length) {
        if (!wrap) {
          currentIndex = -1;
          return;
        }
        shuffle(-1);
        position = 0;
      }
      orderPosition = position;
      currentIndex = order[position];
    } else if (currentIndex + 1 < items.size()) {
      currentIndex++;
    } else {
      currentIndex = wrap ? 0 : -1;
    }
  }

  /** Moves to the track before the current one, in the order in which they play. */
  public void previous() {
    if (items.isEmpty()) {
      return;
    }
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      int position = positionInOrder() - 1;
      orderPosition = position < 0 ? order.length - 1 : position;
      currentIndex = order[orderPosition];
    } else {
      currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
    }
  }

  /** Where the current track stands in the shuffled order, which starts with it. */
  private int positionInOrder() {
    if (order == null || order.length != items.size() || orderPosition < 0 || order[orderPosition] != currentIndex) {
      shuffle(currentIndex);
    }
    return orderPosition;
  }

  private void shuffle(int first) {
    List<Integer> indices = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); i++) {
      if (i != first) {
        indices.add(i);
      }
    }
    Collections.shuffle(indices, random);
    if (first != -1) {
      indices.add(0, first);
    }
    order = new int[indices.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = indices.get(i);
    }
    orderPosition = first != -1 ? 0 : -1;
  }

  /**
   * Builds a playlist from a station's track list (the files, titles, descriptions and types
   * arrays of its resources). A remote playlist file in the list is fetched and replaced by its
   * entries.
   */
  public static class PlaylistExpander {
    private enum State { PENDING, RUNNING, DONE, FAILED }

    public String id;
    public String title;
    /** The folder of the playlist's bundled tracks. */
    public String name;
    public String description;
    public String author;
    public String genre;
    public String imageUrl;
    public String link;
    public String category;
    public String copyright;
    public String language;
    public String version;
    public long timestamp;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private volatile State state = State.PENDING;
    private volatile boolean cancelled;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      Resources resources = context.getResources();
      return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
          resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = State.RUNNING;
      for (int i = 0; i < files.length && !cancelled; i++) {
        String description = i < descriptions.length ? descriptions[i] : null;
        AudioItem.Type type = AudioItem.Type.of(i < types.length ? types[i] : null);
        if (type == AudioItem.Type.PLAYLIST) {
          try {
            items.addAll(fetch(files[i], description));
          } catch (IOException e) {
            state = State.FAILED;
            return this;
          }
        } else {
          items.add(new AudioItem(i < titles.length ? titles[i] : null, files[i], description, type));
        }
      }
      state = State.DONE;
      return this;
    }

    /**
     * The entries of a remote M3U playlist file: "#EXTINF:seconds,title" before each address, where
     * -1 seconds marks a live stream.
     */
    private List<AudioItem> fetch(String address, String description) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      List<AudioItem> entries = new ArrayList<AudioItem>();
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
        String entryTitle = null;
        AudioItem.Type type = AudioItem.Type.FILE;
        for (String line; (line = reader.readLine()) != null && !cancelled; ) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            String seconds = line.substring(8, comma < 0 ? line.length() : comma).trim();
            type = seconds.startsWith("-") ? AudioItem.Type.LIVE : AudioItem.Type.FILE;
            entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
          } else if (line.length() > 0 && !line.startsWith("#")) {
            entries.add(new AudioItem(entryTitle != null ? entryTitle : line, line, description, type));
            entryTitle = null;
            type = AudioItem.Type.FILE;
          }
        }
      } finally {
        connection.disconnect();
      }
      return entries;
    }

    /** The playlist, or null when a remote playlist file could not be fetched. */
    public Playlist build() {
      if (state == State.FAILED) {
        return null;
      }
      Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
      playlist.title = title;
      playlist.folder = name;
      playlist.description = description;
      playlist.author = author;
      playlist.genre = genre;
      playlist.imageUrl = imageUrl;
      playlist.link = link;
      playlist.category = category;
      playlist.copyright = copyright;
      playlist.language = language;
      playlist.version = version;
      playlist.timestamp = timestamp;
      playlist.source = source;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }

    public void cancel() {
      cancelled = true;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isPending() {
      return state == State.PENDING;
    }

    public boolean isRunning() {
      return state == State.RUNNING;
    }
  }

  /** Saves a playlist to, and loads it from, a JSON file in the app's files folder. */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLING, CANCELLED }

    public volatile LoaderState state = LoaderState.PENDING;
    /** When the loaded file was saved, in milliseconds since 1970. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /** Reads the file; null when the load is cancelled. */
    public Playlist load(Context context, String fileName) throws IOException {
      if (state == LoaderState.CANCELLING) {
        state = LoaderState.CANCELLED;
        return null;
      }
      state = LoaderState.RUNNING;
      try {
        JSONObject json = new JSONObject(read(context.openFileInput(fileName)));
        if (state == LoaderState.CANCELLING) {
          state = LoaderState.CANCELLED;
          return null;
        }
        timestamp = json.getLong("timestamp");
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
          JSONObject entry = array.getJSONObject(i);
          AudioItem item = new AudioItem(entry.optString("title", null), entry.getString("uri"),
              entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
          item.artist = entry.optString("artist", null);
          item.album = entry.optString("album", null);
          item.year = entry.optString("year", null);
          items.add(item);
        }
        playlist = new Playlist(json.optString("id", null), items);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.genre = json.optString("genre", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.link = json.optString("link", null);
        playlist.category = json.optString("category", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.language = json.optString("language", null);
        playlist.version = json.optString("version", null);
        playlist.timestamp = json.optLong("date");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        state = LoaderState.DONE;
        return playlist;
      } catch (FileNotFoundException e) {
        state = LoaderState.FAILED;
        throw e;
      } catch (JSONException | IllegalArgumentException e) {
        state = LoaderState.FAILED;
        throw new IOException("Unreadable playlist file " + fileName, e);
      }
    }

    /** The loaded playlist. */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    public void save(Context context, String fileName) throws IOException {
      state = LoaderState.RUNNING;
      try {
        JSONObject json = new JSONObject();
        json.put("timestamp", System.currentTimeMillis());
        json.put("id", playlist.id);
        json.put("title", playlist.title);
        json.put("folder", playlist.folder);
        json.put("description", playlist.description);
        json.put("author", playlist.author);
        json.put("genre", playlist.genre);
        json.put("imageUrl", playlist.imageUrl);
        json.put("link", playlist.link);
        json.put("category", playlist.category);
        json.put("copyright", playlist.copyright);
        json.put("language", playlist.language);
        json.put("version", playlist.version);
        json.put("date", playlist.timestamp);
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("currentIndex", playlist.getCurrentIndex());
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
              .put("description", item.description).put("type", item.type.name())
              .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", array);
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes(Charset.forName("UTF-8")));
        } finally {
          out.close();
        }
        state = LoaderState.DONE;
      } catch (JSONException e) {
        state = LoaderState.FAILED;
        throw new IOException(e);
      } catch (IOException e) {
        state = LoaderState.FAILED;
        throw e;
      }
    }

    private static String read(InputStream in) throws IOException {
      try {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        for (String line; (line = reader.readLine()) != null; ) {
          text.append(line).append('\n');
        }
        return text.toString();
      } finally {
        in.close();
      }
    }

    public boolean isCancelling() {
      return state == LoaderState.CANCELLING;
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

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }
  }
}
