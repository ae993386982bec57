/*
 * Runs a radio-style audio screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService through start intents, while
 * a binding gives it the live service for state queries. Loading and expansion run in
 * Radio72269_PlaylistManager. Their results come back as local broadcasts that replace the
 * playlist field, which is then pushed to the service and the adapter. AudioServiceReceiver keeps
 * the title, time, seek bar and play/pause buttons in step with playback. A cache-service binding
 * starts CacheSyncTask, and track info is fetched by background tasks whose callbacks fill the
 * trackInfo fields. Bindings and receivers are set up in onStart and torn down in onStop.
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
import android.content.res.AssetFileDescriptor;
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

public class Radio72269 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	// ====
	// Constants

	private static final int REQUEST_WRITE_RINGTONE = 1;
	/**
	 * The request codes 1 to 3 are also stored in pendingRequestCode and passed as permission
	 * request codes. requestStorageAndApply and onRequestPermissionsResult switch on them to pick
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private static final int REQUEST_WRITE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_ALARM = 3;
	/**
	 * Passed to startActivityForResult for the system write-settings screen. onActivityResult
	 * handles only this code, and every other result goes straight to the superclass.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Identifiers for context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * These values are used as context menu group IDs. The item ID of every entry is the track
	 * position, so onContextItemSelected reads the action from the group and the track from the
	 * item.
	 */
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACKINFO = 6;
	private static final int MENU_CACHE_AND_PLAY = 11;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_UNCACHE = 19;

	// Dialog IDs
	private static final int DIALOG_TRACKINFO = 2;
	/**
	 * DIALOG_GETTING_TRACKINFO is the progress dialog. Preparing it starts the fetch, and the
	 * result paths remove it before showing DIALOG_TRACKINFO with the filled fields.
	 */
	private static final int DIALOG_GETTING_TRACKINFO = 3;

	private static boolean flagEnabled = true;

	/**
	 * Static, so one checker serves every instance. isParentReachable passes it the string
	 * "material" along with the activity.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	// ====
	// Member variables

	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists. It is saved in
	 * the instance state, restored in onCreate, and compared with the no_track string when
	 * playback stops.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and set to null only in onDestroy. Most callers
	 * check it for null, because it stays null until the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return in onStart and to true again on connection. onStop unbinds the
	 * cache connection only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new sync task is started on every cache-service connection. onStop cancels it before
	 * unbinding the service it calls.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACKINFO. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads the scroll position of its ScrollView.
	 */
	private View trackInfoView;

	/**
	 * These are kept in variables so they can be restored on save instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item we're trying to get track info for.
	 */
	AudioItem trackInfoItem;

	/**
	 * The fetch currently running for the info dialog. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and set to null by the result paths.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Written by MetadataResultListener.onError. isNewBadHtml compares a stream address against
	 * it, and onPrepareDialog opens the dialog without a new fetch when they match. Volatile, so a
	 * write from a task callback is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track lists allow expansion. In that case the playlist is loaded,
	 * expanded and saved through the playlist manager instead of being built in onCreate, and
	 * onRestart and onStop act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from a notification. The first of
	 * onServiceConnected or refreshPlaylistAdapter that sees both playlist and service plays track
	 * 0 if the service is idle, then clears the flag.
	 */
	private boolean shouldAutoPlay;
	private boolean retainedForConfig;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays null until onCreateOptionsMenu finds a refresh item. While it is null,
	 * showRefreshProgress only records the request in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
	 * it is saved in the instance state so a recreated screen keeps spinning.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is restored from
	 * the instance state or derived from playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel handlers clear it. It is
	 * saved for recreation, and in onCreate it forces a zero max age on the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, so later mode changes reach one shared object.
	 */
	private Playlist playlist;
	private CacheLoader cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Filled in onCreate from AppLabels.getLabelId while it is still -1. The share paths pass it
	 * to AppLabels.getLabel to build the fallback message.
	 */
	int defaultColor = -1;

	/**
	 * Request code waiting for a permission or settings result.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Track index waiting for a permission or settings result.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused for short messages.
	 */
	private Toast toast = null;

	/**
	 * The tint for the play, pause and stop icons and the colour of the title and time text.
	 * applyColorTheme replaces it.
	 */
	private int controlColor = -536870913;
	/**
	 * applyColorTheme sets it to controlColor and then, when a toolbar theme exists, to the tint
	 * ThemeUtils derives from controlColor.
	 */
	private int controlSecondaryColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * Marks that bindService was called, even before the connection arrives. onStart skips binding
	 * while either flag is set, and onStop unbinds and clears both when either is set.
	 */
	private boolean serviceStarting = false;
	/**
	 * These three flags gate both the context menu entries and their handlers. With these initial
	 * values, ringtone, notification and alarm entries are not added.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Read by onCreateOptionsMenu to keep or remove the share action.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * The blink runnable toggles this flag so the time view alternates between visible and
	 * invisible.
	 */
	private boolean timeVisible = false;
	/**
	 * Constructed together with the activity on the main thread, so runnables posted to it run on
	 * the UI thread, whichever thread posts them.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * The track to auto-play once the playlist loads, or negative to not automatically play.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unwraps the service instance through the binder's serviceRef, then marks the
			// connection bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			showsElapsedTime();
			syncPlaybackUi();

			// Restarts the paused-time blink after binding, since a pause may have happened while
			// no receiver was registered.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that is the same as ours is adopted, so screen and
				// service share one object, and the adapter switches to it. A different one is
				// left untouched. When the service has no playlist or an empty one, ours is handed
				// over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}

				isCachingEnabled();

				// A launch track from the intent takes priority over shouldAutoPlay and is played
				// whatever the service is doing. Both flags are then cleared and the method
				// returns early.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoPlay = false;
					return;
				}

				if (shouldAutoPlay) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// && binds tighter than ||, so track 0 starts only when the service is
					// stopped, or paused on another playlist. A paused run of this same playlist
					// is left for the user to resume, and a playing service is never interrupted.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops here. audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at its cache file and requests this screen's cache data
			// before CacheSyncTask reads item states from it.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio72269_cache.dat");
			// Bring the rows' cache states in line with the cache.
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The binding stays until onStop unbinds it.
			cacheObserver = null;
			isCachingEnabled();
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The view follows the flag's old value and then the flag flips. Successive ticks
				// therefore alternate hidden and shown, and stopBlinking forces the view back to
				// VISIBLE.
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// With a seek bar the loop re-posts on the bar, otherwise on the time view. It
				// re-posts only while the service is playing, so a pause or stop ends the loop on
				// the next tick.
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position. The bar is set to -1, which SeekBar clamps to its
					// minimum, and the text reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				showsElapsedTime();

				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(formatTime(position));
				}
				else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Constructs the "now playing" text by appending details to the title: (blah, blah, blah).
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Worked example: title T, album A, no artist, year Y and hasUrl true give "T (A, Y) U",
		// where U is the uri, wrapped by the listening_to string. Without a title the uri alone is
		// used. An item with neither title nor uri yields the empty string, which is not wrapped.
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String track = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveTrack = (track != null && track.length() > 0);

				nowPlaying = title;

				// Parts are added in the order album, artist, year, with a comma only between
				// parts that are present, so artist and year alone give "(R, Y)".
				if (haveAlbum || haveArtist || haveTrack) {
					nowPlaying += " (";

					if (haveAlbum) {
						nowPlaying += album;

						if (haveArtist) {
							nowPlaying += ", " + artist;
						}

						if (haveTrack) {
							nowPlaying += ", " + track;
						}
					}
					else if (haveArtist) {
						nowPlaying += artist;

						if (haveTrack) {
							nowPlaying += ", " + track;
						}
					}
					else if (haveTrack) {
						nowPlaying += track;
					}

					nowPlaying += ")";
				}

				if (item.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		// Wrapping happens only for non-empty text, so callers can test the length to detect that
		// nothing was found.
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}

		return nowPlaying;
	}

	/**
	 * Asks for the storage permission if needed, then sets the track as a ringtone, notification or alarm sound.
	 */
	private void requestStorageAndApply(int requestCode, int trackIndex) {
		// The pending pair is stored before any dialog or prompt, so the permission result can
		// find the track. The explanation dialog's negative, other-button and cancel paths reset
		// both to -1.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android advises showing a rationale, the request waits behind the explanation
			// dialog. Its positive button then asks for the permission, using pendingRequestCode
			// as the request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio72269.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
										return;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					requestCode);
			return;
		}

		// The permission is already held, so the action applies at once and the pending pair is
		// cleared. An unknown request code just clears it.
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:
				applyAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_NOTIFICATION:
				applyAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_ALARM:
				applyAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Starts the playlist manager's LOAD action for the JSON file with a maximum age in
	 * milliseconds. onCreate passes 0 or 24 hours, and onRestart passes 24 hours.
	 * PlaylistManagerReceiver takes the result and expands from resources on a NOT_LOADED
	 * broadcast.
	 */
	private void importPlaylist(long maxAge) {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.action.LOAD", null, this,
				Radio72269_PlaylistManager.class);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72269_playlist.json");
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Task and item are cleared first, so neither a cancel nor onSaveInstanceState sees a fetch
	 * that has finished. The dialog work is posted to uiHandler, which runs it on the main thread
	 * whatever thread delivers the result.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACKINFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on the screen's playlist and on the service's, which may be separate objects.
	 * It then stores the mode under PLAYLIST_MODE, where currentPlaylistMode and newly built
	 * playlists read it. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sends the mode to the service and sets it on the local playlist, then stores it under
	 * REPEAT_MODE. Playlists built or loaded later take their repeat mode from defaultRepeatMode
	 * or the expander's OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the track info fields from the item and the stream metadata, if any.
	 */
	private void setTrackInfo(AudioItem item, AudioResult result) {
		String shoutcastInfo;

		// The empty marker is compared by reference with !=. With a non-empty song title, the
		// dialog title is the item title, a blank line, then the song title. The stream block
		// lists online status, current and unique listeners, peak, maximum and bitrate through
		// string resources.
		if (result != null && result != AudioResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			trackInfoTitle = result.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + result.getSongTitle() :
					item.title;

			shoutcastInfo = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		// Artist, album and year are set to empty strings, so onPrepareDialog hides those
		// sections. The description comes from the item itself.
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. A back
	 * press or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause replaces play only when the flag is true and the service holds this screen's playlist.
	 * A service playing another playlist therefore leaves play visible here. The buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean showsAlbumArt() {
		return false;
	}

	/**
	 * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
	 * checks the file at the path the service reports for that name.
	 */
	private boolean isCachedFilePresent(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0 &&
				new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * True for a non-null address that differs from the last recorded failure. onPrepareDialog
	 * treats false as "skip the metadata fetch".
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Asks the user to allow this app to modify the system settings.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		// The pending pair is stored and the reason is explained first. The positive button opens
		// the system screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
		// continues from there.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								return;
							}

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Gives the audio service the new playlist, keeping the current track if the service plays the same playlist.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		// Does nothing while the service is unknown or the new playlist is null. With no service
		// playlist, the new one is handed over with no index or state carried over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service playlist no longer matches the screen's current one, the
				// handover happens only if it is the same as the new playlist. A foreign playlist
				// returns here and keeps playing untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if it points at the item actually
					// playing. Otherwise the playing item is searched in the new list, first as an
					// item and then by uri. Example: the service index is 4, but that item now
					// sits at 6, so 6 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's live playback state before it replaces
				// the service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is reused, so repeated messages update the toast already shown. Empty messages are
	 * dropped.
	 */
	private void showToast(String message) {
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

	private static boolean showsElapsedTime() {
		return true;
	}

	/**
	 * -1 asks for the toolbar theme's primary colour; if the theme attribute is missing,
	 * controlColor keeps its earlier value. Any other value is used as given. The play, pause and
	 * stop icons are tinted with SRC_IN, and the title and time text are recoloured.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}

		controlSecondaryColor = controlColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			controlSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId),
					controlColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(controlColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, telephony for ringtones. The first failure shows a long toast and returns. On
	 * success, SetRingtoneService gets the item, the playlist folder and the RingtoneManager type;
	 * its broadcasts are registered for in onStart.
	 */
	private void applyAudioAsSound(int trackIndex, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// hasTelephony counts a missing TelephonyManager as a phone, so only a
					// reported PHONE_TYPE_NONE blocks ringtones.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * The playlist cursor moves first, even if the later checks fail. With an adapter row at the
	 * index and a known service, the playlist is handed over and the play action starts with that
	 * index. trackTitleView is cleared so syncPlaybackUi fetches the new now-playing text.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is turned off, as the track is chosen explicitly.
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// Not yet bound, so the same intent is used to bind. onServiceConnected then performs
			// the UI sync.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}

			syncPlaybackUi();
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text survives in the saved
	 * instance state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;

		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built from the expander, with no tracks added (unlike the
	 * non-expandable path in onCreate), as the manager's current playlist. It then asks the
	 * manager to expand it from the four resource arrays and save it to the JSON file. The spinner
	 * runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio72269_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio72269/radio_playlist_387867_389039_72269";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// The stored shuffle choice is kept, while repeat is reset to OFF.
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio72269_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio72269_track_files);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio72269_track_titles);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio72269_track_descriptions);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio72269_track_types);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72269_playlist.json");
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist. It then scrolls to listIndex
	 * from savePlaybackState, or 0 if none is stored. Once both playlist and service exist, it
	 * applies a pending launch track or shouldAutoPlay.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistRecycler == null) {
			return;
		}

		if (playlistRecycler.getAdapter() == null) {
			playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio72269));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Here, unlike onServiceConnected, a launch track plays only when the service is
			// stopped, or paused on another playlist. The track is cleared either way, and
			// shouldAutoPlay is cleared with it.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!shouldAutoPlay) {
					return;
				}

				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}

			shouldAutoPlay = false;
		}
	}

	/**
	 * A named preferences file, so the stored modes are not tied to this activity. The list
	 * position uses getPreferences, which is per activity.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order: stored PLAYLIST_MODE, then the screen's playlist, then the service, then SEQUENTIAL.
	 * A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode currentPlaylistMode() {
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index, in this activity's private preferences. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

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
	 * Most UI updates are gated on this. The service must exist and hold a playlist that isSameAs
	 * the screen's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * After stopping the timer, the time is forced visible, so a blink cannot leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23. Earlier releases report true here.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A null manager counts as telephony present. Only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the item exists. Otherwise it sets
	 * startProgressWhenReady, and onCreateOptionsMenu calls back here once it finds the item.
	 */
	private void showRefreshProgress() {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}

		startProgressWhenReady = pending;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * The deferred flag is cleared too, so a later menu build does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is fetched only when no title
	 * view is cached, which is why playTrackAt and onStop clear trackTitleView. While playing, it
	 * starts the once-a-second progressUpdater loop on the time view.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The screen's playlist is published as the manager's current playlist before the SAVE action
	 * starts with the JSON file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.action.SAVE", null, this,
				Radio72269_PlaylistManager.class);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio72269_playlist.json");
		Radio72269_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry carries its action as the group ID and the track position as the item ID. An
	 * invalid position adds nothing, and a null item gets the generic header and no track-info
	 * entry.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio72269_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this, "material");
	}

	/**
	 * Called by the super class to determine if a toolbar is used.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Receives the activity result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings return is handled, by re-reading canWriteSettings rather than
		// the result code. If writing is now allowed, the stored request continues through the
		// storage check; otherwise the pending pair is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageAndApply(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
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
	 * Handles clicks on the playback controls and the playlist indicators.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			// Play hands the screen's playlist to the service and starts its current index, or
			// index 0 without a playlist. While unbound, the play button does nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous and next go to the service only when it holds this playlist. Otherwise
				// they move the local cursor and redraw the rows without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
				// currentPlaylistMode, so a mode stored by another screen counts too.
				if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist
				// or repeat mode counts as OFF.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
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
	}

	// ====
	// Activity override methods

	/**
	 * Handles the track context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the track position set in onCreateTrackContextMenu, and the group ID
		// picks the action. -1 and unknown groups are passed to the superclass.
		int track = item.getItemId();

		if (track != -1) {
			boolean handled = false;

			switch (item.getGroupId()) {
				// Records the item and opens the progress dialog. onPrepareDialog then starts the
				// right fetch for it.
				case MENU_TRACKINFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(track);

						if (selectedItem != null) {
							selectedItem.type.isLiveStream();
							trackInfoItem = selectedItem;
							showDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
					break;

				// Write-settings access is checked before storage. Each step stores the pending
				// request, so the flow can resume after the system screen or the permission prompt
				// returns.
				case MENU_SET_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageAndApply(REQUEST_WRITE_RINGTONE, track);
						}
						else {
							requestWriteSettings(REQUEST_WRITE_RINGTONE, track);
						}
					}
					break;

				case MENU_SET_NOTIFICATION:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndApply(REQUEST_WRITE_NOTIFICATION, track);
						}
						else {
							requestWriteSettings(REQUEST_WRITE_NOTIFICATION, track);
						}
					}
					break;

				case MENU_SET_ALARM:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndApply(REQUEST_WRITE_ALARM, track);
						}
						else {
							requestWriteSettings(REQUEST_WRITE_ALARM, track);
						}
					}
					break;

				case MENU_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(track);

							if (selectedItem != null) {
								String message = buildNowPlayingText(selectedItem);

								// An item with neither title nor address falls back to the app
								// label.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Downloads the track with a PendingIntent that later starts AudioService's PLAY
				// action on this track, plus a nested PendingIntent that reloads the playlist
				// file. Separate IdGenerator request codes keep the two PendingIntents distinct. A
				// bound cache service is called directly; otherwise the DOWNLOAD action carries
				// the same data.
				case MENU_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(track);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();

							Playlist playingPlaylist = playlist;
							String trackTitle = selectedItem.title;

							Intent playTrackIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY",
									null, this, AudioService.class);
							playTrackIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", track);
							playTrackIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
							if (playingPlaylist != null) {
								playTrackIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID",
										playingPlaylist.id);
							}
							playTrackIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX",
									Radio72269_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playTrackIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", trackTitle);
							}

							Intent loadPlaylistIntent = Radio72269_PlaylistManager.buildLoadIntent(this,
									"Radio72269_playlist.json");
							playTrackIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
									playTrackIntent, 0);

							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
								}
								else {
									Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
									intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(intent);
								}

								handled = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;

				// Group 12 downloads a downloadable, non-stream track without auto-play, either by
				// a direct call or through the DOWNLOAD action.
				case 12:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(track);

						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				// Group 13 cancels a download, and acts only while the cache service is bound.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(track);

						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				// Both play groups use playTrackAt and count as handled.
				case MENU_PLAY:
				case 15:
					playTrackAt(track);
					handled = true;
					break;

				// Pause and stop act only when the service holds this playlist and the chosen
				// track is its current one. Auto-play is turned off before the action starts.
				case MENU_PAUSE:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case MENU_STOP:
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				// Group 18 stops playback first if this track is the one playing. The cache
				// service then resets the item's size to 0 when bound, and the rows are redrawn if
				// anything changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean updated = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getItemUri(track), 0);
							}
							updated = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemUri(track), 0);
							updated = true;
						}

						if (updated) {
							RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy, directly when bound or through the DELETE action
				// otherwise.
				case MENU_UNCACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(track);

						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.uri);
							}
							else {
								Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			if (handled) {
				eventName();
				getActivityTitleForAnalytics();
			}

			// Every recognised group reports the selection as consumed, even when its action was
			// skipped.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio72269_activity_title);

		// The controls layout is inflated into the stub before the play, pause and stop buttons
		// are looked up and wired to onClick.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);

		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppLabels.getLabelId(this);
		}

		boolean gettingTrackInfo;

		// Restores the info dialog state. A saved GettingTrackInfo item means a fetch was under
		// way, and it counts like an open dialog for the playlist age chosen below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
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

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null) {
			// The launch track is read only on a fresh start, so recreation does not replay it.
			// The notification flag is read on every start.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch auto-plays unless it came from a notification. A recreated activity does
		// not auto-play.
		shouldAutoPlay = (savedInstanceState == null && fromNotification == false);

		// If no playlist loading or expanding is currently running, load the persisted playlist or create one from
		// the resources.
		if (Radio72269_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio72269_track_types,
					R.array.Radio72269_track_files);

			// Loads the saved playlist with a 24-hour max age, or 0 while the info dialog is open
			// or being fetched. The result arrives through PlaylistManagerReceiver.
			if (playlistExpandable == true) {
				needRefreshAction = true;

				long maxAge = 24 * 60 * 60 * 1000L;    // 24 hours

				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}

				importPlaylist(maxAge);
			}
			else {
				// The playlist is not expandable, so create it from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Tracks come straight from the four parallel resource arrays. The playlist is
				// ready at once, so the adapter is filled immediately.
				expander.name = "Radio72269/radio_playlist_387867_389039_72269";
				expander = expander.addTracks(this, R.array.Radio72269_track_files,
						R.array.Radio72269_track_titles,
						R.array.Radio72269_track_descriptions,
						R.array.Radio72269_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// A load or expansion is already running. This instance waits for its broadcast and
			// shows the spinner only during expansion.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio72269_track_types, R.array.Radio72269_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio72269_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume control stream allows hardware buttons to work while playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 lets applyColorTheme use the toolbar theme colour until onToolbarSwatchReady supplies
		// one.
		applyColorTheme(-1);
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while fetching the track info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACKINFO:
				// The inflated view is kept in trackInfoView for onPrepareDialog. Both OK and
				// cancel clear showingTrackInfo.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACKINFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog cancels a running fetch, forgets the item and
				// removes the dialog. With no task running, the cancel does none of these.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;

							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}
				});

				return progressDialog;

		}

		return super.onCreateDialog(id);
	}

	/**
	 * Creates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);

			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set. A spinner requested before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running track info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		// Cancels a running fetch. audioService is released here rather than in onStop, where only
		// the binding ends.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position and playback state first, then re-expands the playlist
			// from resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);

					handled = true;
				}
				break;

			// Prefers the service's now-playing text unless it equals no_track, then appends the
			// current item's uri. Without a service track, it describes the playlist's current
			// item, and as a last resort the app label. Example: text X and uri U give
			// listening_to(X), a space, then U.
			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					String currentTitle = audioService.getNowPlayingText();

					if (currentTitle != null && currentTitle.length() > 0 &&
							currentTitle.equals(getString(R.string.no_track)) == false) {
						message = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.hasUrl()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			}

			// The shuffle items are not marked handled, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item) == true) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playback state each time the screen leaves the foreground,
		// so a refresh or restart can scroll back.
		savePlaybackState();

		retainedForConfig = false;
	}

	/**
	 * Fills in the track info dialog, or starts fetching the track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACKINFO:
				// Each section (artist, album, year, stream info, description) shows its heading,
				// rule and text only when its string is non-empty; otherwise all three are GONE.
				// Nothing is filled unless the dialog is flagged as showing and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (infoTextView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle :
								getString(R.string.track_has_no_title);
						infoTextView.setText(text);
					}

					// Set up the fields to show tags.

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View uline = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (uline != null) {
							uline.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (uline != null) {
							uline.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					uline = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (uline != null) {
							uline.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (uline != null) {
							uline.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					uline = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (uline != null) {
							uline.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (uline != null) {
							uline.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					uline = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (uline != null) {
							uline.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (uline != null) {
							uline.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					uline = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) {
							header.setVisibility(View.VISIBLE);
						}
						if (uline != null) {
							uline.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position of the dialog's ScrollView.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is 0 for a new dialog and the saved value after
							// recreation.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (header != null) {
							header.setVisibility(View.GONE);
						}
						if (uline != null) {
							uline.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACKINFO: {
				final AudioItem item = trackInfoItem;

				if (item != null) {
					// Live streams fetch stream metadata unless their address matches the last
					// failure. In that case the dialog opens from the empty result, with item
					// fields only.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri) == true) {
							// Start a fetcher. The dialog is dismissed when the fetch is done.
							trackInfoItem = item;

							MetadataResultListener metadataFetchCallback = new MetadataResultListener(this, item);
							MetadataFetchTask metadataTask = new MetadataFetchTask(metadataFetchCallback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, AudioResult.empty());
						}
					}
					else {
						trackInfoItem = item;

						TrackInfoLoadedCallback assetFetchCallback = new TrackInfoLoadedCallback(this, item);

						// Bundled assets are opened as a file descriptor under the playlist folder
						// when one is set; folder music and file a.mp3 give music/a.mp3. If
						// opening throws, task and item are cleared and the dialog shows the
						// item's own title and description.
						if (item.isAsset()) {
							AssetFetchTask assetTask = new AssetFetchTask(assetFetchCallback);
							trackInfoTask = assetTask;

							try {
								String audioFile = item.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								String assetPath = (audioFolder != null && !"".equals(audioFolder)) ?
										audioFolder + "/" + audioFile : audioFile;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							// Any other item has its tags read over HTTP from its uri.
							HttpInfoTask httpTask = new HttpInfoTask(assetFetchCallback);
							trackInfoTask = httpTask;
							httpTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no item, for example after recreation with no saved item, the dialog is
					// dismissed and the failure reported.
					if (uiHandler != null) {
						uiHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Prepares the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	/**
	 * Handles the storage permission result for setting a ringtone, notification or alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// On a grant, the stored track is applied with the matching sound type. A denial or an
		// empty result does nothing. The pending pair is cleared in every case, including codes
		// passed to the superclass.
		switch (requestCode) {
			case REQUEST_WRITE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_WRITE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_WRITE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Re-expands or reloads an expandable playlist when returning to the activity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed here. An EXPANDED status re-expands from
		// resources, a SAVED status reloads the saved file, and any other status leaves the
		// current playlist.
		if (playlistExpandable == true) {
			AdManager.resume();

			PlaylistStatus status = Radio72269_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				// Reuse the saved playlist only if it is less than 24 hours old.
				importPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state and the playlist flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The item of an unfinished fetch is saved so onCreate can read it back after recreation.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog only while it is shown. Otherwise no
		// TrackInfoScrollY is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View layout = trackInfoView.findViewById(R.id.scrollview);
			if (layout != null) {
				trackInfoScrollY = layout.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and BIND_AUTO_CREATE. serviceStarting blocks a second bind
		// until onStop clears it.
		if (serviceBound == false && serviceStarting == false) {
			serviceStarting = true;

			Intent audioIntent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// Holds bindService's return value, so a bind that fails is tried again at the next
			// start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered at most once per start and removed in onStop.
		// The null checks prevent a double registration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls at once when the service is already known from an earlier
		// connection.
		syncPlaybackUi();
	}

	/**
	 * Release resources allocated during onStart()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Serialize the playlist if it can be saved.
		if (playlistExpandable == true && Radio72269_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service it calls is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whenever a bind was requested, even one not yet connected, and resets both flags
		// so onStart binds again.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		// The cached views are dropped, so the next start looks them up again and syncPlaybackUi
		// reloads the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int appColor) {
		// A -1 status colour leaves the controls' background unchanged. The app colour goes to
		// applyColorTheme, where -1 falls back to the theme.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;

			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(appColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts. Both
	 * actions are matched without any UI change.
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
	 * Synchronizes app state with playlist notifications.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isBeingPlayed = false;

			if ("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Judged against the old playlist before it is replaced. The result is true when
				// the service has no playlist or holds the same one; an idle service with none
				// gives true, so the new list is handed over below.
				isBeingPlayed = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				// The manager passes its result through a static holder. Repeat resets to the
				// default, and shuffle keeps the effective stored choice.
				Playlist newPlaylist = Radio72269_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Hands over to the service, refreshes the rows and saves the list again. The
					// EXPANDED path below does not save here, since expandPlaylist asked the
					// manager to save after expanding.
					syncPlaylistToService(playlist);
					refreshPlaylistAdapter();

					savePlaylist();

					if (isBeingPlayed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					showsAlbumArt();
					showsElapsedTime();
					syncPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isCachingEnabled();
				}
			}
			else if ("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				isBeingPlayed = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				Playlist newPlaylist = Radio72269_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);
					refreshPlaylistAdapter();

					if (isBeingPlayed) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCachingEnabled();
				}

				// The spinner stops whether or not a playlist came back.
				hideRefreshProgress();
			}
			else if ("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.renlavik.radioetnoromania.Radio72269.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra carries a PlaylistStatus name, and only an expansion error changes the
				// UI, by stopping the spinner. A name that is not a constant makes valueOf throw.
				String operation = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
				if (operation != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(operation);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts while the service holds another playlist are ignored, so this screen's
			// controls follow only its own playlist.
			if (isPlayingThisPlaylist() == false)
				return;

			if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
				intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum name. A missing or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

				switch (state) {
					// Preparing shows the pause button, stops any blink and zeroes the bar and
					// time before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets progress and shows play. It clears the title unless the title
					// is null or already shows the no_track text.
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
						break;

					case Playing:
						showsAlbumArt();
						showsElapsedTime();
						syncPlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused keeps the last position on screen and blinks it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// The rows are redrawn after every state change so each row shows its current
				// playback state.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts set the bar and text directly, without the progress loop.
				// Without a seek bar only the text changes.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else {
					showsElapsedTime();

					int position = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();

				// Empty or missing text becomes the no_track string.
				String newTitle = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");

				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				}
				else {
					// While stopped, clear the title unless it already shows the "no track" text.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						newTitle = "";
				}

				setTrackTitle(newTitle);
			}
			else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title. A null message changes nothing.
				String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Syncs the cache state of each track with the files on disk and with the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// Rows are redrawn only for a pass that was not cancelled and changed something.
			if (isCancelled() == false && updated == true) {
				if (playlistRecycler != null) {
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... values) {
			// Local copies, so a playlist or service replaced meanwhile does not change this pass.
			Playlist playlist = Radio72269.this.playlist;
			AudioService audioService = Radio72269.this.audioService;
			boolean updated = false;

			// Runs on a background thread and needs both a playlist and a bound cache service.
			// When caching is disabled, validCache is false, so every cached item counts as
			// missing its file.
			if (playlist != null && audioCacheService != null) {
				String trackUrl;
				CacheItem cacheItem;
				boolean validCache = CacheSettings.isCacheEnabled();
				boolean removeEmptyQueueRequests = CacheSettings.isAutoDownloadEnabled();

				// With a service, the pass also corrects play states against the current item.
				// Without one, it only checks whether files are present.
				if (audioService != null) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem =
							isPlaying ? audioService.getCurrentItem() :
									AudioItem.empty();

					int trackCount = playlist.size();
					AudioItem audioItem;
					boolean isCurrentTrack;

					for (int index = 0; index < trackCount && isCancelled() == false; ++index) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							trackUrl = audioItem.uri;
							isCurrentTrack = audioItem.isSameAs(currentItem);

							if (audioCacheService.isDownloaded(trackUrl) == true) {
								cacheItem = audioCacheService.getItem(trackUrl);
								// A cached flag without its file clears the flag. A DOWNLOADED
								// state with its file sets the flag, and without the file drops
								// the state to NONE. Example: DOWNLOADED with a deleted file
								// becomes NONE and triggers a redraw.
								if (cacheItem.cached) {
									boolean diskCacheItem = validCache && isCachedFilePresent(cacheItem.fileName);

									if (diskCacheItem == false) {
										// Detected missing data file.
										audioCacheService.setItemFlag(trackUrl, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean diskCacheItem = validCache && isCachedFilePresent(cacheItem.fileName);

									if (diskCacheItem == true) {
										audioCacheService.setItemFlag(trackUrl, true);
									}
									else {
										// Detected deleted or corrupt data file.
										audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, a QUEUED downloadable non-stream item
								// starts downloading now. Otherwise, a PLAYING or STREAMING mark
								// on a track that is not this playlist's current one becomes
								// STOPPED.
								if (removeEmptyQueueRequests == true &&
										cacheState == CacheItem.CacheState.QUEUED) {
									// Start the queued download
									if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
										audioCacheService.downloadItem(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(isPlaying == false || isCurrentTrack == false)) {
									audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Runs whether or not the track is downloaded. This playlist's current
							// track is marked STREAMING or PLAYING while the service plays, or
							// PAUSED while it is paused.
							if (isPlaying == true && isCurrentTrack == true) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					int trackCount = playlist.size();

					for (int index = 0; index < trackCount && isCancelled() == false; ++index) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							trackUrl = audioItem.uri;

							if (audioCacheService.isDownloaded(trackUrl) == true) {
								cacheItem = audioCacheService.getItem(trackUrl);
								if (cacheItem.cached) {
									boolean diskCacheItem = validCache && isCachedFilePresent(cacheItem.fileName);

									if (diskCacheItem == false) {
										// Detected missing data file.
										audioCacheService.setItemFlag(trackUrl, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean diskCacheItem = validCache && isCachedFilePresent(cacheItem.fileName);

									if (diskCacheItem == true) {
										audioCacheService.setItemFlag(trackUrl, true);
									}
									else {
										// Detected deleted or corrupt data file.
										audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}

			return new Boolean(updated);
		}
	}

/**
 * Connects a stream metadata fetch to the activity. A result opens the info dialog through
 * showTrackInfo, with the item captured when the fetch started.
 */
final class MetadataResultListener implements MetadataFetchTask.ResultListener {
    final Radio72269 radio;
    final AudioItem item;
    MetadataResultListener(Radio72269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String information, int rawBytesReceived) {
        // Error codes -3 and -1 store the information string in lastBadHtml, which isNewBadHtml
        // compares against item addresses before fetching again. Other codes store nothing.
        if (rawBytesReceived == -3 || rawBytesReceived == -1) {
            radio.lastBadHtml = information;
        }
    }
}

/**
 * Posted when an asset cannot be opened. It removes the progress dialog and opens the info dialog
 * with only the item's title and description, clearing artist, album, year and stream info.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio72269 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(Radio72269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(DIALOG_GETTING_TRACKINFO);
        // The finished fetch and its item are dropped first.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(DIALOG_TRACKINFO);
    }
}

/**
 * Posted when the progress dialog is prepared without an item. It removes that dialog and shows a
 * long failure toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio72269 radio;
    TrackInfoErrorRunnable(Radio72269 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(DIALOG_GETTING_TRACKINFO);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}

/**
 * Receives tags read from an asset or over HTTP. A null info clears artist, album and year so
 * their sections hide, and the stream info is always cleared.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio72269 radio;
    final AudioItem item;
    TrackInfoLoadedCallback(Radio72269 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(DIALOG_GETTING_TRACKINFO);
        radio.trackInfoTask = null;
    
        radio.trackInfoTitle = this.item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
    
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The item is dropped after the fields are set, unlike ShowTrackInfoRunnable, which drops it
        // before setting them.
        radio.trackInfoItem = null;
        radio.showDialog(DIALOG_TRACKINFO);
    }
}
}
