/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with play, pause and stop buttons, a time label and track-info dialogs. The playlist is either
 * built directly from resource arrays or loaded, expanded and saved by the
 * Radio168611_PlaylistManager service, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the playback service and registers three broadcast
 * receivers, and onStop unbinds and unregisters them, so service-driven UI updates happen only
 * between those calls. Context-menu items lead to ringtone setting (gated first by write-settings
 * and then by storage permission, with the pending request kept in two fields), sharing, cache
 * actions and a two-step track-info flow. In that flow, showDialog(DIALOG_GETTING_TRACK_INFO)
 * starts a background fetch in onPrepareDialog, and showTrackInfo then replaces the progress
 * dialog with DIALOG_TRACK_INFO.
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
import android.content.res.AssetManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Radio168611 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the current theme matches
	 * "material".
	 */
	private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();

	/**
	 * Stays -1 until onCreate resolves it through AppLabels.getLabelId; the share actions use it to
	 * fetch the app title as fallback text.
	 */
	int themeResId = -1;

	/**
	 * Holds request code 1 (ringtone), 2 (notification) or 3 (alarm) while a permission dialog or
	 * the write-settings screen is open, and -1 when nothing is pending; it is always reset
	 * together with pendingRingtoneType.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite the name, this holds the playlist item index chosen in the context menu, which is
	 * later passed as the first argument of setAsRingtone.
	 */
	private int pendingRingtoneType = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;
	private int toolbarBackgroundColor;
	/**
	 * Tint for the control icons and text labels; applyToolbarTheme replaces these starting values
	 * with colors taken from the toolbar theme or from the swatch text color.
	 */
	private int toolbarColor = 0xDfffffff;
	private int toolbarAccentColor = 0xDfffffff;

	/**
	 * Non-null only after playbackConnection has connected; onDestroy clears it. Nearly every
	 * control path checks it first and does nothing without it.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true once the connection is live. serviceStartRequested covers the gap
	 * between calling bindService and the connection arriving, so onStart and playTrack do not
	 * bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when cacheConnection connects; the cache context actions fall back to starting
	 * AudioCacheService with an explicit intent whenever this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * All three receivers are created and registered in onStart and then unregistered and nulled
	 * in onStop; the null checks in onStart prevent a second registration.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created on the main thread with the activity; the fetch callbacks post through it so that
	 * dialog and Toast work always runs on the main thread.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * onServiceConnected or refreshTrackList first has both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from a notification, so recreation after
	 * rotation or a notification tap never restarts playback by itself.
	 */
	private boolean autoPlayPending;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Flipped on each blinker tick, so consecutive ticks alternate the time label between visible
	 * and invisible.
	 */
	private boolean timeLabelVisible = false;

	/**
	 * onRetainCustomNonConfigurationInstance sets this and onPause clears it.
	 */
	private boolean configurationRetained;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * This may be replaced by the service's own copy of the same playlist in onServiceConnected,
	 * or by the manager's playlist when it has loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * True when the resource track types need expanding; in that case the playlist goes through
	 * the manager service (load, expand and save) instead of being built in onCreate.
	 */
	private boolean playlistExpandable;

	private CacheLoader cacheRequest;
	private CacheSyncTask cacheTask;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	/**
	 * Set when showRefreshProgress ran before the refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * The last text passed to setTrackTitle. It is saved in the instance state and compared with
	 * the no_track placeholder to decide when to clear the title.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;


	/**
	 * Connection to the playback service. On connect it adopts or supplies the playlist and runs
	 * any pending auto-play; on disconnect only the bound flag is dropped.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; the null checks below allow for
			// get() returning null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// refreshPlaybackUi returns early unless the service is already playing this
			// activity's playlist, so here it only restores the UI of a session that is still
			// running.
			refreshPlaybackUi();

			// Blink the time label while the player is paused
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeLabelBlinker != null) {
					timeLabelBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				// If playlist is not the one that's loaded then restart player with
				// our playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no playlist, it is handed ours. If it holds the same
				// playlist, the activity switches to the service's instance so both share one
				// current index and state, and the adapter follows. A different, non-empty
				// playlist in the service is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					/* Service had no playlist or was in un-initialized state */
					audioService.setPlaylist(playlist);
					// The same playerType value 3 is used everywhere this class hands the service
					// a playlist or a play intent.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					/* Use the service's copy of the same playlist. */
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track wins over the default first track. For example,
				// AutoPlayTrack=4 calls playTrack(4), and both fields are then cleared so
				// refreshTrackList cannot replay it.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService keeps its reference here; only the flag changes, so onStart will bind
			// again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Selects the shared cache file first and then asks the cache service to load this
			// screen's own cache file.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			cacheService.switchCache("audio_cache.dat");
			cacheService.requestLoad("Radio168611_cache.dat");
			// Bring the rows' cache states in line with the cache.
			cacheTask = new CacheSyncTask();
			cacheTask.owner = Radio168611.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Also drops cacheRequest because it belonged to the cache service that just went
			// away.
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick applies the current timeLabelVisible value and then inverts it. The blinker runs
	 * while playback is paused and is stopped, with the label forced visible, on Preparing,
	 * Playing and Stopped.
	 */
	private BlinkTimer timeLabelBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public final void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
						timeLabelVisible = !timeLabelVisible;
					}
				}
			});

	/**
	 * Reschedules itself every 1000 ms only while the service reports isPlaying, so the chain ends
	 * on its own once playback stops or pauses. A position of -1 means there is no position and is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The delay is posted on the seek bar when one exists and on the time label
					// otherwise, so the update stays tied to a live view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. A non-empty title gets any album, artist and year
	 * appended in parentheses, joined by ", " in that order. For example, title "Doina" with
	 * artist "X" and year "2001" but no album gives "Doina (X, 2001)". URL items then get a space
	 * and the URL.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				trackTitle = title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// if album, artist or year have values, append the track info in parentheses
				if (haveAlbum || haveArtist || haveYear) {
					// Only the fields that are present are joined, so no leading or doubled comma
					// appears. Album "A" plus year "1999" gives " (A, 1999)".
					trackTitle += " (";

					if (haveAlbum) {
						trackTitle += album;

						if (haveArtist) {
							trackTitle += ", " + artist;
						}
						if (haveYear) {
							trackTitle += ", " + year;
						}
					}
					else if (haveArtist) {
						trackTitle += artist;

						if (haveYear) {
							trackTitle += ", " + year;
						}
					}
					else if (haveYear) {
						trackTitle += year;
					}

					trackTitle += ")";
				}

				// The title is known to be non-empty on this branch, so a space always separates
				// it from the URL.
				if (audioItem.hasUrl()) {
					// append URL
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else {
				// An item with no title falls back to its URL alone, without parentheses. A null
				// item leaves the text empty before formatting.
				String itemUri = audioItem.uri;
				if (itemUri != null && itemUri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		// The assembled text is wrapped in the listening_to format string; an empty trackTitle
		// gives an empty result, so the callers fall back to the app title.
		return (trackTitle.length() > 0) ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Second step of the ringtone flow, run once write-settings access is known. It stores the
	 * request code and item index first, so the rationale dialog and onRequestPermissionsResult
	 * can resume later. With storage permission already granted, it calls setAsRingtone at once
	 * and clears the pending state.
	 */
	private void handleStoragePermission(int permissionRequestCode, int ringtoneType) {

		pendingPermissionRequest = permissionRequestCode;
		pendingRingtoneType = ringtoneType;

		// Check if we have permission to write to external storage
		boolean hasPermission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		// Without permission, a rationale dialog is shown if the platform asks for one; otherwise
		// the request goes straight to the system. Either way the result arrives in
		// onRequestPermissionsResult under the same code.
		if (!hasPermission) {
			// Should we show an explanation?
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShow) {
				// Show a dialog asking for permission to write to storage - include explanation.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Ask for permission to write to storage
										ActivityCompat.requestPermissions(Radio168611.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// Cancel, or any other button, clears the pending state so
										// that a later permission result cannot act on a dropped
										// request.
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else {
				// Ask for permission to write to storage.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequestCode);
			}
		}
		else {
			// continue
			switch (permissionRequestCode) {
				// Request codes map to RingtoneManager types: 1 to ringtone, 2 to notification
				// sound and 3 to alarm sound. Any other code only falls through to the reset
				// below.
				case 1: {
					// Ringtone
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					// Notification Sound
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					// Alarm Sound
					setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * One listener serves both buttons, and callers switch on `which`. Dismissing with back or
	 * outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A named preference file, separate from the getPreferences file used by savePlaybackState; it
	 * holds PLAYLIST_MODE and REPEAT_MODE. Mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Supplies the shuffle mode for every playlist built here, for playlists received from the
	 * manager, and for the shuffle toggle in onClick.
	 */
	private Playlist.ShuffleMode getDefaultPlaylistMode() {
		SharedPreferences pref = getPlaybackPreferences();
		String savedMode = (pref != null) ? pref.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			AudioService service = this.audioService;
			if (service != null) {
				return service.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Records the scroll position and playback state so that refreshTrackList and later launches
	 * can restore them. onPause runs it, and so does the refresh action before the playlist is
	 * rebuilt. Nothing is written if the layout manager does not exist yet.
	 */
	private void savePlaybackState() {
		LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// A list with no fully visible row, such as an empty list or one scrolled mid-row, is
			// stored as index 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			// Save last playlist selection if playlist loaded
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					// Write last position in tracklist
					edit.putInt("listIndex", listIndex);

					Playlist playlist = this.playlist;
					if (playlist != null) {
						// Save playback state of the playlist so we can recover it later
						edit.putString("playerState", playlist.playbackState.name());

						// Save index of current track so we can re-select the track later
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the expansion
					// or the pause continues.
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when both objects exist and the service is playing this activity's playlist. The
	 * UI updates and the broadcast receiver use it as a gate, so another screen's playback never
	 * changes this one.
	 */
	private boolean isPlaybackActive() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 the write-settings permission is granted at install time, so only newer
		// devices need the runtime check.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasCellularPhone() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, a device without a
		// telephony radio, hides the ringtone menu entry and refuses the ringtone type.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Re-reads title, time and button state from the service. playTrack, onServiceConnected,
	 * onStart, PlaylistManagerReceiver and the Playing state broadcast all call it.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isPlaybackActive()) {
			return;
		}

		// Get the current track title if not already set from broadcast message
		if (audioService.hasTrack()) {
			// The title is fetched only when the cached view reference is null, which playTrack
			// and onStop arrange, so broadcast-set titles are not overwritten on every call.
			if (trackTitleView == null) {
				String title = audioService.getNowPlayingText();
				setTrackTitle(title);
			}

			int currentPosition = audioService.getPosition();
			String currentTime = (currentPosition != -1) ?
					TimeFormatter.format(currentPosition) : "0:00";
			setCurrentTimeText(currentTime);

			// Start updating the progress once per second if playing
			if (audioService.isPlaying() && timeCurrentView != null) {
				// Starts the once-per-second progress chain; progressUpdater keeps it going while
				// the service stays active.
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}

		// This runs even when no track is loaded, so the buttons always match the service's active
		// state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Saves the current playlist to Radio168611_playlist.json. The playlist is handed over through
	 * Radio168611_PlaylistManager.setCurrentPlaylist rather than in the intent, and the SAVE
	 * action is then started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.action.SAVE",
				null, this, Radio168611_PlaylistManager.class);
		if (intent != null) {
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168611_playlist.json");
			Radio168611_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this activity's playlist; in every other case
		// the play button shows instead. Exactly one of the two is visible whenever both exist.
		boolean hide = playing && isPlaybackActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(hide ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(hide ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * First step of the ringtone flow when settings cannot be written. After confirmation, it
	 * opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult resumes into handleStoragePermission.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int ringtoneItem) {
		pendingPermissionRequest = permissionRequestCode;
		pendingRingtoneType = ringtoneItem;

		// Show a dialog asking for permission to write system settings - include explanation.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Ask for permission to write system settings
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * True for a non-null URL that differs from the last stream URL whose server reported offline.
	 * onPrepareDialog uses it to skip a metadata fetch that would fail again.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * cache service's path for it. CacheSyncTask uses it to decide whether a cached file can still
	 * be played.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Called from the fetch callbacks. It clears the pending task and item at once, then on the
	 * main thread removes the progress dialog, stages the track-info fields and shows
	 * DIALOG_TRACK_INFO, so that onPrepareDialog renders the staged values.
	 */
	void showTrackInfo(final AudioItem audioItem, final AudioResult audioData) {
		pendingTrackInfoTask = null;
		pendingTrackItem = null;

		// Show it by posting a Runnable to the main thread
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String extraTitle = "";
					String extraInfo = "";

					// The empty result from AudioResult.empty() is compared by identity. It is the
					// one passed when a URL is already known to be offline, so that case shows
					// only the title and the description.
					if (audioData != null && audioData != AudioResult.empty()) {
						String songTitle = audioData.getSongTitle();
						String newLine = System.getProperty("line.separator");

						if (songTitle.length() > 0) {
							extraTitle = audioItem.title + newLine + newLine + audioData.getSongTitle();
						}
						else {
							extraTitle = audioItem.title;
						}

						// extraInfo
						extraInfo = getString(audioData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// For a live result, extraInfo becomes five lines joined by the platform
						// line separator: status, current and unique listeners, peak listeners,
						// max listeners and bitrate.
						extraInfo += newLine;

						extraInfo += getString(R.string.metadata_current_listeners, audioData.currentListeners, audioData.uniqueListeners);
						extraInfo += newLine;

						extraInfo += getString(R.string.metadata_peak_listeners, audioData.peakListeners);
						extraInfo += newLine;

						extraInfo += getString(R.string.metadata_max_listeners, audioData.maxListeners);
						extraInfo += newLine;

						extraInfo += getString(R.string.metadata_bitrate, audioData.bitrate);
					}
					else {
						extraTitle = audioItem.title;
					}

					// Show dialog
					trackInfoTitle = extraTitle;
					trackInfoShoutcast = extraInfo;
					// Artist, album and year are cleared here, so onPrepareDialog hides those
					// three sections for every dialog shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Looks up the time label on first use and caches it; a layout without the label makes this a
	 * no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the title still survives
		// through onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts a full rebuild of the playlist from the resource arrays. The manager first receives
	 * an empty shell with the name, AUTOMATIC source, the default shuffle mode, repeat OFF and
	 * this class name as id. The EXPAND action then fills it in and saves it, and
	 * PLAYLIST_EXPANDED reports the result.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168611_PlaylistManager.class);
		if (intent != null) {

			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.name = "Radio168611/radio_playlist_387867_389039_168611";
			expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode = getDefaultPlaylistMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.id = getClass().getName();
			// The shell is parked in the manager before the service starts, so the EXPAND action
			// finds it when it runs.
			Radio168611_PlaylistManager.setCurrentPlaylist(expander.build());

			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168611_track_files);
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168611_track_titles);
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168611_track_descriptions);
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168611_track_types);
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168611_playlist.json");
			// Saving right after expansion lets a later LOAD with a max age find the fresh file.
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The refresh spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
			// hides it.
			showRefreshProgress();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxSaveAge
	 * milliseconds. 86400000 is 24 hours, and 0 is used when track info is showing or pending. The
	 * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
	 * expansion.
	 */
	private void requestPlaylistLoad(long maxSaveAge) {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.action.LOAD",
				null, this, Radio168611_PlaylistManager.class);
		if (intent != null) {
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168611_playlist.json");
			intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAge);
			startService(intent);
		}
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll row and resolves any
	 * auto-play request. It returns at once when the RecyclerView is missing.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		// The adapter is created once; after that only its playlist is swapped, which keeps the
		// list's adapter instance stable.
		if (trackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio168611);
			trackList.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved list index
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// Reads the row stored by savePlaybackState, defaulting to the top.
			final int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// This path starts playback only if the service is stopped or is paused on some other
		// playlist.
		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Start playing if the player is stopped
				// or if it is paused on another playlist.
				if (audioService.isStopped() ||
					(audioService.isPaused() && isSamePlaylist == false))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// Nothing was pending, so the method returns early and autoPlayPending stays
				// false.
				if (!autoPlayPending) {
					return;
				}

				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Start playing if the player is stopped
				// or if it is paused on another playlist.
				if (audioService.isStopped() ||
					(audioService.isPaused() && isSamePlaylist == false))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast instance is kept, and each message replaces its text instead of
			// queueing a new toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Decides the tint for the controls and then applies it to the play, pause and stop icons
	 * (SRC_IN) and to the title and time texts. onCreate passes -1 to use the theme;
	 * onToolbarSwatchReady passes the swatch text color.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		// -1 means no explicit color was given. The theme's toolbar_theme primary color is used,
		// and if the theme has no toolbar theme, the previous toolbarColor stays.
		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				toolbarColor = ThemeUtils.getPrimaryColor(toolbarContext);
				this.toolbarColor = toolbarColor;
			}
		}
		else {
			this.toolbarColor = toolbarColor;
		}

		// The accent falls back to the main toolbar color when no toolbar theme is defined.
		int accentColor = this.toolbarColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			this.toolbarAccentColor = ThemeUtils.getTintColor(toolbarContext, this.toolbarColor);
		}
		else {
			this.toolbarAccentColor = accentColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.toolbarColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.toolbarColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label for error Toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int titleResourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				titleResourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				titleResourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				titleResourceId = R.string.alarm_sound;
				break;
			}
			// This can only be reached through setAsRingtone, whose callers always pass
			// TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
			default: {
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
			}
		}
		return getString(titleResourceId);
	}

	/**
	 * `item` is a playlist index and `ringtoneType` a RingtoneManager type. The checks run in
	 * order: external storage mounted, playlist loaded, valid index, not a live stream, and a
	 * phone present (for TYPE_RINGTONE only). Each failure shows a long Toast and stops.
	 */
	private void setAsRingtone(int item, int ringtoneType) {
		String externalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalState)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;
				if (audioItem != null) {
					// Can't set a live stream URL as ringtone
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						// Notification and alarm sounds are allowed on devices without a phone;
						// only the ringtone type is refused.
						if (!hasCellularPhone()) {
							// Ringtone settings only applies to cell phones
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}

						// start the service that sets the item as ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The work runs in SetRingtoneService, which receives the item, the
						// playlist's audio folder and the type. Its broadcasts reach
						// SetRingtoneReceiver.
						intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					// unable to get the item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// no playlist loaded
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// no external storage available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Selects the track in the playlist and asks the service to play it. Nothing is sent unless
	 * both the adapter item and the service exist. trackList must already be set up, which
	 * onCreate does before any call can arrive.
	 */
	private void playTrack(int trackIndex) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the item from the list adapter
		AudioItem audioItem = null;
		// The item comes from the adapter, which shows the same playlist the index refers to.
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}

		// The service is handed this playlist on every play, so tapping a track moves playback
		// away from any other playlist it held.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			if (intent != null) {
				intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", trackIndex);

				startService(intent);

				// Reset the cached title view so that refreshPlaybackUi() sets the title
				trackTitleView = null;

				// If the service is not connected yet, it is bound with the same play intent, and
				// onServiceConnected refreshes the UI instead.
				if (serviceBound == false) {
					serviceStartRequested = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}


	/**
	 * True while the track-info dialog is meant to be on screen. OK or cancel clears it. It is
	 * saved across recreation, and on restore it makes onCreate request a playlist with max age 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Ids for the showDialog, onCreateDialog and onPrepareDialog cycle; onContextItemSelected
	 * starts the cycle with DIALOG_GETTING_TRACK_INFO.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * trackInfoView holds the inflated dialog body so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. The string fields below are staged before
	 * each showDialog(DIALOG_TRACK_INFO).
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is parcelled in onSaveInstanceState so the lookup
	 * can be redone after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTrackInfoTask;

	/**
	 * volatile because the metadata callback writes it and main-thread code reads it.
	 */
	volatile String lastBadUrl;

	@Override
	public final void onTrackClick(int trackIndex) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The track index is used as the menu item id, and onContextItemSelected reads it back through
	 * getItemId. Groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int item) {
		if (playlist == null || !playlist.isValidIndex(item)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(item);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the item exists; the other entries depend on the
			// enabled flags alone.
			menu.add(6, item, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires a telephony radio, the same check setAsRingtone
		// repeats.
		if (ringtoneMenuEnabled && hasCellularPhone()) {
			menu.add(1, item, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, item, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, item, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, item, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// 50 is the request code used by requestWriteSettingsPermission. The result code is
			// ignored and canWriteSettings is checked again, because the settings screen reports
			// no useful result.
			case 50: {
				// Still no write access: the request is dropped. Otherwise the flow continues to
				// the storage check with the saved code and item index.
				if (canWriteSettings() == false) {
					pendingPermissionRequest = -1;
					pendingRingtoneType = -1;
				}
				else {
					// Permission granted
					if (pendingPermissionRequest != -1 &&
						pendingRingtoneType != -1)
					{
						handleStoragePermission(pendingPermissionRequest, pendingRingtoneType);
					}
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio168611_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The parent screen counts as reachable only under the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.check(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int textColor) {
		// A primary color of -1 means the swatch had none, so the controls bar keeps its
		// background. The text color is passed on to applyToolbarTheme in either case.
		if (colorPrimary != -1) {
			toolbarBackgroundColor = colorPrimary;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up views, restores saved state and then chooses where the playlist comes from: an
	 * in-progress manager job, a saved or expanded file, or the resource arrays directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The local broadcast manager is needed by onStart to register receivers, so it is fetched
		// before anything else can run.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio168611_activity_title);

		// Inflate the music controls; hide the stub if nothing was inflated
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls stub is inflated with radio_controls. NO_ID as the inflated id lets the
		// inflated root keep the id defined in its own layout.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Every button is looked up once and routed to onClick; a layout without a given button
		// just skips it.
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

		// The layout must contain R.id.recycler, since it is dereferenced without a null check.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (themeResId == -1) {
			themeResId = AppLabels.getLabelId(this);
		}

		boolean pendingGetTrackInfo = false;

		// Restores the track-info dialog, the refresh state and the title. A pending item parcel
		// means a lookup was in flight, which counts as pending track info too.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing also counts as pending, which later forces a playlist load
			// with max age 0.
			pendingGetTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			// The parcel key written in onSaveInstanceState for an in-flight lookup.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				pendingGetTrackInfo = true;
			}

			// Get saved track info title and description
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get previous status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Was a refresh in progress and not yet ready to start the progress update since
			// there was no refresh action item?
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Does the options menu need to display a refresh action item?
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Are there expandable playlist entries?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The launching intent carries the auto-play track and the notification flag.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// For example, a rotation has a saved state and a notification tap sets fromNotification;
		// neither auto-plays.
		autoPlayPending = (savedInstanceState == null && fromNotification == false);

		// A manager job from an earlier instance is still running, so no new one starts, and its
		// broadcast will deliver the playlist. On a fresh create the expandable flags are
		// recomputed; on recreation they come from the bundle.
		if (Radio168611_PlaylistManager.isLoading(this)) {
			// Both the refresh action and playlistExpandable follow the resource track types here.
			if (savedInstanceState == null) {
				// Is the loader playlist expandable?
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio168611_track_types, R.array.Radio168611_track_files);
			}

			// An expansion in progress gets the spinner back, deferred through progressWhenReady
			// until the menu exists.
			if (Radio168611_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			// Is the activity's playlist expandable?
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio168611_track_types, R.array.Radio168611_track_files);
			// Expandable playlists are loaded asynchronously and arrive through
			// PlaylistManagerReceiver; until then `playlist` stays null.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load expanded playlist. If track info is showing or pending, request a max age
				// of 0; otherwise accept a playlist saved less than 24 hours ago.
				requestPlaylistLoad(!showingTrackInfo && !pendingGetTrackInfo ?
						86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays,
				// with the same settings that loadPlaylistFromResources uses for its shell.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio168611/radio_playlist_387867_389039_168611";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Radio168611_track_files,
						R.array.Radio168611_track_titles,
						R.array.Radio168611_track_descriptions,
						R.array.Radio168611_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getDefaultPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				// The list can be filled right away since the playlist is now complete.
				refreshTrackList();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load advertisements
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stores the display rotation present at creation.
		Display activeDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (activeDisplay != null) {
			displayRotation = activeDisplay.getRotation();
		}

		// The first tint comes from the theme; onToolbarSwatchReady may override it later.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two dialogs once; onPrepareDialog fills or starts them on each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated body is kept in trackInfoView so onPrepareDialog can fill it and the
			// scroll offset can be saved.
			case DIALOG_TRACK_INFO: {
				final LayoutInflater inflater = LayoutInflater.from(this);
				View trackInfo = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = trackInfo;

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfo)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// OK and cancel both mark the dialog as closed, so it will
										// not be restored after recreation.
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
			}

			// An indeterminate progress dialog shown while the info is fetched; the fetch itself
			// starts in onPrepareDialog.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the dialog stops the fetch with interruption and clears the
						// item. removeDialog discards this instance, so the next request builds a
						// fresh one.
						if (pendingTrackInfoTask != null) {
							pendingTrackInfoTask.cancel(true);
							pendingTrackInfoTask = null;

							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progress;
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Stops any running track-info fetch and drops the pending item and the service reference
	 * before the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Inflates the options menu and then adjusts the share and refresh entries to this screen's
	 * flags before passing the menu to the superclass's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, share is always shown in the toolbar with its own icon; otherwise it is
		// removed.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed. Its reference lets showRefreshProgress and
		// hideRefreshProgress reach it, and a progress request made before the menu existed is
		// replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			// options menu doesn't need refresh action
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Turns on the refresh progress through the menu item. If the item does not exist yet, the
	 * request is remembered in progressWhenReady. Calling it once the item exists also clears that
	 * flag.
	 */
	private void showRefreshProgress() {
		boolean notYetReady = false;

		// The menu item's action view is expanded, and hideRefreshProgress collapses it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else {
			// refresh menu not ready yet
			notYetReady = true;
		}

		// Only a request that could not be applied stays pending.
		progressWhenReady = notYetReady;
	}

	/**
	 * Always clears the deferred flag, even without a menu item, so a later onCreateOptionsMenu
	 * will not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Handles the toolbar menu. Entries that leave result false are passed on to the superclass
	 * afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		switch (itemId) {
			// The share text is chosen in order: the service's current title (unless it is the
			// no_track placeholder) plus the URL for URL items; else the playlist's current item
			// through buildNowPlayingText; else "listening to" with the app title.
			case R.id.share: {

				String shareText = "";

				// If playlist not running then just list the selected track
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						// The placeholder title means nothing is really playing, so it is not
						// shared.
						if (!trackName.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackName);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasUrl()) {
							// append URL
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used when the service has no loaded track but the playlist has a selection.
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}
				// An empty text falls back to the app title, so the share intent always carries
				// something.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			// Shuffle entries change the mode without a Toast and still go to the superclass,
			// because result is false.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			// The repeat entries are consumed here only when a playlist exists; otherwise the
			// superclass gets them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;

			// Stop sends the service's stop action without first checking that it is playing this
			// playlist.
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					if (intent != null) {
						startService(intent);
					}
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh: {
				// Save playback state before expanding the playlist so we can recover it
				savePlaybackState();

				// The scroll row and state were saved just before, so they can be restored once
				// the rebuilt playlist arrives.
				loadPlaylistFromResources();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default: {
				result = false;
				break;
			}
		}

		// Returns the superclass's answer for items not handled here or passed on on purpose.
		if (result == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		return result;
	}

	/**
	 * The menu item id is the track index set in onCreateTrackContextMenu, and the group selects
	 * the action. Groups 11 to 19 are handled here as well. An unknown group sets completed to
	 * false and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// An item without an id is not a track entry and goes straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		boolean completed = true;
		boolean trackStarted = false;

		int groupId = item.getGroupId();
		switch (groupId) {
			// Storing the item and showing the progress dialog is enough: onPrepareDialog picks up
			// pendingTrackItem and starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 1:
				if (ringtoneMenuEnabled) {
					// If settings can already be written, the flow skips to the storage-permission
					// step; otherwise the write-settings screen comes first. Both paths carry code
					// 1 and the item index.
					if (canWriteSettings()) {
						handleStoragePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			// Shares the chosen item rather than the playing one. An unknown item or a missing
			// playlist shows an error Toast and sends no intent.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {

							String shareText = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns the formatted listening_to text, or an empty
							// text for an item with neither title nor address.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							// unable to get the item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						// no playlist loaded
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Download, then play: a play intent for AudioService is wrapped in a PendingIntent
			// that the cache side fires after caching. Only downloadable, non-live items qualify.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Download the item and play it once it is cached
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

							// Separate IdGenerator ids give the two PendingIntents different
							// request codes, so the platform does not merge them with other
							// pending intents for the same service.
							int requestCode = IdGenerator.next();

							// Prepare the play intent started after caching
							Intent playIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY",
									null, this, AudioService.class);
							if (playIntent != null) {
								playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", playlist.id);
								}
								// The manager prefix, the optional title and a PendingIntent that
								// loads Radio168611_playlist.json go along, so the service can
								// rebuild this playlist when it starts later.
								playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
										Radio168611_PlaylistManager.getActionPrefix());
								String title = audioItem.title;
								if (title != null && title.isEmpty() == false) {
									playIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", title);
								}
								Intent playlistLoadIntent = Radio168611_PlaylistManager.createLoadIntent(
										this, "Radio168611_playlist.json");
								playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(),
												playlistLoadIntent, 0));
							}

							PendingIntent cacheAutoplayIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if (cacheAutoplayIntent != null) {

								// A bound cache service is called directly; otherwise
								// AudioCacheService is started with the DOWNLOAD action and the
								// same autoplay PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, cacheAutoplayIntent);
								}
								else {
									Intent serviceIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
									serviceIntent.putExtra(
											"com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", cacheAutoplayIntent);
									startService(serviceIntent);
								}
								trackStarted = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}

			// Download only, with no autoplay, under the same downloadable, non-live rule.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadItem(audioItem.uri);
							}
							else {
								Intent serviceIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			}

			// Cancelling a download needs the bound cache service; without it the entry does
			// nothing.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Both groups simply play the chosen track.
			case 14:
			case 15: {
				playTrack(itemId);
				trackStarted = true;
				break;
			}

			// Pause and stop (group 17) act only when the service is playing this playlist and the
			// item is selectable; otherwise they do nothing.
			case 16:
				if (audioService != null && playlist != null) {

					boolean playerSelected = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId));
					if (playerSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						if (intent != null) {
							startService(intent);
						}
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {

					boolean playerSelected = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId));
					if (playerSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						if (intent != null) {
							startService(intent);
						}
					}
				}
				break;

			// Clears the chosen item. While the service plays this playlist, it also clears the
			// service's current track. The cached size is set to 0 whenever the cache service is
			// bound, and the list is redrawn only if something changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean cleared = false;

					boolean playerSelected = (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId));
					if (playerSelected) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						}
						cleared = true;
					}
					else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(itemId), 0);
						cleared = true;
					}

					if (cleared) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file through the bound service, or through the DELETE action when
			// the service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent serviceIntent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			default: {
				completed = false;
				break;
			}
		}
		if (trackStarted) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		// Every known group reports the item as handled, even when its checks stopped it from
		// doing anything.
		if (completed) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Reads the player-type preference, binds the playback service unless already bound or
	 * binding, registers the three receivers and refreshes the UI.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Setup playback play from user preference
		playerMode = PodcastPreferences.getPlayerType(this);

		// The START action with player type 3 is bound with BIND_AUTO_CREATE; playbackConnection
		// then finishes the setup.
		if (serviceBound == false && serviceStartRequested == false) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Create a service receiver if no receiver already created.
		// Receiver is destroyed in onStop().
		if (audioServiceReceiver == null) {
			// Service state, position, now-playing text, track changes and errors all go to
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create the set ringtone service receiver
		if (ringtoneReceiver == null) {
			// Ringtone service results go to SetRingtoneReceiver.
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create the playlist manager service receiver
		if (playlistReceiver == null) {

			// Manager results (loaded, not loaded, saved, expanded and error) go to
			// PlaylistManagerReceiver, which drives the asynchronous playlist setup begun in
			// onCreate.
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update UI
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to the screen refreshes an expandable playlist from the manager's last status:
		// EXPANDED rebuilds it from the resources, SAVED reloads the file if it is under 24 hours
		// old. Any other status does nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio168611_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Need to load playlist asynchronously
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the scroll row and track current for the next launch.
		savePlaybackState();

		configurationRetained = false;
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
	 * unbinds, unregisters the receivers and drops cached views, so onStart can rebuild
	 * everything.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist for the application if it was expanded
		if (playlistExpandable) {
			// Skipping the save while one is running avoids two writers on the same file.
			boolean isSaving = Radio168611_PlaylistManager.isSaving(this);
			if (!isSaving) {
				savePlaylist();
			}
		}

		// Cancel any pending sync task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect service and unregister broadcast receivers
		if (serviceBound || serviceStartRequested) {
			// Both flags are reset so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The view references are dropped so they are looked up again after the activity returns.
		trackTitleView = null;
		seekBar = null;

		// This also clears progressWhenReady.
		hideRefreshProgress();
	}

	/**
	 * Keys written here match those read in onCreate; see that method for how each value is
	 * restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Serialize currently getting track info for the item
		AudioItem audioItem = pendingTrackItem;
		// Only an in-flight lookup is parcelled; its presence alone makes onCreate treat track
		// info as pending.
		if (audioItem != null) {
			outState.putParcelable("GettingTrackInfo", audioItem);
		}

		// Save current last bad url
		outState.putString("LastBad7Html", lastBadUrl);

		// Save if track info dialog is showing
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save scroll position for track info dialog
		if (showingTrackInfo &&
			trackInfoView != null)
		{
			// The scroll offset is refreshed only while the dialog is showing and has a scroll
			// view; otherwise the key is left out, and onCreate falls back to 0.
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// If the activity is destroyed while the playlist is being expanded we need to
		// start the progress display once the activity is created again.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		// Save the status of the refresh action
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save if the playlist can be expanded
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text for the service
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause clears this flag again.
		configurationRetained = true;

		Object retainObject = super.onRetainCustomNonConfigurationInstance();
		return retainObject;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Fills DIALOG_TRACK_INFO from the staged fields, or, for DIALOG_GETTING_TRACK_INFO, starts
	 * the fetch. It runs on every showDialog, so each show starts a new lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// showingTrackInfo is the status of the dialog.
				if (showingTrackInfo && trackInfoView != null) {
					// Artist, album, year, shoutcast and description each show their heading,
					// divider and text only when the staged string is non-empty; otherwise all
					// three views are GONE.
					View trackInfo = trackInfoView;

					// title_text
					TextView titleText = (TextView)trackInfo.findViewById(R.id.title_text);
					if (titleText != null) {
						// A missing or empty title is replaced by the track_has_no_title string.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title);
						titleText.setText(title);
					}

					// artist_heading
					// artist_line
					// artist_text
					View artistHeading = trackInfo.findViewById(R.id.artist_heading);
					View artistLine = trackInfo.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfo.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						// show values
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// hide values
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// album_heading
					// album_line
					// album_text
					View albumHeading = trackInfo.findViewById(R.id.album_heading);
					View albumLine = trackInfo.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfo.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						// show values
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// hide values
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// year_heading
					// year_line
					// year_text
					View yearHeading = trackInfo.findViewById(R.id.year_heading);
					View yearLine = trackInfo.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfo.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						// show values
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// hide values
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// shoutcast_heading
					// shoutcast_line
					// shoutcast_text
					View shoutcastHeading = trackInfo.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfo.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfo.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						// show values
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						// hide values
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// description_heading
					// description_line
					// description_text
					View descriptionHeading = trackInfo.findViewById(R.id.description_heading);
					View descriptionLine = trackInfo.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfo.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						// show values
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling right away could be clamped to the old height.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						// hide values
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// Make our request when the dialog is ready to be displayed
				final AudioItem audioItem = pendingTrackItem;
				// Live streams get server metadata, asset items are read from the APK assets, and
				// all other items are looked up remotely by URL. Every failure path removes the
				// progress dialog and shows a Toast on the main thread.
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {

						// Only look up the stream metadata if it's not the last bad URL
						if (isNewBadUrl(audioItem.uri)) {
							// A stream URL that has not failed before gets a metadata fetch;
							// Radio168611_TrackInfoResultListener shows the result and records a URL whose
							// lookup failed.
							pendingTrackItem = audioItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Radio168611_TrackInfoResultListener(this, audioItem));
							pendingTrackInfoTask = metadataTask;
							metadataTask.execute(new String[]{ audioItem.uri });
						}
						else {
							// A URL that is known to be offline goes straight to the dialog with
							// the empty result.
							showTrackInfo(audioItem, AudioResult.empty());
						}
					}
					else {
						pendingTrackItem = audioItem;

						// One callback serves both the asset and the remote task;
						// Radio168611_TrackInfoLoadedCallback shows the tags it read.
						final TrackInfoCallback result = new Radio168611_TrackInfoLoadedCallback(this, audioItem);

						if (audioItem.isAsset()) {
							final AssetFetchTask assetTask = new AssetFetchTask(result);
							pendingTrackInfoTask = assetTask;

							try {
								// For playlist with folder, the file name must include the path
								String filename = audioItem.uri;
								// For a playlist with an audio folder, the asset path is prefixed
								// with it. For example, folder "music" and file "a.mp3" open
								// "music/a.mp3".
								final String audioFolder = (playlist != null) ? playlist.folder : null;
								if (audioFolder != null && !("".equals(audioFolder))) {
									filename = audioFolder + "/" + filename;
								}

								AssetManager mgr = getAssets();
								// openFd throws IOException for a missing asset or one that cannot
								// be opened through a file descriptor; the catch below clears the
								// pending state and reports the failure.
								AssetFileDescriptor fd = mgr.openFd(filename);

								assetTask.execute(new AssetFileDescriptor[]{ fd });
							}
							catch (IOException e) {
								e.printStackTrace();

								pendingTrackInfoTask = null;
								pendingTrackItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(Radio168611.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
													.show();
										}
									});
								}
							}
						}
						else {
							// not a live stream and not an asset: get the track info online
							HttpInfoTask remoteTask = new HttpInfoTask(result);
							pendingTrackInfoTask = remoteTask;
							remoteTask.execute(new String[]{ audioItem.uri });
						}
					}
				}
				else {
					// no item to get track info for: remove the dialog
					if (mainHandler != null) {
						// Without a pending item, for example after it was cleared, the progress
						// dialog is removed with a Toast.
						mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio168611.this, R.string.no_track_info_to_get, Toast.LENGTH_LONG)
										.show();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Completes the storage-permission request from handleStoragePermission. Codes 1 to 3 map to
	 * ringtone, notification and alarm, and pendingRingtoneType supplies the item index. An empty
	 * grantResults array means the request was interrupted and is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset state
		pendingPermissionRequest = -1;
		// The reset runs for every code, including codes passed to the superclass.
		pendingRingtoneType = -1;
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// Buttons are matched by view id. Each branch returns, so at most one action runs per
		// click.
		int id = v.getId();
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				if (intent != null) {
					startService(intent);
				}
			}
			return;
		}

		if (id == R.id.play) {
			if (audioService != null) {
				// The service is always given this playlist before play, so the play button takes
				// playback over from any other playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				if (intent != null) {
					// Plays the playlist's current index, or 0 when there is no playlist.
					int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return;
		}

		if (id == R.id.next) {
			// When the service is playing this playlist, it moves to the next track. Otherwise
			// only the playlist selection advances, with MANUAL as the reason, and the list is
			// redrawn so the new selection shows. The prev button does the same in reverse.
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				if (intent != null) {
					startService(intent);
				}
			}
			else {
				// Move playlist to next item
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			return;
		}

		if (id == R.id.prev) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				if (intent != null) {
					startService(intent);
				}
			}
			else {
				// Move playlist to previous item
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}
			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				if (intent != null) {
					startService(intent);
				}
			}
			return;
		}

		if (id == R.id.indicator_shuffle) {
			// Switches between SEQUENTIAL and SHUFFLE based on getDefaultPlaylistMode and shows
			// the matching Toast.
			Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				// Turn shuffle on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				// Turn shuffle off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
			return;
		}
	}

	/**
	 * Applies the mode to the activity's playlist and also to the service's playlist, which can be
	 * a different object, and then stores it under PLAYLIST_MODE for new activities.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Set shuffle on playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// This local variable shadows the field: from here on, `playlist` means the service's
		// playlist.
		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Save the option for new activities
		SharedPreferences pref = getPlaybackPreferences();
		// commit writes synchronously before the Toast is shown.
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		// Notify user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service's setter, is set on the activity's playlist, and is
	 * stored under REPEAT_MODE in the same preference file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set repeat mode on service and playlist
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the option for new activities
		SharedPreferences pref = getPlaybackPreferences();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		// Notify user
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist there is nothing to hand over.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		// A service with no playlist just receives the new one with no index mapping.
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			// Playlist.prepare runs before the playlists are compared.
			Playlist.prepare();

			// If the service already holds a playlist equal to the activity's, the index mapping
			// is skipped. A service holding some other logical playlist is left alone entirely,
			// and the new playlist is not handed over.
			if (!serviceList.matches(playlist)) {
				if (!serviceList.isSameAs(newPlaylist)) {
					return;
				}

				// The service's index is used when it still points at the service's current item.
				// Otherwise the item is searched in the new playlist, first by item and then by
				// URL. For example, a playing item that moved from position 5 to 3 is found at 3.
				int mappedIndex = serviceList.getCurrentIndex();

				// Re-select the track by its item if the service's current index
				// doesn't point to the service's current item.
				if (mappedIndex == -1 ||
					!AudioItem.areSame(serviceList.getItem(mappedIndex), audioService.getCurrentItem())) {

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						// Look up the item in the new playlist
						mappedIndex = newPlaylist.indexOf(audioItem);

						// Check URL if the item lookup didn't work
						if (mappedIndex == -1) {
							mappedIndex = newPlaylist.indexOfUri(audioItem.uri);
						}
					}
					else {
						mappedIndex = -1;
					}
				}

				// An index of -1 or one out of range leaves the new playlist's selection
				// unchanged.
				if (newPlaylist.isValidIndex(mappedIndex)) {
					newPlaylist.setCurrentIndex(mappedIndex);
				}
			}

			// The new playlist takes over the service's playback state, so its saved playerState
			// stays accurate.
			newPlaylist.playbackState = audioService.getState();
		}
		// The service always ends up with the new playlist with player type 3 unless the early
		// return above was taken.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Applies service broadcasts to the UI. Broadcasts about any playlist other than this
	 * activity's are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Quick sanity check - make sure we are playing the correct playlist
			if (isPlaybackActive() == false) {
				return;
			}

			if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
				intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing state extra or an unknown name, so the service must
				// always send a valid PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Preparing: {

						// Preparing shows the new title, switches to the pause button and resets
						// the seek bar and time to the start.
						if (audioService != null) {
							String currentTitle = audioService.getNowPlayingText();
							setTrackTitle(currentTitle);
						}

						// Swap button to pause and stop the blinker
						updatePlayPauseButtons(true);
						if (timeLabelBlinker != null && timeCurrentView != null) {
							timeLabelBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						// Stopped looks up the seek bar lazily, resets progress and time, shows
						// the play button and clears the title unless it is already the no_track
						// placeholder.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						// Swap to play button and stop blinker
						updatePlayPauseButtons(false);
						if (timeLabelBlinker != null && timeCurrentView != null) {
							timeLabelBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Reset the current track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					// Playing re-reads everything from the service, which also restarts the
					// once-per-second progress updates.
					case Playing: {

						refreshPlaybackUi();

						// Swap toggle to pause and stop the blink timer
						updatePlayPauseButtons(true);
						if (timeLabelBlinker != null && timeCurrentView != null) {
							timeLabelBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					// Paused shows the play button and starts blinking the time label; the next
					// Playing, Preparing or Stopped stops it.
					case Paused: {
						// Swap toggle to play and start the blink timer
						updatePlayPauseButtons(false);
						if (timeLabelBlinker != null) {
							timeLabelBlinker.start();
						}
						break;
					}
				}

				// Update playlist views
				RecyclerView.Adapter adapter = trackList.getAdapter();
				// Every state change redraws the list so the rows' playback indicators follow the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
				// The label follows the broadcast position, and so does the seek bar when one
				// exists.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. After the service has stopped, a
				// real text is blanked instead, unless the current title is already the
				// placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						 audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Don't show the now playing text once the player has stopped.
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
				// Errors replace the track title; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the manager's results and installs the delivered playlist. LOADED also saves it;
	 * EXPANDED hides the spinner; ERROR hides it only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is evaluated before `playlist` is replaced, so it reflects whether the
				// service was empty or was playing the old version of this playlist.
				final boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// A delivered playlist always gets repeat OFF and the default shuffle mode,
				// whatever it was saved with.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				// The manager delivers the playlist through getCurrentPlaylist, not through the
				// intent. A null there leaves the current playlist untouched.
				final Playlist temp = Radio168611_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the list is refreshed, so the adapter shows the
					// track selection that was mapped from the service.
					syncServicePlaylist(playlist);

					refreshTrackList();

					// Saving the loaded playlist refreshes the file's age, so the next LOAD within
					// 24 hours is accepted.
					savePlaylist();

					// When the service was empty or on the old copy, it is now pointed at the new
					// playlist instance.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// Blink the time label while the player is paused
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeLabelBlinker != null) {
							timeLabelBlinker.start();
						}
					}
				}
			}
			else if ("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist from resources
				loadPlaylistFromResources();
			}
			else if ("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED, without the save; the EXPAND request already asked the
				// manager to save after expanding.
				final boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

				final Playlist temp = Radio168611_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no playlist was delivered.
				hideRefreshProgress();
			}
			else if ("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.renlavik.radioetnoromania.Radio168611.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for an unknown status name; a missing status extra skips the
				// switch entirely.
				String statusStr = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {

						// Only an expansion failure needs UI work here, since it is the only
						// manager operation that starts the spinner.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Background pass that reconciles the cache service's records with the playlist items. The
	 * result is a Boolean saying whether the list needs redrawing. owner is a field rather than a
	 * constructor argument, so it must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist, services and list the task reads; every access goes through
		 * it.
		 */
		Radio168611 owner;

		@Override
		protected final Object doInBackground(Object... params) {

			// Without a playlist or a bound cache service, the task returns false and changes
			// nothing.
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean updated = false;

			if (playlist == null || owner.cacheService == null) {
				return new Boolean(updated);
			}

			// The settings are read once per pass, so one pass applies the same rules to every
			// item.
			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			// Is the playlist playing in the service?
			if (audioService != null) {

				// With the playback service present, the pass also starts queued downloads and
				// keeps the playing, streaming and paused states in line with the player.
				final boolean currentPlaying = playlist.isSameAs(audioService.getPlaylist());

				// Allow to compare equality with no current audio item
				final AudioItem currentAudioItem = (currentPlaying) ?
						audioService.getCurrentItem() : AudioItem.empty();

				// Sync the playlist items with the audio cache
				final int size = playlist.size();
				// The cancellation check runs before each item, so cancel(true) in onStop ends the
				// loop early.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}

					String url = audioItem.uri;

					// Is the current audio item playing?
					final boolean itemEqual = audioItem.isSameAs(currentAudioItem);

					// Items the cache does not record as downloaded are skipped here, though the
					// current-item update below still applies to them.
					if (owner.cacheService.isDownloaded(url)) {
						CacheItem cacheItem = owner.cacheService.getItem(url);
						// A flagged item loses its flag when caching is disabled or its file is
						// gone. An unflagged DOWNLOADED item gains the flag if its file can be
						// played, and otherwise drops to NONE.
						if (cacheItem.cached) {
							boolean canPlay = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
							if (!canPlay) {
								// Clear the flag since the file is no longer available
								owner.cacheService.setItemFlag(url, false);
								updated = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean canPlay = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
							if (canPlay) {
								// The cached file flag can be turned on
								owner.cacheService.setItemFlag(url, true);
							}
							else {
								// File can't be played now, set the status to none
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}

							// Update the UI
							updated = true;
						}

						// Check if it's time to auto download this item
						CacheItem.CacheState state = cacheItem.state;
						// With auto-download on, QUEUED items start downloading if downloadable
						// and not live. A PLAYING or STREAMING record that is not the service's
						// current item is set to STOPPED.
						if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								owner.cacheService.downloadItem(audioItem.uri);
							}
						}
						else if (state == CacheItem.CacheState.PLAYING ||
								 state == CacheItem.CacheState.STREAMING) {
							// If not the current item then stop it
							if (!currentPlaying || !itemEqual) {
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}

					// Set the cache status of the current item from the player state
					if (currentPlaying && itemEqual) {
						// The current item's record follows the player: active gives STREAMING or
						// PLAYING, paused gives PAUSED. In any other player state the record is
						// left unchanged.
						CacheItem.CacheState state = null;
						boolean isPlaying = audioService.isPlaying();

						if (isPlaying) {
							// is playing
							state = audioService.isStreaming() ?
								CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						}
						else if (audioService.isPaused()) {
							// is paused
							state = CacheItem.CacheState.PAUSED;
						}

						if (state != null) {
							owner.cacheService.setItemStatus(url, state);
							updated = true;
						}
					}
				}
			}
			else {
				// Sync the current playlist with the local cache
				final int size = playlist.size();
				// Without the playback service, only the flag and availability rules run; states
				// tied to the player are left alone.
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}

					String url = audioItem.uri;

					if (owner.cacheService.isDownloaded(url)) {
						CacheItem cacheItem = owner.cacheService.getItem(url);
						if (cacheItem.cached) {
							boolean canPlay = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
							if (!canPlay) {
								// Clear the flag since the file is no longer available
								owner.cacheService.setItemFlag(url, false);
								updated = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean canPlay = cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName);
							if (canPlay) {
								// The cached file flag can be turned on
								owner.cacheService.setItemFlag(url, true);
							}
							else {
								// File can't be played now, set the status to none
								owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}

							// Update the UI
							updated = true;
						}
					}
				}
			}

			// Boxed because AsyncTask carries its result as an Object; onPostExecute unboxes it.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws the list only when the pass changed something, was
		 * not cancelled and the list still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {

			Boolean refresh = (Boolean)result;

			if (!isCancelled() && refresh && owner.trackList != null) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
