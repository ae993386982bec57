/*
 * Shows a list of radio and audio tracks and keeps a control bar (play, pause, stop, seek bar,
 * time label, title) in step with AudioService, which it binds while started and sends commands to
 * as explicit intents. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio168623_PlaylistManager, whose results come back
 * as local broadcasts and are read from its static loaded-playlist slot. onStart binds the service
 * and registers three receivers, and onStop undoes all of it, so every service-dependent path must
 * tolerate a null audioService. Context-menu groups drive sound setting, sharing, track info
 * dialogs and cache downloads.
 */
package com.renlavik.radioetnoromania;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter reports taps through onTrackClick and long-presses through
 * onCreateTrackContextMenu, always as a list position into the same playlist this activity holds.
 */
public class Radio168623 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    private static boolean enabled = true;

    /**
     * Connection used by onStart and playTrack. On connect it takes the service from ServiceBinder
     * and reconciles playlists so the list and the player agree, then fires any pending autoplay
     * once. Later code guards against a null audioService rather than trusting the binder.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist gets the blinking time label at once,
            // without waiting for a new state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) blinkRunner.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Case choice: a service with no playlist, or an empty one, gets this screen's
                // playlist. A service holding a playlist with the same id gives its own instance
                // to this screen and the adapter, so both share one cursor. A different id leaves
                // both alone, and playback from another screen carries on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The cast assumes refreshList installed a PlaylistAdapter. The adapter is
                    // null while an expandable playlist has not arrived yet, and then no rebind
                    // happens here.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayOnStart,
                // and both are cleared after use, so a later reconnect does not restart playback.
                // Example: AutoPlayTrack 2 calls playTrack(2), then sets autoPlayTrack to -1 and
                // autoPlayOnStart to false. As in refreshList, a track already playing is not
                // interrupted.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && (!playlist.isSameAs(audioService.getPlaylist())));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it, so code that checks only audioService may still call a disconnected
            // service.
            serviceBound = false;
        }
    };

    /**
     * Receives the player broadcasts registered in onStart. Every broadcast is dropped unless the
     * service's playlist has this screen's id, so playback started from another playlist never
     * changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
                intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a name outside PlaybackState and throws
                // NullPointerException when the extra is missing, so the sender must always
                // include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows Play, ends any blink
                    // with the label left visible, and blanks the title unless it already shows
                    // the no-track placeholder.
                    case Stopped:
                        // progressBar is nulled in onStop, so it is looked up again here before
                        // being reset.
                        if (progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
                        if (progressBar != null) progressBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // statusText holds the last text passed to setTrackTitle. Comparing it
                        // with the no-track string keeps that placeholder instead of blanking it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing already shows the now-playing text and the Pause button and zeroes
                    // progress, so the bar reads as started while the stream buffers.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) progressBar.setProgress(0);

                        setTimeText("0:00");

                        break;

                    // Paused shows Play and starts the blink. The blink keeps running until a
                    // Stopped, Preparing or Playing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) blinkRunner.start();

                        break;

                    // updatePlaybackUi reschedules progressRunnable while playing. The blink is
                    // stopped and the label forced visible, because the last blink tick may have
                    // left it invisible.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                }

                // Every state change redraws all rows, so any per-row playback marks follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0. Without a seek bar only
                    // the time label is updated.
                    int seekPos = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track placeholder. Non-empty text that
                // arrives while the service is stopped is replaced by an empty title, unless the
                // placeholder is already shown, so an old title does not come back after Stop.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
                // a track change needs no update here
            } else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place. Any other error text replaces
                // it until the next title or state update.
                String message = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Radio168623_PlaylistManager. The playlist itself is never in the
     * intent; it is read from the manager's static getLoadedPlaylist slot, which savePlaylist and
     * expandPlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so hasSameId compares with the old
                // playlist. The flag is true only when the service is bound and holds either no
                // playlist or one with the same id. Example: service bound with a null playlist
                // gives true, unbound gives false.
                boolean playListNotPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Every loaded playlist gets repeat OFF and the default shuffle mode, whatever was
                // stored in the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist loadedPlaylist = Radio168623_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the list refresh, so the loaded copy already carries the
                    // service's current index and player state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // savePlaylist puts this same instance into the manager's slot before asking
                    // for SAVE, so the file gets the reset modes.
                    savePlaylist();

                    // audioService cannot be null here, because playListNotPlaying requires it.
                    if (playListNotPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) blinkRunner.start();
                    }
                }
            } else if ("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from resources with
                // EXPAND, which also asks the manager to save afterwards.
                expandPlaylist();
            } else if ("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, without its own save, because EXPAND
                // already requested SAVE_AFTER_EXPANDING, and without the UI state refresh. The
                // refresh spinner stops even when no playlist was delivered.
                boolean playListNotPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist loadedPlaylist = Radio168623_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playListNotPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING stops the
                    // spinner, since expansion is what starts it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-URI records into line with the playlist
     * and the files on disk, and marks the track the service is on as streaming, playing or
     * paused. doInBackground reports whether any record changed, and onPostExecute redraws the
     * list only then. Cancellation is checked before each item; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio168623 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean didAnything = false;
            int trackCount;

            if (playlist != null && activity.audioCacheService != null) {
                // cacheKeeping decides whether an existing file can count as valid. cacheQueued
                // decides whether QUEUED items start downloading during this pass.
                boolean cacheKeeping = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only the service's own playlist has a current track. For any other playlist
                    // currentTrack is AudioItem.empty(), and the play/pause marking below is
                    // skipped because it also needs isCurrentList.
                    boolean isCurrentList = playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentTrack = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = playlist.size();
                    // The size is read once before the loop; the cancel check makes an aborted
                    // pass stop at the next item.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged available keeps that flag only if keeping is
                                // on, its file name is non-empty and the file exists at
                                // getItemPath. Otherwise the flag is cleared. Example: keeping on,
                                // file name present but missing on disk, so setItemFlag(uri,
                                // false) and the pass counts as changed.
                                if (cacheItem.cached) {
                                    if (cacheKeeping) {
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || (!(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                            activity.audioCacheService.setItemFlag(uri, false);
                                            didAnything = true;
                                        }
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        didAnything = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = true;
                                    if (cacheKeeping) {
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || (!(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                            fileExists = false;
                                        }
                                    } else {
                                        fileExists = false;
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    didAnything = true;
                                }

                                // cacheItem was fetched before the updates above, so this state is
                                // the value from before this iteration's changes.
                                CacheItem.CacheState status = cacheItem.state;

                                // QUEUED items start downloading only when auto-download is on,
                                // the item is downloadable, and it is not a live stream.
                                if (cacheQueued && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.downloadItem(item.uri);
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentList || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        didAnything = true;
                                    }
                                }
                            }

                            // Runs whether or not the track was ever downloaded, so a streamed
                            // current track is marked too. A stopped service leaves the mark
                            // unchanged.
                            if (isCurrentList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    didAnything = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    didAnything = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player only the file checks run. Items that need no change
                    // skip through continue, so they do not set didAnything.
                    trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheKeeping) {
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || (!(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                            activity.audioCacheService.setItemFlag(uri, false);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = true;
                                    if (cacheKeeping) {
                                        if (activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || (!(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                            fileExists = false;
                                        }
                                    } else {
                                        fileExists = false;
                                    }

                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                didAnything = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // Boxed because the raw AsyncTask hands results around as Object.
            return new Boolean(didAnything);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean didAnything = ((Boolean) result).booleanValue();
            // A cancelled pass, or one that changed nothing, leaves the list untouched and avoids
            // a full redraw.
            if ((isCancelled()) || (!didAnything)) return;

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Lower-cases the type word and adds a suffix: "Radio" gives "radio_event".
     */
    private static String getEventName() {
        String name = "Radio";
        name = name.toLowerCase();
        return name + "_event";
    }

    /**
     * Return from the system write-settings screen, request code PERMISSION_WRITE. If the
     * permission is now granted and a sound request is still pending, the flow goes on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the preconditions in order: external storage mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and for TYPE_RINGTONE the device has telephony. It
     * then starts SetRingtoneService with the item, the playlist's audio folder and the
     * RingtoneManager type. The result comes back through SetRingtoneReceiver.
     */
    private void setAsRingtone(int listIndex, int toneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An invalid index leaves item null, which leads to the could-not-get-selected-item toast.
        // A missing playlist has its own message.
        if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                item = playlist.getItem(listIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Notification and alarm sounds are still allowed on devices without telephony; only
            // TYPE_RINGTONE is refused there.
            if (!isPhoneDevice()) {
                if (toneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", toneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches the control bar by view id. Play, pause and stop go to the bound service through
     * intents built from its own action strings. Previous and next move the service only when it
     * is on this playlist; otherwise they move the local cursor. The indicators change shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            // Play first makes this playlist the service's, then starts at the playlist's current
            // index, or 0 without a playlist. Without a bound service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The intent targets audioService.getClass(), so the command goes to the same
                // service class that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
                intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                startService(intent);

                String EVENT_NAME_AUDIO_EVENT = getEventName();
                String EVENT_CATEGORY = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, or unbound, only this list's cursor moves
            // and the rows are redrawn to show the new selection.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentShuffleMode = (playlist != null) ? playlist.shuffleMode : getDefaultPlaylistMode();

            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id carries the list position and the group id carries the action, as set up by
     * onCreateTrackContextMenu. Id -1 goes to the superclass. Groups whose allow flag is off fall
     * through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Groups 1 to 3 (ringtone, notification, alarm) share one flow. If settings can
                // already be written, the storage-permission step runs now. Otherwise the
                // write-settings request stores group and position for onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }

                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }

                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }

                break;

            case 4:
                // Shares the item's text from buildNowPlayingText through ACTION_SEND. A missing
                // playlist or item shows a toast, and the method still returns true at the end.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String message = buildNowPlayingText(playlistItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;

            case 6:
                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // fetch from pendingTrackItem.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingTrackItem = playlistItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }

                break;

            case 14:
            // Groups 14 and 15 both play the tapped position.
            case 15: {
                playTrack(position);

                String EVENT_NAME_AUDIO_EVENT = getEventName();
                String EVENT_CATEGORY = getActivityTitleForAnalytics();
                break;
            }

            // Download-then-play: builds a PLAY intent for this track with the playlist id, the
            // manager prefix and the title. It also adds a PendingIntent that reloads this
            // playlist from its JSON file, and hands the cache the URI with the PLAY PendingIntent
            // as its autoplay action. Live streams and items that are not downloadable are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable()) {
                        if (playlistItem.type.isLiveStream()) break;

                        // Fresh request codes from IdGenerator matter: with flags 0 an existing
                        // PendingIntent whose intent and code match is returned unchanged, so
                        // reusing a code could replay an earlier track's extras.
                        int requestCode = IdGenerator.next();

                        final Playlist playlistBeingDownloaded = playlist;
                        final int trackBeingDownloaded = position;
                        final String itemTitle = playlistItem.title;

                        Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackBeingDownloaded);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
                        if (playlistBeingDownloaded != null) intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", playlistBeingDownloaded.id);
                        String playlistManagerPrefix = Radio168623_PlaylistManager.getPackagePrefix();
                        intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (itemTitle != null && !itemTitle.isEmpty()) intent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", itemTitle);

                        Intent loadIntent = Radio168623_PlaylistManager.createLoadIntent(this, "Radio168623_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent to
                        // AudioCacheService carries the same URI, AUTOPLAY true and the
                        // PendingIntent.
                        if (downloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true, downloadIntent);
                            } else {
                                intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
                                intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        String EVENT_NAME_AUDIO_EVENT = getEventName();
                        String EVENT_CATEGORY = getActivityTitleForAnalytics();
                    }
                }

                break;

            // Download only, with AUTOPLAY false. It returns true whether it used the bound
            // service or the intent.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isDownloadable()) {
                        if (playlistItem.type.isLiveStream()) break;

                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            // Cancelling needs the bound cache service. Without it the case falls through and
            // still returns true with nothing done.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                        return true;
                    }
                }

                break;

            // Groups 16 (pause) and 17 (stop) act only when the position is the current track of
            // the playlist the service holds. Auto-resume is turned off before the command is
            // sent.
            case 16:
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        handled = true;

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }

                if (handled) return true;
                break;

            case 17:
                handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        handled = true;

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }

                if (handled) return true;
                break;

            // Group 18 resets the player when the position is the service's current track. In both
            // branches it sets that URI's cached size to 0 when the cache service is bound, then
            // redraws the rows. A null adapter still ends at the final return true.
            case 18:
                handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        handled = true;

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(position), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            // Groups not listed go to the superclass; every listed group ends at return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the control bar from the ViewStub and sets up the list, restores dialog and title
     * state, and then chooses how the playlist arrives. It either waits for a load already
     * running, asks the manager to load an expandable playlist, or builds it directly from
     * resources. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio168623_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout
        // instead of replacing it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not cached; a missing button is simply not wired.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not chosen yet. The index from AppLabel picks the label used in fallback share
        // messages.
        if (defaultColor == -1) defaultColor = AppLabels.getLabelId(this);

        boolean showingDialog = false;
        // Restores what onSaveInstanceState wrote. A saved pendingTrackItem means a track-info
        // fetch was running, so showingDialog becomes true and the load below uses a maximum age
        // of 0.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) showingDialog = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The first track autoplays only on a fresh launch that did not come from the
        // notification. Recreation after rotation, or a notification tap, leaves playback as it
        // is.
        autoPlayOnStart = ((savedInstanceState == null) && (!launchedFromNotification));

        // While the manager is already loading or expanding, no new request is sent and the result
        // is taken from its broadcast. On a fresh start the expandable flag is computed again,
        // since there is no saved value.
        if (Radio168623_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio168623_track_types, R.array.Radio168623_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio168623_PlaylistManager.isExpanding(this)) showRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio168623_track_types, R.array.Radio168623_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Maximum age in milliseconds passed to the manager: 0 while a track-info dialog
                // is being restored, otherwise 86,400,000 ms, which is 24 hours.
                if ((showingDialog) || (showingTrackInfo)) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // A non-expandable playlist is built at once from four parallel resource arrays
                // and shown without any round trip to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio168623/radio_playlist_387867_389039_168623";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio168623_track_files,
                        R.array.Radio168623_track_titles, R.array.Radio168623_track_descriptions,
                        R.array.Radio168623_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adBox = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adBox);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // rotation stays -1 when no default display is returned.
        if (display != null) rotation = display.getRotation();

        // -1 tells applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates the info view that onPrepareDialog fills. Its OK and cancel
     * listeners clear showingTrackInfo so it is not restored after rotation. DIALOG_GET_TRACK_INFO
     * is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a fetch exists. removeDialog discards the dialog, so a
                        // later showDialog builds it again and onPrepareDialog starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options. The share item is forced into the toolbar with an icon when
     * shareMenuShown, and the refresh item survives only when needRefresh. A spin requested before
     * the menu existed, tracked by refreshSpinning, is started now that refreshMenuItem is
     * available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) showRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adBox = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adBox);
    }

    /**
     * Drops the running fetch and the pending item, and also the service reference that
     * onServiceDisconnected leaves in place.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items need a playlist. Shuffle items apply even without one but leave handled false,
     * so the superclass also receives them. Anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);

                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);

                break;

            case R.id.refresh:
                // Saved first, so the scroll position and current index survive the list being
                // replaced by the expansion.
                savePlaybackState();
                expandPlaylist();

                String EVENT_NAME_AUDIO_EVENT = getEventName();
                String EVENT_CATEGORY = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String message = "";
                // Share text priority: the service's now-playing text unless it is the
                // placeholder, plus the URI when the item allows it; then this playlist's current
                // item; then a generic message with the app label. Example: title "Song" with a
                // shareable URI u gives listening_to("Song") followed by a space and u.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!currentTitle.equals(noTrack)) {
                            message = getString(R.string.listening_to, currentTitle);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasUrl()) {
                            if (message.length() > 0) message += " ";
                            message += item.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        // -1 means no current item, which leaves the message empty for the
                        // fallback below.
                        if (trackIndex != -1) message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Stores scroll and playback state whenever the screen leaves the foreground. Clearing
     * retainingConfig ends a configuration change flagged in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills the info dialog each time it is shown. Each optional section (artist, album, year,
     * station statistics, description) shows its heading, divider and text only when its value is
     * non-empty. The fetch dialog instead starts the right metadata task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo) return;
            if (trackInfoView == null) return;

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) title = trackInfoTitle;
                textView.setText(title);
            }

            // The same three locals are reused in turn for the artist, album, year, statistics and
            // description sections.
            View album_heading = trackInfoView.findViewById(R.id.artist_heading);
            View album_line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                if (album_line != null) album_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (album_heading != null) album_heading.setVisibility(View.GONE);
                if (album_line != null) album_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            album_heading = trackInfoView.findViewById(R.id.album_heading);
            album_line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                if (album_line != null) album_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (album_heading != null) album_heading.setVisibility(View.GONE);
                if (album_line != null) album_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            album_heading = trackInfoView.findViewById(R.id.year_heading);
            album_line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                if (album_line != null) album_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (album_heading != null) album_heading.setVisibility(View.GONE);
                if (album_line != null) album_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            album_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            album_line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                if (album_line != null) album_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (album_heading != null) album_heading.setVisibility(View.GONE);
                if (album_line != null) album_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            album_heading = trackInfoView.findViewById(R.id.description_heading);
            album_line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                if (album_line != null) album_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    return;
                }
            } else {
                if (album_heading != null) album_heading.setVisibility(View.GONE);
                if (album_line != null) album_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);

                return;
            }

            // post runs the scroll after the dialog has been laid out, when the content has a
            // height and the saved offset can be applied.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The fetch dialog can be recreated with nothing to fetch, for example after rotation
            // once the result has arrived. It is removed through a posted runnable rather than
            // during this prepare call.
            if (pendingTrackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }

                return;
            }

            AudioItem trackItem = pendingTrackItem;

            // Live streams: a URI different from lastBadHtml is queried with MetadataFetchTask.
            // Otherwise the item's own fields are shown with an empty result.
            if (trackItem.type.isLiveStream()) {
                if (hasChangedHtml(trackItem.uri)) {
                    // pendingTrackItem stays set until showTrackInfo clears it, so saved state
                    // during a fetch restarts it after recreation.
                    pendingTrackItem = trackItem;

                    final AudioItem finalTrackItem = trackItem;

                    MetadataFetchTask.ResultListener metadataCallback = new TrackFetchListener(this, finalTrackItem);

                    metadataTask = new MetadataFetchTask(metadataCallback);
                    ((MetadataFetchTask) metadataTask).execute(trackItem.uri);
                } else {
                    showTrackInfo(trackItem, AudioResult.empty());
                }
            } else {
                pendingTrackItem = trackItem;

                final AudioItem finalTrackItem = trackItem;

                TrackInfoCallback trackInfoCallback = new TrackInfoHandler(this, finalTrackItem);

                // Bundled assets are opened under the playlist's audio folder: folder "audio" and
                // uri "a.mp3" give "audio/a.mp3". A missing asset throws IOException, and the
                // progress dialog is removed without any info.
                if (trackItem.isAsset()) {
                    metadataTask = new AssetFetchTask(trackInfoCallback);

                    try {
                        String uri = trackItem.uri;
                        String audioFolder = playlist.folder;
                        if (audioFolder != null && !"".equals(audioFolder)) uri = audioFolder + "/" + uri;

                        ((AssetFetchTask) metadataTask).execute(getAssets().openFd(uri));
                    } catch (IOException exception) {
                        exception.printStackTrace();

                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    // Any other item is fetched from its URI by HttpInfoTask.
                    metadataTask = new HttpInfoTask(trackInfoCallback);
                    ((HttpInfoTask) metadataTask).execute(trackItem.uri);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Only expandable playlists are looked at again when returning from stopped. The manager's
     * last status picks the step: EXPANDED starts a new expansion, and SAVED reloads the saved
     * file with the 24-hour limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) return;

        AdManager.resume();

        PlaylistStatus status = Radio168623_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Flags that a configuration change is in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService once; serviceBinding prevents a second bind before the connection
     * arrives. It then registers the three local receivers and refreshes the controls from any
     * service reference still held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The connection arrives later at
            // audioConnection, which runs the playlist reconciliation.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Each receiver is created only when its field is null, so repeated starts never register
        // twice; onStop nulls the fields after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
            filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds and unregisters. Cached view references are
     * nulled so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio168623_PlaylistManager.isSavingOrExpanding(this) && !Radio168623_PlaylistManager.isLoadingOrExpanding(this)) savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 means none. Any other value paints the control bar. The text colour
     * goes to applyThemeColor, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio168623_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On every connect the cache service is switched to "audio_cache.dat" and then asked to load
     * "Radio168623_cache.dat", in that order. Disconnecting also drops cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestLoad("Radio168623_cache.dat");
            // Bring the rows' cache states in line with the cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio168623.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheSession = null;
        }
    };

    /**
     * Each run flips the time label between visible and invisible. Stopping leaves the label in
     * whatever state the last run set, so callers make it visible after stop().
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    protected final static int DIALOG_TRACK_INFO = 2;
    protected final static int DIALOG_GET_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainingConfig;
    int defaultColor = -1;
    private int toolbarColor;
    private int tintColor = -536870913;
    private int toolbarTint = -536870913;

    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * autoPlayTrack -1 means none. Both autoplay fields are used up by whichever of
     * audioConnection or refreshList first runs with both a service and a playlist.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * Request code for the write-settings screen. It stays apart from codes 1 to 3, which the
     * storage permission request uses.
     */
    private static final int PERMISSION_WRITE = 50;
    /**
     * -1 means no sound request in flight. Both fields are set when either permission step starts,
     * and reset on denial, cancel or completion.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareMenuShown = true;
    private boolean shareAllowed = true;

    private boolean playlistExpandable;

    /**
     * needRefresh decides whether the refresh option appears. refreshSpinning records a spin
     * requested before refreshMenuItem existed, and is saved across recreation.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;

    /**
     * hasChangedHtml compares URIs with this value. A live stream whose URI equals it is shown
     * without a metadata fetch.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheSyncTask;

    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView timeCurrentView;

    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so task callbacks post their dialog changes
     * back to that thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton, pauseButton, stopButton;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheLoader cacheSession;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private Toast toast = null;

    private int rotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * With textColor -1 the tint comes from the toolbar theme's text colour if that attribute
     * exists; otherwise the previous tintColor stays. toolbarTint is then taken from the theme,
     * with tintColor as fallback. The play, pause and stop icons and the title and time text all
     * take tintColor.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        toolbarTint = tintColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Gives the shuffle mode for newly built and reloaded playlists and for the shuffle indicator;
     * the local starts as SEQUENTIAL, which is the value returned.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Separate from getPreferences(MODE_PRIVATE), which holds scroll and track position. This file holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be a
     * different object. It stores the name with a synchronous commit and shows a toast unless msg
     * is null; the menu passes null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = null;
        if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(msg);
    }

    /**
     * Repeat mode goes to the service through its setter rather than through its playlist, then to
     * the local playlist and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(msg);
    }

    /**
     * Title followed by the non-empty album, artist and year in parentheses, then the URI
     * when the item allows sharing. Without a title only the URI is used. Example: title "Song",
     * album "Folk", year "L" gives "Song (Folk, L)" inside the listening_to format; with neither
     * title nor URI the result is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String genre = item.album;
                String composer = item.artist;
                String lyricist = item.year;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasLyricist = lyricist != null && lyricist.length() > 0;

                if (hasGenre || hasComposer || hasLyricist) text += " (";

                if (hasGenre) {
                    text += genre;

                    if (hasComposer) text += ", " + composer;
                    if (hasLyricist) text += ", " + lyricist;
                } else if (hasComposer) {
                    text += composer;

                    if (hasLyricist) text += ", " + lyricist;
                } else if (hasLyricist) {
                    text += lyricist;
                }

                if (hasGenre || hasComposer || hasLyricist) text += ")";

                if (item.hasUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                text = "";
                if (item.uri != null && item.uri.length() > 0) text = item.uri;
            }
        }

        String listeningTo = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return listeningTo;
    }

    /**
     * statusText is stored along with the view, so the title survives view recreation and is saved
     * in onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(text);
    }

    /**
     * Saves to this activity's own preferences the first fully visible row (0 when there is none,
     * as in an empty list) and the playlist's player state and current index. refreshList reads
     * listIndex back to scroll there.
     */
    void savePlaybackState() {
        if (layoutManager == null) return;

        int curPos = 0;

        curPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (curPos == RecyclerView.NO_POSITION) curPos = 0;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref == null) return;

        SharedPreferences.Editor prefEdit = pref.edit();
        if (prefEdit != null) {
            prefEdit.putInt("listIndex", curPos);

            if (playlist != null) {
                prefEdit.putString("playerState", playlist.playbackState.name());
                prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
            }

            prefEdit.commit();
        }
    }

    /**
     * Moves the playlist cursor first. The service is told to play only when the adapter returns
     * an item for that position and a service is held. Nulling trackTitleView makes
     * updatePlaybackUi rewrite the title from the service.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem playItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playItem = adapter.getItem(track);
        }

        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", track);

            startService(intent);
            trackTitleView = null;

            // If the binding has dropped, it binds again with the same play intent and leaves the
            // UI refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. With a track it sets the title if the view
     * is not cached, and the time from getPosition, where -1 shows "0:00". While playing it
     * schedules progressRunnable after one second, and then it sets the buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int seekPos = audioService.getPosition();
                setTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) timeCurrentView.postDelayed(progressRunnable, 1000L);
                }

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                setTimeText("0:00");
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Creates the adapter on first use, or else swaps its playlist, and scrolls to the saved row.
     * Pending autoplay fires only if the service is stopped, or is paused on another playlist.
     * Example: paused on this playlist plays nothing but still clears the flags.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168623));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        int index = 0;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            index = pref.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentPlaylist))) playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playingCurrentPlaylist))) playTrack(0);

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Sends LOAD for the shared JSON file with the given maximum age. The outcome returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.action.LOAD", null, this, Radio168623_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168623_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is placed in the manager's
     * static slot first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.action.SAVE", null, this, Radio168623_PlaylistManager.class);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168623_playlist.json");
        Radio168623_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Puts a builder-made playlist with name, modes and class name in the manager's slot, passes
     * the four resource array ids for the tracks, and asks for a save afterwards. The spinner
     * starts, or is deferred through refreshSpinning when the menu item is not ready.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168623.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio168623_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Radio168623/radio_playlist_387867_389039_168623";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getDefaultPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();

        Playlist p = playlistBuilder.build();

        Radio168623_PlaylistManager.setLoadedPlaylist(p);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168623_track_files);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168623_track_titles);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168623_track_descriptions);
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168623_track_types);

        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168623_playlist.json");
        intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAnimation();
    }

    /**
     * Ticks once a second while the service reports playing and stops rescheduling itself
     * otherwise. With a seek bar it updates both bar and label; without one only the label changes
     * and the next tick is posted on it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        progressBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (!audioService.isPlaying()) return;

                    progressBar.postDelayed(progressRunnable, 1000L);
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (!audioService.isPlaying()) return;

                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }

            }
        }
    };

    /**
     * Below API 23 writing system settings needs no runtime grant, so this returns true. From 23
     * it asks Settings.System.canWrite, which reflects the grant made on the system settings
     * screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23)
            return true;
        return Settings.System.canWrite(this);
    }

    /**
     * Pause shows only when asked and the service holds this playlist; exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     * cancelListener handles a dismissal without either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks for consent before opening ACTION_MANAGE_WRITE_SETTINGS for
     * the package with PERMISSION_WRITE. Every answer other than the positive button clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
                        startActivityForResult(intent, PERMISSION_WRITE);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;

                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // type is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void requestRingtonePermission(final int type, final int index) {
        // If storage write permission is missing, it is requested with the group number (1 to 3)
        // as the request code, after a rationale dialog when the system says one is due.
        // onRequestPermissionsResult uses that code to pick the sound type. If already granted,
        // the sound is set now and the request cleared.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };

                                // Uses the stored pendingRingtoneType, which holds the type set
                                // above unless a newer request has replaced it.
                                ActivityCompat.requestPermissions(Radio168623.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 come from requestRingtonePermission, and a grant sets that sound type for the
     * stored index. The pending request is cleared in every case, including denial and codes for
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of stacking. A null or
     * empty message shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;

        playTrack(position);

        String EVENT_NAME_AUDIO_EVENT = getEventName();
        String EVENT_CATEGORY = getActivityTitleForAnalytics();
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so only the three sound types may reach setAsRingtone.
     */
    private String getSoundTypeName(int ringtoneType) {
        int strId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(strId);
    }

    // true when the device has telephony or its type cannot be read
    private boolean isPhoneDevice() {
        boolean phone = false;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) phone = true;
        else phone = false;

        return phone;
    }

    /**
     * Uses the item's title as header and always offers track info for a present item. Ringtone is
     * offered only on phones; notification, alarm and share follow their flags. Each entry's id is
     * the list position, which onContextItemSelected reads back. A missing playlist or an invalid
     * index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        String itemTitle;
        AudioItem item;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    itemTitle = item.title;
                    menu.setHeaderTitle(itemTitle);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (isPhoneDevice()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * When refreshMenuItem exists it is passed on and the pending flag cleared. Otherwise the flag
     * records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * The pending flag is cleared whether or not a menu item existed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Task task and pending item are cleared at once; the rest runs through the handler. It
     * removes the fetch dialog, fills the trackInfo fields and shows the info dialog. With
     * metadata, the song title follows the item title after a blank line, and the statistics list
     * status (0 means offline), listeners, peak, maximum and bitrate. Artist, album and year are
     * blanked.
     */
    /** The fetch is finished: its task and item are forgotten, as showTrackInfo does. */
    void stopProgress() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    private void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastInfo = "";
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (metadata.getSongTitle().length() > 0) trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();

                        shoutcastInfo = getString((metadata.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online)
                                + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio168623.this.showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before the service takes a freshly loaded playlist, this carries over where the service is
     * playing. A service playlist that differs from this screen's and has another id stops here,
     * leaving the service untouched. Otherwise the player state is copied and the service gets the
     * loaded playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();

                if (!audioServicePlaylist.matches(playlist)) {
                    // a different playlist is playing; leave the service alone
                    if (!audioServicePlaylist.isSameAs(loadedPlaylist)) return;

                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item there is what is actually
                    // playing; otherwise the playing item is searched in the loaded list, first by
                    // item and then by URI. Example: X playing at 3 in the old list and at 5 in
                    // the loaded one gives setCurrentIndex(5). If not found, -1 leaves the cursor
                    // unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = loadedPlaylist.indexOf(playingItem);

                            if (currentIndex == -1) {
                                String uri = playingItem.uri;
                                currentIndex = loadedPlaylist.indexOfUri(uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) loadedPlaylist.setCurrentIndex(currentIndex);
                }

                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The single test for "the service holds this screen's playlist". It compares ids rather than
     * identity, so a reloaded copy still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for any non-null URI other than lastBadHtml; null gives false.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null && (!html.equals(lastBadHtml)));
    }

final class ShowTrackInfoRunnable implements Runnable {
	final Radio168623 owner;
	final AudioItem item;
	
	public ShowTrackInfoRunnable(Radio168623 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(DIALOG_GET_TRACK_INFO);
		owner.stopProgress();
		owner.savePlaybackState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(DIALOG_TRACK_INFO);
	}
}

final class TrackFetchListener implements MetadataFetchTask.ResultListener {
	final Radio168623 owner;
	final AudioItem item;
	
	public TrackFetchListener(Radio168623 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult info) {
		owner.showTrackInfo(item, info);
	}

	/**
	 * Only error codes -3 and -1 keep the returned HTML; all other codes are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				// Do nothing
		}
	}
}

final class TrackInfoErrorRunnable implements Runnable {
	final Radio168623 owner;
	
	public TrackInfoErrorRunnable(Radio168623 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
