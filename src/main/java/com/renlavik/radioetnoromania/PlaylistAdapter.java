package com.renlavik.radioetnoromania;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a station's track list, in the row layout the station passes: each shows its track's
 * title and, on the current track, the playback state. A tap reports the row to the click
 * listener; a long press builds the row's context menu through the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  public interface TrackMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  /** The cache map that the station screens switch the audio cache to. */
  private static final String CACHE_FILE = "audio_cache.dat";

  private final Activity activity;
  private final TrackClickListener clickListener;
  private final TrackMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;

  public PlaylistAdapter(Activity activity, TrackClickListener clickListener, TrackMenuListener menuListener,
      Playlist playlist, int rowLayout) {
    this.activity = activity;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new RowHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    CacheItem cached = cacheItem(item);
    if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
      holder.state.setText(playlist.playbackState.name());
    } else {
      holder.state.setText(cached != null && cached.state != CacheItem.CacheState.NONE && cached.state != CacheItem.CacheState.READY ? cached.state.name() : "");
    }
  }

  /** The audio cache's entry for the item, null when it has none. */
  private static CacheItem cacheItem(AudioItem item) {
    AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
    return cache != null && item.uri != null && cache.isDownloaded(item.uri) ? cache.getItem(item.uri) : null;
  }

  /**
   * Offers the cache and playback actions that the screens handle in groups 11 to 19, each where
   * its handler acts: downloads and the queue for a recorded file, pause and stop for the track
   * that plays, removal for a file in the cache.
   */
  private void addCacheActions(ContextMenu menu, int index) {
    AudioItem item = getItem(index);
    if (item == null) {
      return;
    }
    CacheItem cached = cacheItem(item);
    boolean inCache = cached != null && (cached.cached || cached.state == CacheItem.CacheState.DOWNLOADED);
    boolean recorded = item.isDownloadable() && !item.type.isLiveStream();
    AudioService.PlaybackState state = playlist.isCurrentIndex(index) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
    if (recorded && !inCache) {
      menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
      if (cached == null || (cached.state != CacheItem.CacheState.QUEUED && cached.state != CacheItem.CacheState.DOWNLOADING)) {
        menu.add(12, index, 0, R.string.audio_context_menu_add_to_queue);
      }
    }
    if (cached != null && cached.state == CacheItem.CacheState.QUEUED) {
      menu.add(13, index, 0, R.string.audio_context_menu_remove_from_queue);
    }
    if (state == AudioService.PlaybackState.Paused) {
      menu.add(15, index, 0, R.string.audio_context_menu_resume);
    } else if (state == AudioService.PlaybackState.Stopped) {
      menu.add(14, index, 0, R.string.audio_context_menu_play);
    }
    if (state == AudioService.PlaybackState.Playing) {
      menu.add(16, index, 0, R.string.audio_context_menu_pause);
    }
    if (state != AudioService.PlaybackState.Stopped) {
      menu.add(17, index, 0, R.string.audio_context_menu_stop);
    }
    if (recorded && (inCache || state != AudioService.PlaybackState.Stopped)) {
      menu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
    }
    if (inCache) {
      menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
    }
  }

  class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
      View.OnCreateContextMenuListener {
    final TextView title;
    final TextView state;

    RowHolder(View row) {
      super(row);
      title = (TextView) row.findViewById(R.id.row_title);
      state = (TextView) row.findViewById(R.id.row_state);
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
      addCacheActions(menu, getAdapterPosition());
    }
  }
}
