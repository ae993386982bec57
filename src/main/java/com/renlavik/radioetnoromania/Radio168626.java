/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. A separate PlaylistManager service loads, expands and saves the
 * playlist in the background. Its results come back as local broadcasts to the inner receivers,
 * which replace the shared playlist field, hand it to the service and refresh the list adapter.
 * onCreate builds the views and starts the first playlist request; onStart binds the service and
 * registers the receivers; onStop saves, unbinds and unregisters, so those steps must stay paired.
 * Row context menus offer ringtone setting behind a two-step permission flow, sharing, cache
 * downloads and a track info dialog filled by background fetch tasks.
 */
package com.renlavik.radioetnoromania;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * The activity is the click listener for its own transport buttons and also the adapter's
 * row-click and context-menu listener. Row taps therefore arrive in onTrackClick, and context
 * menus are built in onCreateTrackContextMenu.
 */
public class Radio168626 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Passed to AppLabels.getLabel when share text has to fall back to the activity title.
	 */
	int themeColor = -1;
	private String statusText;
	private int toolbarColor;
	/**
	 * The list the adapter shows and the one sent to the service. It is replaced wholesale when
	 * the manager broadcasts a loaded or expanded playlist, or when the bound service already
	 * holds a playlist with the same id.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
	 * path null-checks it, because rows and buttons can be used before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheServiceConnection. When it is null, the cache menu actions send intents to
	 * AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private CacheLoader pendingDialogTask;
	/**
	 * Cancelled and dropped in onStop. Its background loop checks isCancelled on every row, so a
	 * cancel ends the pass early.
	 */
	private Radio168626.CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched behind progress dialog 3. It is saved under
	 * GettingTrackInfo so a recreated activity knows a fetch was under way, and it is cleared when
	 * the fetch ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it too.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Last string reported through the metadata task's onError. onPrepareDialog compares a live stream's uri
	 * with it and shows empty info instead of fetching again when they match. It is volatile so
	 * the write made in the task callback is seen by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding by the playlist manager. It decides whether the
	 * playlist comes from the saved JSON file, and whether onStop and onRestart talk to the
	 * manager at all.
	 */
	private boolean playlistExpandable;

	/**
	 * Remembers the ringtone request while a permission dialog or the system settings screen is
	 * open; -1 in both means nothing is pending. Every outcome resets them. The type stored here
	 * is the menu group (1 to 3), not the ringtone constant.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarTheme whenever a colour is passed in or the theme defines
	 * toolbar_theme; otherwise this initial value is what tints the controls.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarAccentColor = -536870913;

	// audio service connection
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart does not bind a second time while a connection is
	 * pending. serviceBound turns true only in onServiceConnected, and onStop clears both flags.
	 */
	private boolean serviceBinding = false;
	/**
	 * True only on a fresh launch that did not come from a notification. The first place that
	 * holds both the service and the playlist plays track 0, unless the service is already
	 * playing or paused on this playlist, and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * These flags gate the ringtone, notification sound, alarm sound and share entries of the row
	 * context menu. They are checked again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;
	/**
	 * Records that the refresh indicator was requested before the menu item existed.
	 * onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
	 * bundle.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Captured in onCreateOptionsMenu only when refreshNeeded is true, so that
	 * startRefreshProgress and stopRefreshProgress have an item to animate.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether the refresh menu entry is kept. It is true only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while track info dialog 2 is on screen; its OK button and cancel clear it. It is saved
	 * so that onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Phase of the blinking time label, flipped on every blinker tick.
	 */
	private boolean titleBlinkVisible = false;

	private static boolean enabled = true;
	/**
	 * Shared checker consulted by isParentReachable.
	 */
	private static AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * fetch callbacks run on the UI thread, where dialogs can be removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick shows or hides the time label, so the label blinks while playback is paused. Every
	 * path that stops the blinker also forces the label visible, so it cannot be left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 when absent. It takes priority over
	 * autoPlayPending and is consumed once, by whichever of onServiceConnected and
	 * refreshPlaylistAdapter first has both the service and the playlist.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// audioService can still be null after this line; the checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs first so the buttons and the time label reflect what the service is already
			// doing before any autoplay starts.
			syncPlaybackUi();

			// A session paused on this playlist resumes blinking when the activity reconnects.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// If the ids match, the activity adopts the service's instance, so both sides
					// share one current index and state. If they differ, neither playlist is
					// touched, which leaves playback of another playlist alone.
					if (playlist.isSameAs(audioServicePlaylist)) {
						// we got a playlist from the service, and it's equivalent to what we already have
						playlist = audioServicePlaylist;
						// Every place that hands the service a playlist writes the same value 3
						// and turns autoplay off.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// make adapter point to the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// service has no playlist loaded; give it the current one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track wins over the generic pending flag, and both are cleared so a
				// later reconnect cannot restart playback. Example: AutoPlayTrack=4 plays index 4,
				// and track 0 is not played as well.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Polls the service once a second to move the seek bar and the time label. It reposts itself
	 * only while isPlaying is true, so polling stops on pause or stop; syncPlaybackUi starts it
	 * again. A position of -1 means there is no position and shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int position;

				// seekBar is assigned only by the Stopped broadcast handler and is cleared in
				// onStop, so the label-only branch below is the common one.
				if (seekBar != null) {
					// update seek bar and time
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Posting through a view ties the next poll to that view's message queue.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// only update the time
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Selects the shared cache file first, then asks the service to load this activity's
			// own record file.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio168626_cache.dat");
			// Bring the rows' cache states in line with the cache.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio168626.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The pending dialog task is dropped together with the connection; the binding
			// stays until onStop unbinds it.
			pendingDialogTask = null;
		}
	};

	/**
	 * Second step of the ringtone flow, after the write-settings check: it needs
	 * WRITE_EXTERNAL_STORAGE. Menu types 1, 2 and 3 become ringtone types 1, 2 and 4, which match
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The menu type doubles as
	 * the permission request code, so onRequestPermissionsResult can repeat the same mapping.
	 * Example: the alarm group 3 with permission already granted calls setRingtoneFromTrack(index,
	 * 4).
	 */
	private void requestRingtonePermission(int type, int trackIndex) {
		pendingRingtoneType = type;
		pendingRingtoneId = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale case means the user refused earlier, so the request is explained
			// first. The positive button asks again; any other button or a cancel abandons the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The dialog callback has no type argument, so the stored
										// pendingRingtoneType serves as the request code.
										ActivityCompat.requestPermissions(Radio168626.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingRingtoneId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingRingtoneId = -1;
							}
						}
				);
			} else {
				// The answer arrives in onRequestPermissionsResult, which reads the track from
				// pendingRingtoneId.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtoneFromTrack(trackIndex, 1);
					break;

				case 2:
					setRingtoneFromTrack(trackIndex, 2);
					break;

				case 3:
					setRingtoneFromTrack(trackIndex, 4);
					break;
			}

			// Permission was already granted and the work is done, so nothing stays pending.
			pendingRingtoneType = -1;
			pendingRingtoneId = -1;
		}
	}

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMillis. The
	 * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 * Callers pass 1000*60*60*24 = 86,400,000 ms, which is one day, or 0 while a track info view
	 * is being restored.
	 */
	private void loadPlaylistFromService(long maxAgeMillis) {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.LOAD", null, this, Radio168626_PlaylistManager.class);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168626_playlist.json");
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Maps a ringtone constant (1, 2 or 4, not a menu type) to the label used in error toasts. Any
	 * other value throws IllegalArgumentException, so callers must convert menu types first.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case 1: return getString(R.string.ringtone);
			case 2: return getString(R.string.notification_sound);
			case 4: return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart through its which argument;
	 * dismissing with back goes to cancelListener. Both listeners must reset the pending ringtone
	 * fields, or a stale request would survive.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Before Android 6.0 (API 23) the right to write system settings is granted at install time,
	 * so Settings.System.canWrite is asked only on newer versions.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, returns false, which hides and refuses the ringtone entry.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// service resolves the path and the file is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private void updatePlayPauseButtons(boolean is_playing) {
		// Pause shows only while playing and only when the service's playlist has this playlist's
		// id. If a different playlist is playing, Play stays visible here.
		boolean play_pause_visible = is_playing && isPlayingPlaylist();

		if(playButton==null){
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null){
			if(play_pause_visible){
				playButton.setVisibility(View.GONE);
			}else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null){
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null){
			if(play_pause_visible){
				pauseButton.setVisibility(View.VISIBLE);
			}else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share text from the title, then any of album, artist and year in parentheses
	 * separated by commas, then the item uri when hasWebUri is true. Example: title Song, artist
	 * A, year 1999 and no album give "Song (A, 1999)". With no title the uri alone is used, and a
	 * null item or one with neither title nor uri gives "", so the caller's fallback applies.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlaying = item.title;

				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";

					if (hasAlbum) {
						nowPlaying += item.album;

						if (hasArtist) {
							nowPlaying += ", " + item.artist;
						}

						if (hasYear) {
							nowPlaying += ", " + item.year;
						}
					} else if (hasArtist) {
						nowPlaying += item.artist;

						if (hasYear) {
							nowPlaying += ", " + item.year;
						}
					} else if (hasYear) {
						nowPlaying += item.year;
					}

					nowPlaying += ")";
				}

				if (item.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Re-expands the playlist from the resource arrays. A playlist built without track arrays,
	 * carrying source, modes and owner id, is published through setCurrentPlaylist first, because
	 * the intent holds only resource ids and the file name. The manager expands it, saves it to
	 * JSON and broadcasts PLAYLIST_EXPANDED. The refresh indicator runs until that broadcast or an
	 * expansion error stops it.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168626_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio168626/radio_playlist_387867_389039_168626";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getDefaultShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio168626_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168626_track_files);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168626_track_titles);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168626_track_descriptions);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168626_track_types);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168626_playlist.json");
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position stored under listIndex. Autoplay happens only if the service is stopped,
	 * or paused on a playlist with another id, so a session paused here is not restarted. Example:
	 * service paused on this playlist with autoPlayTrack 2 means nothing plays, but autoPlayTrack
	 * is reset.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio168626);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		if(playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				// With nothing pending, return early; autoPlayPending is already false here.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist before the service starts. The manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.action.SAVE", null, this, Radio168626_PlaylistManager.class);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168626_playlist.json");
		Radio168626_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first completely visible row, with -1 (no such row) stored as 0, for
	 * refreshPlaylistAdapter to scroll back to. It also stores the playback state name and the
	 * current index. commit writes synchronously before onPause returns.
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts only when the service's playlist is this one. The title is copied from the service only
	 * while trackTitleView is not cached; playTrack and onStop clear that cache, so the title
	 * refreshes after them. Progress polling starts only while playing.
	 */
	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// update seek bar
					int position = audioService.getPosition();
					setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

					if(audioService.isPlaying()) {
						if (currentTimeView!=null)
							currentTimeView.postDelayed(progressRunnable, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				// set button states
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// This file holds the PLAYLIST_MODE and REPEAT_MODE choices.
		return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getDefaultShuffleMode() {
		// Starts from the mode saved by setPlaylistMode; the playlist and service fallbacks below
		// run only when none is saved.
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode defaultShuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (defaultShuffleMode == null) {
			if (playlist != null) {
				defaultShuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					defaultShuffleMode = audioService.getShuffleMode();
				} else {
					defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return defaultShuffleMode;
	}

	private boolean isPlayingPlaylist() {
		// Compares ids, not instances, so a reloaded copy of the same playlist still counts as the
		// one playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String message) {
		// statusText is updated even when the view is missing, because it is saved across
		// recreation and read by the Stopped handler.
		statusText = message;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Moves the playlist cursor and looks the item up through the adapter, so recyclerView must
	 * already be set. Playback starts only when both an item and a connected service exist;
	 * otherwise the call does nothing. The play action carries the index, trackTitleView is
	 * cleared so the next sync rewrites the title, and an unbound activity binds so the UI syncs
	 * on connection.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// set current track in playlist
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);

				startService(intent);
				trackTitleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	private void setTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, item not a
	 * live stream, then telephony for type 1 only; each failure shows its own toast. type is the
	 * ringtone constant, so notification and alarm sounds also work on Wi-Fi-only devices. The
	 * service reports the outcome by broadcast.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping its playback position. When the service's
	 * playlist differs from this.playlist but has newPlaylist's id, the index carries over. The
	 * service's own index is kept when its item is the one playing; otherwise the playing item is
	 * searched in newPlaylist, first as an item and then by uri. A playlist with a different id
	 * returns without touching the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is -1 and the playing item's uri sits at position
					// 3 of newPlaylist, so indexOfUri gives 3 and the new playlist's cursor is set
					// to 3.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied whether or not an index was carried over.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the service held no playlist, which simply gives it this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in order: controls and list views, restored bundle state, launch extras, then
		// the first playlist request. The receivers that get the manager's answers are registered
		// later in onStart.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// setup app bar, or action bar if not available
		setToolbarTitle(R.string.Radio168626_activity_title);

		// setup playback controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);

			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// get button view references and set onClickListener
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;

		if(savedInstanceState !=null){
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling of LastBad7Html.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText!=null)
				setTrackTitle(statusText);

			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is only for a fresh start; it is skipped after recreation and when launched
		// from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already busy, for example after a rotation, no second request is
		// started; the pending broadcast delivers the result.
		if (!Radio168626_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio168626_track_types, R.array.Radio168626_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// load the saved playlist
				loadPlaylistFromService(gettingTrackInfo || showingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// A non-expandable playlist is built synchronously from the arrays, with no
				// service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio168626/radio_playlist_387867_389039_168626";
				Playlist.PlaylistExpander filesExpander = expander.addTracks(this, R.array.Radio168626_track_files, R.array.Radio168626_track_titles, R.array.Radio168626_track_descriptions, R.array.Radio168626_track_types);
				filesExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filesExpander.shuffleMode = getDefaultShuffleMode();
				filesExpander.repeatMode = Playlist.RepeatMode.OFF;
				filesExpander.id = getClass().getName();
				this.playlist = filesExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation the saved flags read above are kept; only a fresh start derives
				// them again.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio168626_track_types, R.array.Radio168626_track_files);
			}

			if (Radio168626_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme read the colour from the theme's toolbar_theme style.
		int barColor = -1;//retrieves theme default color
		applyToolbarTheme(barColor);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case R.id.prev:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.indicator_shuffle:
					// Chooses the opposite of what getDefaultShuffleMode reports and shows the
					// matching toast.
					if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item
						!= null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeping the item lets a refresh indicator requested before the menu existed start now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressVisible  ) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				loadPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				String text = "";

				// Prefers the service's live now-playing text, skipping the no_track placeholder,
				// and appends the current item's web uri. Without an active service it uses the
				// playlist's current item, and with nothing at all it uses the activity title.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}


		if(!handled)
			if(super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		else {
			return  true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneId, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneId, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingRingtoneId, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingRingtoneId = -1;
	}

	@Override
	protected void onStart() {
		// Binds only when neither bound nor binding. Each receiver is registered once, guarded by
		// its null check, and unregistered in onStop. LocalBroadcastManager delivers only
		// broadcasts sent within this process.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bind audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Effective only if the service was already connected earlier; otherwise
		// onServiceConnected does the same work.
		syncPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		// On return to a stopped activity, an expanded playlist is expanded again and a saved one
		// is reloaded if under a day old.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio168626_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromService(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio168626_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio168626_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			boolean handled = true;

			switch (item.getGroupId()) {
				// Ringtone flow, step one: write-settings permission, through
				// requestSettingsPermission when missing, then storage permission, then the
				// service. The notification and alarm groups follow the same path.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, trackIndex);
						} else {
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, trackIndex);
						} else {
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, trackIndex);
						} else {
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem sharedItem = playlist.getItem(trackIndex);

							if (sharedItem != null) {
								String message = formatNowPlaying(sharedItem);
								String label = message.length() != 0 ? message : getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the
				// actual fetch.
				case 6: // dialog-based track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Downloads a remote non-live track and plays it when done. The play intent and a
				// playlist reload intent are wrapped in PendingIntents, each with a fresh
				// IdGenerator request code, because PendingIntents that differ only in extras
				// would otherwise match. The cache service is called directly when bound, or else
				// started with a DOWNLOAD intent.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int serviceRequestCode = IdGenerator.next();
							Playlist pendingPlaylist = playlist;
							String title = audioItem.title;
							Intent serviceIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);

							serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

							if (pendingPlaylist != null) {
								serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", pendingPlaylist.id);
							}

							serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168626_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
							}

							// intent that reloads the saved playlist
							Intent loadIntent = Radio168626_PlaylistManager.createLoadIntent(this, "Radio168626_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							// pending intent that starts playback once the download is done
							PendingIntent pendingServiceIntent = PendingIntent.getService(this, serviceRequestCode, serviceIntent, 0);

							if (pendingServiceIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingServiceIntent);
								} else {
									Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
									intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", pendingServiceIntent);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Queues a download without autoplay, either directly or through a DOWNLOAD intent
				// whose AUTOPLAY is false.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri);
								return true;
							}

							Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;

				// Cancelling needs the bound cache service; without it the entry falls through as
				// handled.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				case 14:
				case 15:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Acts only when the row is the current track of the playlist the service is
				// playing.
				case 16: // pause track
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17: // stop track
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// For the playing track the player is reset; in both cases the cached size is set
				// to 0 and the rows are redrawn. It returns true early only when an adapter
				// exists.
				case 18:
					if (audioService != null && playlist != null) {
						boolean notifyData = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
							}
							notifyData = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(trackIndex), 0);
								notifyData = true;
							}
						}

						if (notifyData) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is not bound.
				case 19: // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
								return true;
							}

							Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;

				default:
					handled = false;
					break;
			}

			if (handled) {
				return true;
			} else {
				return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingRingtoneId != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingRingtoneId);
				}
			} else {
				pendingRingtoneType = -1;
				pendingRingtoneId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestSettingsPermission(int type, int trackIndex) {
		// Remembers the choice, then offers to open ACTION_MANAGE_WRITE_SETTINGS for this package;
		// the return arrives in onActivityResult with code 50.
		pendingRingtoneType = type;
		pendingRingtoneId = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.renlavik.radioetnoromania");

								intent.setData(uri);
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingRingtoneId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingRingtoneId = -1;
					}
				}
		);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void startRefreshProgress() {
		// Without a menu item the request is only remembered. Example: a call from onCreate before
		// the menu is inflated sets refreshProgressVisible to true, and onCreateOptionsMenu
		// replays it.
		refreshProgressVisible = (refreshMenuItem == null);

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even when no item exists, so a remembered request is not replayed later.
		refreshProgressVisible = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	public void onSaveInstanceState (Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState (Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void applyToolbarTheme(int themeColor) {
		// With -1 the foreground colour comes from the theme's toolbar_theme style; if that
		// attribute is 0, toolbarThemeColor keeps its previous value. SRC_IN keeps each icon's
		// shape but replaces its colour.
		int themeIndex = -1;
		if (themeColor == -1) {
			themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeIndex != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeIndex));
				toolbarThemeColor = themeColor;
			}
		} else {
			toolbarThemeColor = themeColor;
		}

		toolbarAccentColor = toolbarThemeColor;
		themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeIndex != 0) {
			toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeIndex), toolbarThemeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null) {
			playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarThemeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarThemeColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton  != null) {
			stopButton .setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Applies the mode to both the activity's and the service's playlists, which may be
		// separate instances, then persists its name. Menu paths pass null to skip the toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service receives repeat mode through its setter rather than through its playlist's
		// field.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String message) {
		// Reuses one Toast, so rapid changes replace the text instead of queuing several toasts.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Removing rather than dismissing makes the next showDialog(3) build a
						// fresh dialog and run onPrepareDialog again.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});

				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				infoView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// otherwise the restored offset could exceed the content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				return;
			}
		} else if (id == 3) { // getting track info
			// With no pending item, for example after a restore that saved none, the progress
			// dialog is closed at the end.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the network fetch and shows info without
					// stream statistics.
					if (isDifferentFromLastBad(item.uri)) {
						pendingItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
							@Override
							public final void onResult(AudioResult result) {
								showTrackInfo(item, result);
							}

							@Override
							public final void onError(String htmlString, int code) {
								pendingTask = null;
								pendingItem = null;
								lastBadHtml = htmlString;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						});
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, AudioResult.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback callbacks = new Radio168626_TrackInfoLoadedCallback(this, item);

				if (item.isAsset()) {
					AssetFetchTask assetTask = new AssetFetchTask(callbacks);
					pendingTask = assetTask;

					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder. Example: folder audio
						// and uri a.mp3 give audio/a.mp3, while an empty or null folder leaves
						// a.mp3.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException ex) {
						// A missing asset clears the pending state and closes the dialog with an
						// error toast.
						ex.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									Toast.makeText(Radio168626.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}

				// Anything that is neither a live stream nor an asset is fetched from its uri.
				HttpInfoTask remoteTask = new HttpInfoTask(callbacks);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { item.uri });
				return;
			}

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/** The fetch is finished: its task and item are forgotten, as showTrackInfo does. */
	void clearTrackInfoVars() {
		pendingTask = null;
		pendingItem = null;
	}

	void showTrackInfo(final AudioItem item, final AudioResult result) {
		// Clears the pending state at once, then does the dialog work on the UI thread through the
		// handler.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcast = "";

					// AudioResult.empty() is compared by reference, so only that exact instance
					// counts as no result.
					if (result != null && result != AudioResult.empty()) {
						String lineEnding = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							// Example: title Radio and song Tune give "Radio", a blank line, then
							// "Tune".
							trackInfoTitle = item.title + lineEnding + lineEnding + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Stream status reads online for any non-zero streamStatus, followed by
						// lines for listeners, peak, maximum and bitrate.
						shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnding
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so those sections stay hidden, and the
					// scroll offset resets to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	private boolean isDifferentFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Turns the manager's broadcasts into playlist changes. Loaded and expanded playlists
		 * replace the field, get repeat OFF and the default shuffle, are synced with the service
		 * and shown; a missing saved playlist triggers a fresh expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = false;

			if ("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced, so the comparison is against the previous
				// playlist.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist loadedPlaylist = Radio168626_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// A loaded playlist is saved again at once, while an expanded one is not,
					// since expansion already saved it.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}

			if ("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
				return;
			}

			if ("com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
				Playlist expandedPlaylist = Radio168626_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Expansion finished, so the refresh indicator stops even if no playlist came
				// back.
				stopRefreshProgress();
				return;
			}

			if (!"com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.renlavik.radioetnoromania.Radio168626.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// only an expansion error stops the indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;

						default:
							return;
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean currentPlaylistPlaying = isPlayingPlaylist();

			if (!currentPlaylistPlaying) {
				return;
			}

			if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
				intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and resets the time, Stopped blanks the title,
				// Paused starts blinking, and Playing resyncs, which restarts progress polling.
				// The three non-paused states stop the blinker and show the label.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							String message = audioService.getNowPlayingText();
							setTrackTitle(message);
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView!=null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;

					case  Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView!=null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it shows something other than no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if(blinker!=null){
							blinker.start();
						}

						break;

					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView!=null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after any state change so their play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Text arriving after a stop is blanked unless the
				// title already shows no_track.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// ignore text that arrives after playback stopped
					message = "";
				}

				setTrackTitle(message);
			} else if (!"com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)
					&& "com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String error = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");

				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reconciles the cache records of every row with the files on storage and with the service's
	 * current track in the background, and returns whether anything changed. activity must be set
	 * before execute, because it is dereferenced without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio168626 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				// With a connected service, the pass also keeps the playing, streaming, paused and
				// stopped statuses current.
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								// keep the downloaded flag in step with the files on storage
								if (cacheItem.cached) {
									// Example: downloaded is true but the file is gone or storage
									// is unreadable, so the flag is cleared. A DOWNLOADED status
									// without the flag becomes downloaded if the file exists, and
									// NONE otherwise.
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued remote non-live items are enqueued again while
								// downloading is allowed. Any other item still marked playing or
								// streaming is set to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's status follows the service. A service that is
							// neither playing nor paused leaves the status unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState playingStatus;

								if (audioService.isPlaying()) {
									playingStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									playingStatus = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(uri, playingStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the files are reconciled. An item already downloaded
					// with its file present is skipped and does not count as a change.
					int count = currentPlaylist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
