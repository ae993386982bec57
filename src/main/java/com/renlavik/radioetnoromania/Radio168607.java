/*
 * Runs the screen for one radio playlist: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService and keeps the per-row cache states in line with a bound
 * AudioCacheService. The list is either built at once from four resource arrays or, when it is
 * expandable, loaded and expanded by the playlist manager service, whose results come back as
 * local broadcasts to PlaylistManagerReceiver; AudioServiceReceiver turns playback broadcasts into
 * button, title and time updates. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so each visible period has its own bindings. Auto-play of a chosen or
 * the first track runs in whichever of onServiceConnected and setupAdapter finds both the list and
 * the service present. Context-menu actions cover track info dialogs, sharing, caching and
 * ringtones behind the write-settings and storage permissions, and dialog, title and menu state
 * survive a restart through the saved Bundle.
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

public class Radio168607 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Request codes for the storage permission and for the pending ringtone work:
	 * REQUEST_FILE_SAVE ends in a phone ringtone, REQUEST_NOTIF_SOUND in a notification sound and
	 * REQUEST_ALARM_SOUND in an alarm sound. REQUEST_WRITE_SETTINGS only marks the result of the
	 * system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_FILE_SAVE = 1;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int REQUEST_NOTIF_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	/**
	 * Ids for the managed dialogs: showDialog(DIALOG_GETTING_TRACK_INFO) shows a progress dialog
	 * whose onPrepareDialog starts the lookup, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys, written in onSaveInstanceState and read back in onCreate; each key is read only
	 * when a Bundle is present, so a fresh launch keeps the field defaults.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Keys in the activity's own getPreferences file, written by savePlaybackState; only
	 * LIST_INDEX_KEY is read back, by setupAdapter to restore the scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static boolean defaultEnabled = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it about the "material" theme.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Holds the value from AppLabels.getLabelId, with -1 meaning not fetched yet; both share
	 * actions hand it to AppLabels.getLabel for their fallback text.
	 */
	int themeColor = -1;
	private int toolbarSwatchColor;
	/**
	 * Both colors are overwritten by applyToolbarColors; primaryColor tints the play, pause and
	 * stop buttons and the title and time texts.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * needRefreshAction decides whether the refresh item stays in the options menu;
	 * startProgressWhenReady remembers that refresh progress was asked for before that item
	 * existed, so onCreateOptionsMenu can show it later.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * These flags gate which items onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on; with a flag false its group is neither offered nor handled.
	 */
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean shareAllowed = true;
	private boolean notificationAllowed = false;
	private boolean showShareAction = true;
	/**
	 * Flipped by the blink runnable on each tick, so the time text alternates between shown and
	 * hidden.
	 */
	private boolean blinkState = false;
	private boolean retainingConfig;
	/**
	 * autoPlayPending is true only for a fresh launch not opened from the notification;
	 * autoPlayTrack holds the "AutoPlayTrack" index from the launching intent, with -1 meaning
	 * none.
	 */
	private boolean autoPlayPending;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;

	/**
	 * Hold the request code and the chosen track index while a permission dialog or the settings
	 * screen is open; -1 means nothing is pending, and both are always reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private int autoPlayTrack = -1;
	private int initialRotation = -1;

	/**
	 * The list shown in the rows; it may be swapped for the service's own instance when both are
	 * the same list, or for the one the playlist manager loads or expands.
	 */
	private Playlist playlist;

	private PlayerType preferredPlayerType = PlayerType.STREAM;

	private TextView trackTitleView;
	private TextView timeCurrentView;

	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * The running cache sync, started on each cache-service connection and cancelled in onStop.
	 */
	private Radio168607.CacheSyncTask cacheTask;
	/**
	 * These fields back the track info dialog: they are filled before it is shown, read in
	 * onPrepareDialog and saved in the Bundle so the dialog can be rebuilt after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private String statusText;
	/**
	 * Compared by isNewHtml; being volatile, a write made on one thread is seen by reads on
	 * another.
	 */
	volatile String lastBad7Html;
	/**
	 * Non-null while a track info lookup is active; it is saved in the Bundle so the progress
	 * dialog, when prepared again, can start the lookup for the same item.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task in flight, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;

	/**
	 * One Toast is made on first use and then reused, only its text replaced before each show.
	 */
	private Toast toast = null;

	/**
	 * Set when the player connection arrives and cleared only in onDestroy, so after onStop it
	 * still points at the last bound service.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader pendingCacheRequest;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	/**
	 * The refresh item while the menu keeps it, else null; showRefreshAction and hideRefreshAction
	 * expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Makes the time text flash while playback of this list is paused: started on the Paused
	 * state, and stopped, with the text made visible again, on Stopped, Preparing and Playing.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Created with the activity on its thread, so runnables posted to it from track info callbacks
	 * run where the dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; audioService is checked for null
			// below before it is used.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Shows the current title, time and buttons now that the service can be asked.
			updateCurrentTrackUi();

			// A paused track of this list gets its flashing time back, since the bind may come
			// after the Paused broadcast was missed.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// Three cases: a service with no or an empty list is given this one; a service
				// holding the same list is kept, and its instance adopted here and in the adapter
				// so the rows show the index and state the service keeps; a service on another
				// list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track asked for through the launching intent wins over the default auto-play
				// of the first track, which starts only while the service is stopped or paused on
				// another list; both flags are cleared so that playback starts only once per bind.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// The && binds tighter than ||, so the first track starts when the service is
					// stopped, or when it is paused on a different list; a service paused on this
					// list keeps its place.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			// The cache is switched to the shared file first and then asked to load this
			// activity's own file; both names are fixed strings.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.requestLoad("Radio168607_cache.dat");
			// Bring the rows' cache states in line with the cache.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio168607.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// A request waiting for the service is dropped with the connection.
			cacheServiceBound = false;
			pendingCacheRequest = null;
		}
	};

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Records the first fully visible row plus, when a list exists, the name of its playback state
	 * and its current index; commit writes synchronously. Runs in onPause and before a refresh
	 * expands the list.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			// With no fully visible row, as with an empty list, position 0 is stored instead of
			// NO_POSITION, so setupAdapter never scrolls to -1.
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, pos);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays: an expander with no
	 * tracks is handed over as the manager's current playlist, then an EXPAND intent carries the
	 * array ids and file name. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast in
	 * PlaylistManagerReceiver, and either ends the refresh progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio168607_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio168607/radio_playlist_387867_389039_168607";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		// Handed over before startService so it is in place before the service handles the intent.
		Radio168607_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168607_track_files);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168607_track_titles);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168607_track_descriptions);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168607_track_types);
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168607_playlist.json");
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON list, passing the maximum age it may have;
	 * PLAYLIST_LOADED brings the list to the receiver, and PLAYLIST_NOT_LOADED makes the receiver
	 * expand it instead.
	 */
	private void loadPlaylist(long millisecs)
	{
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.action.LOAD", null, this, Radio168607_PlaylistManager.class);

		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168607_playlist.json");
		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);

		startService(intent);
	}

	/**
	 * Second step of setting a sound: with WRITE_EXTERNAL_STORAGE granted it sets the sound at
	 * once; otherwise it asks for it, first through an explanation dialog when the platform says
	 * one should be shown. The answer arrives in onRequestPermissionsResult under the same request
	 * code, which picks the sound type there.
	 */
	private void setRingtoneAfterPermission(final int requestCode, final int selectedItem)
	{
		// Stored first so the dialog listener and onRequestPermissionsResult can find the request
		// and track later.
		pendingRequestCode = requestCode;
		pendingRingtoneType = selectedItem;

		boolean permissionNeeded = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

		if (permissionNeeded)
		{
			boolean shouldShowRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRequestPermission)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio168607.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Maps each request code to its sound type; an unknown code does nothing but still
			// clears the pending state.
			switch (requestCode)
			{
				case REQUEST_FILE_SAVE:
					setRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIF_SOUND:
					setRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}

	}

	/**
	 * Applies the mode to the service and to this list, stores its name under "REPEAT_MODE" in the
	 * audio preferences, and shows the toast only for a non-empty text, so menu picks, which pass
	 * null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The mode goes both to this list and to whatever list the service holds, which may be another
	 * one, and is stored under "PLAYLIST_MODE", the value getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file rather than getPreferences, so the shuffle and repeat choices
		// are kept apart from the scroll position and playback state.
		return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Made once with an empty text, then reused with the new text on every call.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Hands this list to the manager as its current playlist, then asks it to write the JSON file;
	 * called from onStop and after a loaded list is taken over.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.action.SAVE", null, this, Radio168607_PlaylistManager.class);

		intent.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio168607_playlist.json");

		Radio168607_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(prompt);
		alertBuilder.setPositiveButton(android.R.string.ok, listener);
		alertBuilder.setNegativeButton(android.R.string.cancel, listener);
		alertBuilder.setOnCancelListener(cancelListener);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing on another list counts as not playing here, so this screen then offers play.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			// Exactly one of play and pause is visible: pause while playing, play otherwise.
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds the same list, whatever its playback state.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A preferred color of -1 means take the primary color of the toolbar theme; with no such
	 * theme attribute primaryColor keeps its earlier value. secondaryColor starts equal to the
	 * primary and is then replaced by the theme's tint for it.
	 */
	private void applyToolbarColors(int preferredColor)
	{
		if (preferredColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				preferredColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = preferredColor;
			}
		}
		else
		{
			primaryColor = preferredColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Got the track info, display it
	void showTrackInfo(final AudioItem item, final AudioResult result)
	{
		// Cleared before the dialogs change, so onSaveInstanceState no longer saves the item and
		// no restart fetches it again.
		currentTask = null;
		pendingItem = null;

		if (handler != null)
		{
			// Posted so the dialog work runs on the handler's thread, whatever thread the result
			// arrived on.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// A null or AudioResult.empty() result leads to the plain title branch and
					// marks the item's URI in lastBad7Html.
					if (result != null && result != AudioResult.empty())
					{
						String separator = System.getProperty("line.separator");

						// With a song title, it goes below the item title after a blank line, e.g.
						// "Station" and "Song" give "Station", an empty line, then "Song"; without
						// one only the item title is used.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
						// Five lines: online or offline by whether status is non-zero, then
						// current and unique listeners, peak, maximum and bitrate.
						shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						// A stream whose status could not be read is not asked again.
						lastBad7Html = item.uri;
					}

					// Artist, album and year are blanked, so onPrepareDialog hides their sections
					// for this kind of result.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog because onPrepareDialog fills the view only while this
					// flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/** The lookup is over: a rotation from now on does not start it again. */
	void dismissTrackInfoLoading()
	{
		currentTask = null;
		pendingItem = null;
	}

	/** New track info is shown from its top. */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/** Drops the info dialog, so that it is built again from the new fields. */
	void resetTrackInfoState()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not a live stream and, for a phone ringtone only, that the device has telephony;
	 * each failed check shows its own toast. The work itself goes to SetRingtoneService with the
	 * item, the list's folder and the sound type.
	 */
	private void setRingtone(int selectedItem, int ringtoneType)
	{
		AudioItem item = null;

		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(selectedItem))
				{
					item = playlist.getItem(selectedItem);
				}

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reconciles the cache entries of this list's items with the files on disk and with the
	 * service's playback state, off the UI thread. activity must be set before execute. It returns
	 * whether any entry changed, and only then does onPostExecute redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio168607 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean gotItems = false;
			Playlist currentPlaylist = activity.playlist;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run.
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean addToDownloadQueue = CacheSettings.isAutoDownloadEnabled();

				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item, so no row counts as the current one.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int cItems = currentPlaylist.size();

					// The loop checks isCancelled on every item, so a cancel in onStop ends it
					// early.
					for (int i = 0; i < cItems && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);

						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Only items the cache knows as downloaded have their entries checked.
							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								// An entry flagged cached whose file is gone, or with caching
								// turned off, has the flag cleared; for example a deleted file
								// turns the flag off.
								if (cacheItem.cached)
								{
									boolean hasCache = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

									if (!hasCache)
									{
										activity.audioCacheService.setItemFlag(fromUri, false);
										gotItems = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasCache = cachingEnabled
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

									if (hasCache)
									{
										activity.audioCacheService.setItemFlag(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									gotItems = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								boolean inQueue = status == CacheItem.CacheState.QUEUED;

								// With auto-download on, QUEUED items are downloaded, skipping
								// items that are not downloadable and live streams.
								if (addToDownloadQueue && inQueue)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadItem(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										gotItems = true;
									}
								}
							}

							// Runs whether or not the item is downloaded: the current item's entry
							// follows the service, STREAMING or PLAYING while it plays and PAUSED
							// while paused; a stopped service changes nothing here.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}

									gotItems = true;
								}
								else if (audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									gotItems = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; no playback marks are set or
					// cleared.
					int cItems = currentPlaylist.size();

					for (int i = 0; i < cItems && !isCancelled(); ++i)
					{
						AudioItem item = currentPlaylist.getItem(i);

						if (item != null)
						{
							String fromUri = item.uri;

							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

								if (cacheItem.cached)
								{
									boolean hasCache = cachingEnabled && activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

									if (!hasCache)
									{
										activity.audioCacheService.setItemFlag(fromUri, false);
										gotItems = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean hasCache = cachingEnabled && activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

									if (hasCache)
									{
										activity.audioCacheService.setItemFlag(fromUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									gotItems = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}

			return gotItems;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean returned by doInBackground; a cancelled run or one that changed nothing
			// leaves the rows alone.
			boolean gotItems = (Boolean) result;

			if (!isCancelled() && gotItems && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Kept in statusText so the title survives a restart and the receivers can compare against
		// it.
		statusText = title;

		if (trackTitleView == null)
		{
			// Looked up lazily; onStop and playTrack reset the field so it is found again.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resourceId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	// Shows refresh progress action on a menu item
	private void showRefreshAction()
	{
		// Without the menu item yet, the wish is kept in startProgressWhenReady, and
		// onCreateOptionsMenu calls this again once the item exists.
		boolean mustStartProgress = true;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			mustStartProgress = false;
		}

		startProgressWhenReady = mustStartProgress;
	}

	// Hides refresh progress action on a menu item
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Also clears the pending wish, so a later menu creation does not start the progress
		// again.
		startProgressWhenReady = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio168607_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// NO_ID as the inflated id lets the inflated controls keep the id from their own
			// layout.
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets the list skip a full relayout when rows change but its own size
		// does not.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppLabels.getLabelId(this);
		}

		boolean needPlay = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			// needPlay is true when a dialog must come back, an open info dialog or a pending
			// lookup, and it picks the maximum age passed to loadPlaylist below.
			needPlay = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null)
			{
				needPlay = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read only on the first creation, so a restart does not replay the track asked for.
			if (savedInstanceState == null)
			{
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only for a fresh launch that did not come from the notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// With the manager idle: an expandable list is loaded from its saved file and gets the
		// refresh item, while a fixed list is built here from the four arrays and shown at once.
		if (!Radio168607_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio168607_track_types, R.array.Radio168607_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A fresh launch allows a saved list up to 86400000 ms (24 hours) old; with a
				// dialog to restore, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !needPlay ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio168607/radio_playlist_387867_389039_168607";
				expander = expander.addTracks(this,
						R.array.Radio168607_track_files,
						R.array.Radio168607_track_titles,
						R.array.Radio168607_track_descriptions,
						R.array.Radio168607_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();

				playlist = expander.build();

				setupAdapter();
			}
		}
		else  // Playlist is being loaded/expanded, show refresh progress
		{
			// On a restart these flags came from the Bundle; only a fresh creation computes them
			// here.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio168607_track_types, R.array.Radio168607_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only an expansion shows the refresh progress; a load in progress does not.
			if (Radio168607_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		// -1 means use the toolbar theme's primary color.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;

							pendingItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Cleared on OK and on cancel, so a closed dialog is not brought back
						// after a restart.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Fills the view only while the dialog is meant to show; each of the artist,
				// album, year, status and description sections has a heading, a line and a text,
				// all shown only when its value is non-empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					// An empty or null title falls back to the track_has_no_title string.
					String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);

					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						titleView.setText(trackTitle);
					}

					View itemLayout = trackInfoView.findViewById(R.id.artist_heading);
					View lineLayout = trackInfoView.findViewById(R.id.artist_line);
					TextView itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.VISIBLE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.VISIBLE);
						}

						if (itemView != null)
						{
							itemView.setText(trackInfoArtist);
							itemView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.GONE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.GONE);
						}

						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					}

					itemLayout = trackInfoView.findViewById(R.id.album_heading);
					lineLayout = trackInfoView.findViewById(R.id.album_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.VISIBLE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.VISIBLE);
						}

						if (itemView != null)
						{
							itemView.setText(trackInfoAlbum);
							itemView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.GONE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.GONE);
						}

						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					}

					itemLayout = trackInfoView.findViewById(R.id.year_heading);
					lineLayout = trackInfoView.findViewById(R.id.year_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.VISIBLE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.VISIBLE);
						}

						if (itemView != null)
						{
							itemView.setText(trackInfoYear);
							itemView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.GONE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.GONE);
						}

						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					}

					itemLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.VISIBLE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.VISIBLE);
						}

						if (itemView != null)
						{
							itemView.setText(trackInfoShoutcast);
							itemView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.GONE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.GONE);
						}

						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					}

					itemLayout = trackInfoView.findViewById(R.id.description_heading);
					lineLayout = trackInfoView.findViewById(R.id.description_line);
					itemView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.VISIBLE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.VISIBLE);
						}

						if (itemView != null)
						{
							itemView.setText(trackInfoDescription);
							itemView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted to the scroll view so the saved offset is applied after
								// the description text has been set, with 0 for newly shown info.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (itemLayout != null)
						{
							itemLayout.setVisibility(View.GONE);
						}

						if (lineLayout != null)
						{
							lineLayout.setVisibility(View.GONE);
						}

						if (itemView != null)
						{
							itemView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Three paths: no item posts the unable-to-get-info runnable; a live stream is
				// queried for its stream status unless its URI matches lastBad7Html, in which case
				// the info shows at once with an empty result; any other item is read from its
				// asset or over HTTP. Results come back through the listener objects.
				final AudioItem item = pendingItem;

				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Radio168607_UnableToGetTrackInfoRunnable(this));
					}
				}
				else if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;

						Radio168607_TrackInfoResultListener trackInfoListener = new Radio168607_TrackInfoResultListener(this, item);

						MetadataFetchTask task = new MetadataFetchTask(trackInfoListener);

						currentTask = task;

						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, AudioResult.empty());
					}
				}
				else
				{
					pendingItem = item;

					Radio168607_TrackInfoLoadedCallback trackInfoListener = new Radio168607_TrackInfoLoadedCallback(this, item);

					if (item.isAsset())
					{
						AssetFetchTask task = new AssetFetchTask(trackInfoListener);

						currentTask = task;

						try
						{
							String fromUri = item.uri;

							// A non-empty list folder is prefixed to the asset path, e.g. folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
							{
								fromUri = assetFolder + "/" + fromUri;
							}

							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fromUri) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the lookup is ended and basic info
							// for the item is shown instead.
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Radio168607_BasicTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						HttpInfoTask task = new HttpInfoTask(trackInfoListener);

						currentTask = task;

						task.execute(new String[] { item.uri });
					}
				}
				break;

		}
	}

	private boolean isNewHtml(String html)
	{
		// False for null and for the last URI stored in lastBad7Html; true for any other.
		return html != null && !html.equals(lastBad7Html);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar when sharing is shown, and removed from the
		// menu otherwise.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable list, and progress asked for earlier is
		// shown now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		// Shuffle picks, and repeat picks made while no list exists, leave handled false, so the
		// item also goes to the base class; the other cases handled here return true.
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Stores the scroll position and state before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String title = "";
				// With a track in the service, the text is "listening to" plus the service's
				// now-playing text, unless that is the no_track placeholder, followed by the
				// current item's URI; otherwise it comes from this list's current item.
				if (audioService != null && audioService.hasTrack())
				{
					String temp = audioService.getNowPlayingText();
					if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, temp);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (title.length() > 0)
						{
							title = title + " ";
						}

						title = title + currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						title = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				// With no text found, the fallback names the app label instead.
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to,
							AppLabels.getLabel(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);

				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Each value is written only as far as it is set; a missing pendingItem key reads back as
		// null in onCreate.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}

		outState.putString(LAST_BAD7_HTML_KEY, lastBad7Html);

		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is left out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index and the group id the action, as added in
		// onCreateTrackContextMenu; id -1 goes straight to the base class.
		int targetItem = item.getItemId();

		if (targetItem != -1)
		{
			switch (item.getGroupId())
			{
				case 1:  // Set ringtone
					if (ringtoneAllowed)
					{
						// Sounds need write-settings access first and then the storage permission;
						// without the first, the system settings screen is opened and
						// onActivityResult continues from there.
						if (canWriteSettings())
						{
							setRingtoneAfterPermission(REQUEST_FILE_SAVE, targetItem);
						}
						else // First request write settings permission
						{
							requestWriteSettingsPermission(REQUEST_FILE_SAVE, targetItem);
						}
					}
					break;
				case 2:  // Set notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneAfterPermission(REQUEST_NOTIF_SOUND, targetItem);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIF_SOUND, targetItem);
						}
					}
					break;
				case 3:  // Set alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneAfterPermission(REQUEST_ALARM_SOUND, targetItem);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND, targetItem);
						}
					}
					break;
				case 4: // Share
					if (shareAllowed)
					{
						Intent intent = null;
						int messageResId;

						// Builds the share text for the chosen row; a missing list or item shows
						// an error toast instead of sharing.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(targetItem);
							if (audioItem != null)
							{
								messageResId = 0;
								String title = buildNowPlayingText(audioItem);
								if (title.length() == 0)
								{
									title = getString(R.string.listening_to,
											AppLabels.getLabel(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							}
							else
							{
								messageResId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							messageResId = R.string.error_no_playlist;
						}

						if (messageResId != 0)
						{
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6: // Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(targetItem);
						if (audioItem != null)
						{
							// Storing the item before showDialog matters: onPrepareDialog of the
							// progress dialog reads pendingItem to start the lookup.
							audioItem.type.isLiveStream();

							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11: // Download and play
					if (playlist != null)
					{
						AudioItem trackToDownload = playlist.getItem(targetItem);

						// Only downloadable items that are not live streams can be downloaded and
						// played.
						if (trackToDownload != null && trackToDownload.isDownloadable() && !trackToDownload.type.isLiveStream())
						{
							// Each download gets a fresh request code from IdGenerator, so its
							// PendingIntent is not shared with another download's.
							int cacheId = IdGenerator.next();
							Playlist activePlaylist = playlist;
							String trackTitle = trackToDownload.title;

							Intent service = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
							service.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", targetItem);
							service.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

							if (activePlaylist != null)
							{
								service.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", activePlaylist.id);
							}

							service.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio168607_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								service.putExtra("com.renlavik.radioetnoromania.extra.TITLE", trackTitle);
							}

							// A second PendingIntent, for reloading the saved list file, travels
							// inside the play intent under PLAYLIST_LOAD_INTENT.
							Intent loadIntent = Radio168607_PlaylistManager.createLoadIntent(
									this,
									"Radio168607_playlist.json");

							PendingIntent loadPendingIntent = PendingIntent.getService(
									this,
									IdGenerator.next(),
									loadIntent,
									0);

							service.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, cacheId, service, 0);

							if (pendingIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carries the URI, AUTOPLAY true and the play intent.
								if (audioCacheService != null)
								{
									audioCacheService.download(trackToDownload.uri, false, true, pendingIntent);
								}
								else
								{
									Intent pendingItem = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									pendingItem.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackToDownload.uri);
									pendingItem.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
									pendingItem.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(pendingItem);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Add to audio cache
					if (playlist != null)
					{
						AudioItem trackToCache = playlist.getItem(targetItem);

						if (trackToCache != null && trackToCache.isDownloadable() && !trackToCache.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(trackToCache.uri);
							}
							else
							{
								Intent pendingItem = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								pendingItem.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackToCache.uri);
								pendingItem.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
								startService(pendingItem);
							}
						}
					}
					break;
				case 13: // Cancel download
					// Cancelling needs the bound cache service; without it the pick does nothing.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem trackToCancel = playlist.getItem(targetItem);

						if (trackToCancel != null)
						{
							audioCacheService.cancelDownload(trackToCancel.uri);
						}
					}
					break;
				case 14: // Play
				case 15:
					playTrack(targetItem);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					if (audioService != null && playlist != null)
					{
						// Pause, stop and reset act only on the row that is the service's current
						// track in this same list.
						boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
						isSelected = isSelected && playlist.isCurrentIndex(targetItem);
						if (isSelected)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null)
					{
						boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
						isSelected = isSelected && playlist.isCurrentIndex(targetItem);
						if (isSelected)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18: // Reset (release)
					if (audioService != null && playlist != null)
					{
						boolean isSelected = playlist.isSameAs(audioService.getPlaylist());
						isSelected = isSelected && playlist.isCurrentIndex(targetItem);
						if (isSelected)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// For the current track, playback stops and the cached size is zeroed;
							// for any other row only the size is zeroed, when the cache service is
							// bound, and the rows are redrawn only when something changed.
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getItemUri(targetItem), 0);
							}

							isSelected = true;
						}
						else
						{
							isSelected = false;
							if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getItemUri(targetItem), 0);
								isSelected = true;
							}
						}

						if (isSelected)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete from audio cache
					if (playlist != null)
					{
						AudioItem trackToDelete = playlist.getItem(targetItem);

						if (trackToDelete != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(trackToDelete.uri);
							}
							else
							{
								Intent pendingItem = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								pendingItem.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", trackToDelete.uri);
								startService(pendingItem);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			// Every group handled here reports the item as handled, even when its flag or a check
			// meant nothing was done.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays this list's current index, or 0 without a list.
					playIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list it moves the track; otherwise only this list's
				// index moves and the rows are redrawn, with no playback started.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The mode comes from getPlaylistMode, which prefers the stored choice, so the
				// toggle follows what was last picked.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Tapping the indicator moves on to the next repeat mode in the cycle.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The saved shuffle mode is used first; without one, the playlist, then the service, then
	 * SEQUENTIAL is used.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// The stored string must be a ShuffleMode constant name, as setShuffleMode writes it; any
		// other string makes valueOf throw.
		Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	// Sets up the recycler view with the active list adapter
	private void setupAdapter()
	{
		// The adapter is made once; later calls only hand it the new list. The saved row index is
		// then scrolled to, and any pending auto-play is tried.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio168607);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If the user selected a track then we may need to start playing it
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// A track asked for by the launching intent is played only when the service is
				// stopped, or paused on a different list; either way the request is used up.
				boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !playlistLoaded)
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a lookup still in flight and drops the references so no result reaches this
		// instance.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Back from the background, an expandable list is refreshed from the manager's status:
		// EXPANDED starts a new expansion and SAVED a load allowing a list up to 24 hours old.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio168607_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start, so a changed preference applies after returning.
		preferredPlayerType = PodcastPreferences.getPlayerType(this);

		// The binding flags keep a second bind from starting while one is pending or live.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when absent; onStop unregisters them and sets them to
		// null, so each start registers them once.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
			filter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService keeps its last value after onStop, so this can refresh the screen from it
		// before the new bind completes.
		updateCurrentTrackUi();
	}

	private void updateCurrentTrackUi()
	{
		// Does nothing unless the service holds this list.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is set only when the view was released, as after onStop or playTrack,
				// so a title set by a broadcast is not overwritten.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				// -1 means no position and shows "0:00".
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// The old callback is removed first, so only one 1000 ms update chain
						// runs.
						timeCurrentView.removeCallbacks(positionUpdater);
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run shows the service's position, on the seek bar too when one was found, and posts
	 * itself again after 1000 ms while the service plays; once playback stops, the chain ends.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// The list is saved on every stop unless the manager is already saving or expanding
			// it.
			if (!Radio168607_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when the bind was asked for even if the connection never arrived, and clears
		// both flags so onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeCurrentView != null)
		{
			// Stops the position updates while nothing is visible.
			timeCurrentView.removeCallbacks(positionUpdater);
		}

		// Released so they are looked up again, which also lets the next updateCurrentTrackUi set
		// the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Opens the system screen that grants this package write-settings access; the result arrives
	 * in onActivityResult as REQUEST_WRITE_SETTINGS, and choosing cancel, or backing out of the
	 * dialog, clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int selectedItem)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = selectedItem;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean result;

		switch (requestCode)
		{
			case REQUEST_FILE_SAVE:
				// Granted only when the first result is PERMISSION_GRANTED; an empty array, as
				// with an interrupted request, counts as denied.
				result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (result)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIF_SOUND:
				result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (result)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (result)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared on every path, so a denied or interrupted request leaves nothing pending.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				// The result code is not used; write access is checked again after the settings
				// screen closes.
				boolean allowed = canWriteSettings();

				if (allowed)
				{
					// Continues with the storage step only when both pending values are still set.
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						setRingtoneAfterPermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings()
	{
		// Below API 23 write access is granted with the install, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// lacking it.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio168607_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and playback state each time the screen leaves the
		// foreground.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentSwatch)
	{
		// -1 means no swatch, and the controls keep their background; the accent swatch is then
		// applied, with -1 falling back to the theme's primary color.
		if (toolbarSwatchColor != -1)
		{
			this.toolbarSwatchColor = toolbarSwatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyToolbarColors(accentSwatch);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	// Gets selected track from playlist and plays it
	private void playTrack(int track)
	{
		if (playlist != null)
		{
			// The index is set on this list even when nothing plays, so the rows show the chosen
			// track.
			playlist.setCurrentIndex(track);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before a list is attached or without a
		// bound service.
		AudioItem item = adapter != null ? adapter.getItem(track) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", track);

			startService(intent);

			// Released so the next updateCurrentTrackUi writes the new track's title.
			trackTitleView = null;

			// If the connection was lost, the play intent is also used to bind again;
			// onServiceConnected then refreshes the screen.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateCurrentTrackUi();
			}
		}
	}

	/**
	 * Builds "title (album, artist, year) uri" with the empty parts left out; with no
	 * title, the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String title = "";

		if (item != null)
		{
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0)
			{
				String item2Author = item.album;
				String item2Performer = item.artist;
				String percussionist = item.year;

				boolean hasItem2Author = item2Author != null && item2Author.length() > 0;
				boolean hasItem2Performer = item2Performer != null && item2Performer.length() > 0;
				boolean hasPercussionist = percussionist != null && percussionist.length() > 0;

				// For example title "T", album "A" and year "Y" with no artist, plus a URL "u",
				// give "T (A, Y) u" before the listening_to wrapping.
				if (hasItem2Author || hasItem2Performer || hasPercussionist)
				{
					itemTitle += " (";

					if (hasItem2Author)
					{
						itemTitle += item2Author;

						if (hasItem2Performer)
						{
							itemTitle += ", " + item2Performer;
						}

						if (hasPercussionist)
						{
							itemTitle += ", " + percussionist;
						}
					}
					else if (hasItem2Performer)
					{
						itemTitle += item2Performer;

						if (hasPercussionist)
						{
							itemTitle += ", " + percussionist;
						}
					}
					else if (hasPercussionist)
					{
						itemTitle += percussionist;
					}

					itemTitle += ")";
				}

				if (item.hasUrl())
				{
					if (itemTitle.length() > 0)
					{
						itemTitle += " ";
					}

					itemTitle += item.uri;
				}

				title = itemTitle;
			}
			else
			{
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0)
				{
					title = item.uri;
				}
			}
		}

		// Empty when there is neither title nor URI, so callers can fall back to their own text.
		String text = title.length() > 0 ? getString(R.string.listening_to, title) : "";

		return text;
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int track)
	{
		// Each item is added with the track index as its id and the action as its group, which
		// onContextItemSelected splits apart; the info item is added only for a real item.
		if (playlist != null && playlist.isValidIndex(track))
		{
			AudioItem item = playlist.getItem(track);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item also needs telephony, matching the check in setRingtone.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.renlavik.radioetnoromania.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is replaced: the service counts as using it when it
				// holds no list or the same list as before the load.
				boolean serviceUsesLoadedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// A loaded list always starts with repeat OFF and takes the shuffle mode from
				// getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio168607_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's track is matched into the new list first, then the rows are
					// rebuilt and the list saved again.
					syncPlaylistToService(playlist);

					setupAdapter();
					savePlaylist();

					if (serviceUsesLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateCurrentTrackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved list could be loaded, it is built by expansion instead.
				expandPlaylist();
			}
			else if ("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceUsesLoadedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio168607_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);

					setupAdapter();

					if (serviceUsesLoadedPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Progress ends whether or not an expanded list was returned.
				hideRefreshAction();
			}
			else if ("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renlavik.radioetnoromania.Radio168607.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status must be a PlaylistStatus name; only ERROR_EXPANDING needs action,
					// ending the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

		// Hands the new playlist to the service, keeping the service's current track selected
		private void syncPlaylistToService(Playlist newPlaylist)
		{
			// Hands the new list to the service; when the service already holds a list, the new
			// list first takes over the service's current track and playback state.
			if (audioService != null && newPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null)
				{
					Playlist.prepare();

					if (!servicePlaylist.matches(playlist))
					{
						// A service on an unrelated list is left untouched, and the new list is
						// not handed over.
						if (!servicePlaylist.isSameAs(newPlaylist))
						{
							return;
						}

						// The service list's own index is kept when it still points at the
						// service's current item; otherwise the item is searched for in the new
						// list, first as an item, then by URI.
						int serviceTrackIndex = servicePlaylist.getCurrentIndex();

						if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
						{
							AudioItem item = audioService.getCurrentItem();

							if (item != null)
							{
								serviceTrackIndex = newPlaylist.indexOf(item);

								if (serviceTrackIndex == -1)
								{
									serviceTrackIndex = newPlaylist.indexOfUri(item.uri);
								}
							}
							else
							{
								serviceTrackIndex = -1;
							}
						}

						// An index not found, -1, leaves the new list's current index as it was.
						if (newPlaylist.isValidIndex(serviceTrackIndex))
						{
							newPlaylist.setCurrentIndex(serviceTrackIndex);
						}
					}

					// The new list copies the service's playback state, so rows and buttons show
					// it.
					newPlaylist.playbackState = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 3;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this list, so another list's
			// playback does not change this screen.
			boolean isThisPlaylist = isPlayingThisPlaylist();

			if (!isThisPlaylist)
			{
				return;
			}

			if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
				intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);

				// The state string must name a PlaybackState constant, or valueOf throws.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Stopped:
						// The seek bar is looked up only here, and positionUpdater uses it once
						// found.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A stopped track's title is blanked, but the no_track placeholder stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Pause is shown while the track is still being prepared.
						updatePlayPauseButtons(true);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Restarts the position updates and refreshes the time.
						updateCurrentTrackUi();
						updatePlayPauseButtons(true);

						if (blinkHelper != null && timeCurrentView != null)
						{
							blinkHelper.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows, so their playing marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0 and shows "0:00".
					int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no_track placeholder; a new text while the service is
				// stopped blanks the title unless it currently shows the placeholder. For example,
				// a stopped service sending "Song" over a title "Old" leaves the title empty.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}

				setTrackTitle(title);
			}
			else if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// An error message replaces the title; a broadcast without one changes
					// nothing.
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
