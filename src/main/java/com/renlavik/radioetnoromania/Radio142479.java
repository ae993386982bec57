/*
 * A radio station screen that lists the station's tracks, binds the audio playback service and the
 * audio cache service, and drives play, pause, stop, the elapsed-time display and per-track
 * context actions. The playlist is built straight from resource arrays, or, when it is expandable,
 * through Radio142479_PlaylistManager. The manager loads, expands and saves it in the background,
 * answers with local broadcasts that PlaylistManagerReceiver handles, and hands playlists over
 * through its static last-playlist slot. onStart binds both services and registers three
 * receivers, and onStop undoes all of it. onServiceConnected and mergeServicePlaylist reconcile
 * the activity's playlist with the service's, so both work on one instance with one current index.
 * Track info is fetched by background tasks whose callbacks fill the trackInfo fields and open the
 * info dialog, and those fields survive recreation through the saved instance state.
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
 * The activity is its own click listener for the control buttons and serves as both listeners of
 * PlaylistAdapter, so a row tap goes to onTrackClick and a long press goes to
 * onCreateTrackContextMenu before the adapter adds its cache actions.
 */
public class Radio142479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	
	/**
	 * These are dialog ids for the showDialog API. Dialog 2 is built in onCreateDialog and filled
	 * in onPrepareDialog from the trackInfo fields. Preparing dialog 3, the progress dialog, is
	 * what starts the background fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * Request codes 1 to 3 are also the three sound kinds. setRingtoneWithPermission and
	 * onRequestPermissionsResult both switch on them, and the permission request is made with the
	 * kind as its code, so the two values must stay equal to 1, 2 and 3.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * This code comes back through onActivityResult when the user returns from the system
	 * write-settings screen opened by requestWriteSettingsPermission.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	private int toolbarColor;
	private boolean retainingInstance;
	/**
	 * Holds the last text given to setTrackTitle. It is saved in the instance state and compared
	 * with the no_track string to decide whether a stop event or new now-playing text blanks the
	 * title.
	 */
	private String statusText;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Null until onServiceConnected fills it, and cleared again in onDestroy. Most callers check
	 * it for null before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set on connection. serviceBinding is set as soon as a bind is requested, so
	 * onStart and playTrack do not request a second bind. onStop unbinds when either flag is set
	 * and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The cache service reference and its flags follow the same bind and unbind rules as the audio
	 * service fields above.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private CacheLoader cacheConnectionHelper;
	/**
	 * A fresh sync task is started on each cache connection. onStop cancels it, and the loop
	 * inside it checks for cancellation on every step.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * When true, the playlist goes through the playlist manager. This flag decides whether
	 * onRestart reloads and whether onStop saves, and it is kept across recreation.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks in onStart stop a
	 * second registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// track info
	private View trackInfoView;
	/**
	 * These fields hold what the track info dialog shows. onPrepareDialog reads them, and
	 * onSaveInstanceState writes them so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info is being fetched. It is non-null only while a fetch is pending,
	 * and onCreate treats a restored value as the dialog being open.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the stream uri whose last fetch failed, so onPrepareDialog skips fetching it again. It
	 * is volatile because TrackResultListener writes it from the fetch callback.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	/**
	 * A value of -1 means no track was requested. The value comes from the AutoPlayTrack extra on
	 * a fresh launch only, and it is reset to -1 once onServiceConnected or refreshPlaylistView
	 * acts on it.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared once a
	 * start has been attempted.
	 */
	private boolean autoPlayOnStart;
	
	/**
	 * This checker is static, so every instance of the screen uses the same one for
	 * isParentReachable.
	 */
	private static AndromoActivity.ThemeChecker parentCheck = new AndromoActivity.ThemeChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu exists, and also null when the refresh action is removed.
	 * startRefreshAnimation and stopRefreshAnimation test it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation that was asked for before the menu existed.
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action. It is true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * May be null until a playlist is built or loaded. It can be replaced by the service's own
	 * instance in onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Stays -1 until onCreate resolves the app label resource. Sharing falls back to that label.
	 */
	int fallbackTitleRes = -1;
	/**
	 * A pending sound request: the kind (1 to 3) and the row position. Both are -1 when nothing is
	 * pending. They are kept while a permission dialog or the settings screen is open, and cleared
	 * after each outcome.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are starting values only. applyToolbarTheme replaces them at the end of onCreate
	 * and again whenever a toolbar swatch arrives.
	 */
	private int controlColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * These flags gate context menu entries. The ringtone, notification and alarm entries appear
	 * only when their flag is set, and the ringtone entry also needs telephony.
	 * onContextItemSelected checks the same flags again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides whether the options menu keeps the share action or removes it.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick, so the time text alternates between shown and hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * The handler is created with the activity, so it posts to the UI thread. The track info paths
	 * use it to get back there from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// -1 means no swatch; the controls keep their current background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		
		// This runs even without a swatch, so the controls still get the theme's color.
		applyToolbarTheme(swatchTitleColor);
	}
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	// The reference may be null; later uses check audioService before calling it.
        	audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
        	// The bound flag is set even if the weak reference came back null. Later code tests
        	// audioService itself.
        	serviceBound = true;
        	
        	// Title, time and buttons are refreshed now that the service can be queried.
        	// updateNowPlayingUi does nothing unless the service holds this playlist.
        	updateNowPlayingUi();
        	
			// A service that is already paused on this playlist gets the blinking time right away,
			// because no Paused broadcast will come to start it.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null)
					blinkHelper.start();
			}
        	
        	if (playlist != null && audioService != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			if (servicePlaylist != null && servicePlaylist.size() != 0) {
    				// The service's instance is adopted so the activity and the service share one
    				// current index and state.
    				if (playlist.isSameAs(servicePlaylist)) {
        				playlist = servicePlaylist;
        				// Each path that hands the service a playlist also sets player type 3 and
        				// turns the service's autoplay off.
        				audioService.playerType = 3;
        				audioService.setAutoPlay(false);
        				
        				// The adapter is pointed at the adopted instance, so the rows read the
        				// same current index and playback state as the service.
        				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        				if (adapter != null)
        					adapter.setPlaylist(servicePlaylist);
    				}
    			}
    			else {
    				// no playlist in the service, assign ours
    				audioService.setPlaylist(playlist);
    				// This is the case where the service is empty, so the activity's playlist
    				// becomes the service's.
    				audioService.playerType = 3;
    				audioService.setAutoPlay(false);
    			}
        		
        		// A track index from the launching intent takes priority, and the early return
        		// means autoPlayOnStart is not also applied.
        		if (autoPlayTrackIndex >= 0) {
	    			playTrack(autoPlayTrackIndex);
	    			autoPlayTrackIndex = -1;
	    			autoPlayOnStart = false;
	    			return;
        		}
        		
        		if (autoPlayOnStart) {
        			// Track 0 starts only if the service is stopped, or if it is paused while
        			// holding another playlist. A paused track of this playlist is left alone.
        			if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist)))
        				playTrack(0);
        			autoPlayOnStart = false;
        		}
        	}
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// Only the flag is cleared. The audioService reference stays set until onDestroy.
        	serviceBound = false;
        }
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
        	audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
        	cacheBound = true;
        	
        	// The cache is switched to audio_cache.dat, the same file name PlaylistAdapter reads
        	// when it draws the row states. The screen's own cache file is requested after that.
        	audioCacheService.switchCache("audio_cache.dat");
        	audioCacheService.requestLoad("Radio142479_cache.dat");
        	// Bring the rows' cache states in line with the cache.
        	cacheTask = new CacheSyncTask();
        	// The activity must be set before execute, because doInBackground reads every field
        	// through it.
        	cacheTask.activity = Radio142479.this;
        	cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        	// The audioCacheService reference is not cleared here, so the context actions keep
        	// calling it directly instead of falling back to service intents.
        	cacheBound = false;
    		// The helper is dropped together with the cache service connection.
    		cacheConnectionHelper = null;
        }
	};
	
	// toggles the visibility of the current time while paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The view is shown when the flag is true, and then the flag flips. Starting from
				// false, the first tick hides the time and the second shows it again.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	/**
	 * Reposts itself every 1000 ms while the service is playing. A position of -1 means unknown
	 * and is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				// The position is in milliseconds and is used directly as the seek bar progress.
				// TimeFormatter turns it into the text.
				int ms = audioService.getPosition();
				if (ms != -1) {
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
				else {
					seekBar.setProgress(ms);
					setCurrentTimeText("0:00");
				}
				
				// The chain stops at the first run where the service is not playing.
				// updateNowPlayingUi and the Playing broadcast start it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				// With no seek bar, the time view carries the one-second repost instead.
				int ms = audioService.getPosition();
				if (ms != -1)
					setCurrentTimeText(TimeFormatter.format(ms));
				else
					setCurrentTimeText("0:00");
				
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Handles the playback service's local broadcasts. Each one updates the title, time, seek bar
	 * and buttons, and a state change also redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Service broadcasts are ignored unless the service is playing this activity's
			// playlist.
			if (!isPlaylistPlaying())
				return;
			
			if ("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must name a PlaybackState constant. Enum.valueOf throws on any
				// other name, and on null.
				String audioPlayerState = intent.getStringExtra("com.renlavik.radioetnoromania.extra.STATE");
				intent.getIntExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioPlayerState);
				
				switch (state) {
				// A new track is loading. The time is reset to 0:00 and shown steadily, and the
				// pause button is shown.
				case Preparing: {
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					
					updatePlayPauseButtons(true);
					
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (seekBar != null)
						seekBar.setProgress(0);
					
					setCurrentTimeText("0:00");
					break;
				}
				// updateNowPlayingUi also restarts the one-second progress updater while the
				// service plays.
				case Playing: {
					updateNowPlayingUi();
					
					updatePlayPauseButtons(true);
					
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					
					if (blinkHelper != null)
						blinkHelper.start();
					break;
				}
				// The seek bar is looked up again because onStop drops the reference.
				case Stopped: {
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					
					if (seekBar != null)
						seekBar.setProgress(0);
					
					setCurrentTimeText("0:00");
					
					updatePlayPauseButtons(false);
					
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is cleared on stop unless it already shows the "no track" text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
				default:
					break;
				}

				// Every row is rebound, so PlaylistAdapter reads the current track's playback
				// state again.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
				return;
			}
			
			if ("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra counts as position 0, which is shown as 0:00.
					int ms = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
				else {
					int ms = intent.getIntExtra("com.renlavik.radioetnoromania.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
				
				return;
			}
			
			if ("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.renlavik.radioetnoromania.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					// Empty or missing text is replaced by the no_track string, so the title never
					// goes blank from this broadcast.
					text = getString(R.string.no_track);
				}
				else {
					// A stopped player blanks new now-playing text, except when the status already
					// shows "no track".
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
				
				return;
			}
			
			if ("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			
			if ("com.renlavik.radioetnoromania.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.renlavik.radioetnoromania.extra.ERROR_MESSAGE");
				// The error message takes the place of the track title. A missing message leaves
				// the title as it was.
				if (error != null)
					setTrackTitle(error);
				
				return;
			}
		}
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
	
	/**
	 * Handles the playlist manager's local broadcasts. A loaded or expanded playlist replaces the
	 * current one, is merged with the service's state and is shown. A missing saved playlist
	 * triggers an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This must be computed before playlist is replaced below; once reassigned, the
				// comparison would be against the new instance.
				boolean playerMatches = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				// A loaded playlist always gets repeat OFF. Shuffle comes from the saved
				// preference, falling back as getPlaylistMode describes.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes the playlist through its static slot, not through the intent.
				Playlist newPlaylist = Radio142479_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeServicePlaylist(playlist);
					
					// The list is shown first. The loaded playlist is then handed back to the
					// manager for saving.
					refreshPlaylistView();
					savePlaylist();
					
					// update the service's playlist reference in case a new playlist instance was assigned
					if (playerMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					
					// This starts the blinking time when the service is already paused on the new
					// playlist.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
				
				return;
			}
			else if ("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Unlike the loaded case, nothing is saved here, because expandPlaylist already
				// asks the manager to save after expanding. The refresh animation stops even if no
				// playlist came back.
				boolean playerMatches = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio142479_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					// update the service's playlist reference in case a new playlist instance was assigned
					if (playerMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist yet, load the base playlist
				expandPlaylist();
			}
			else if ("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect: it stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Makes newPlaylist the service's playlist and gives it the service's current track and
	 * playback state. If the service holds a different playlist, the method returns before
	 * anything changes.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			
			if (otherPlaylist != null) {
				Playlist.prepare();
				// When the service holds a different instance with matching content, the current
				// track is carried over to the new playlist. It is found first by the saved index,
				// then by item, then by uri.
				if (!otherPlaylist.matches(playlist)) {
					if (!otherPlaylist.isSameAs(newPlaylist))
						return;
					
					int index = otherPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(otherPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// Example: the service is playing the item at index 4 of its old list,
							// and that item sits at index 6 of the new list. indexOf returns 6, so
							// 6 becomes current. If neither the item nor its uri is found, the
							// index stays -1 and the new list's current index is not changed.
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(audioItem.uri);
						}
						else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The playback state is copied whenever the service has a playlist, whether or not
				// the instances differ.
				newPlaylist.playbackState = audioService.getState();
			}
			
			// The early return above skips this step, so a service that holds an unrelated
			// playlist keeps it.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private static String getAnalyticsEventName() {
		// The result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only if the shared checker accepts this activity for the
		// "material" theme.
		return parentCheck.check(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio142479_activity_title);
	}
	
	private void setTrackTitle(String title) {
		// statusText is recorded even when the view cannot be found, so the saved state still
		// carries the title.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The local broadcast manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio142479_activity_title);
		
		// The stub is replaced with the radio controls; NO_ID keeps the inflated view's own id.
		ViewStub importStub = (ViewStub)findViewById(R.id.music_controls);
		if (importStub != null) {
			importStub.setLayoutResource(R.layout.radio_controls);
			importStub.setInflatedId(View.NO_ID);
			View inflated = importStub.inflate();
			if (inflated == null)
				importStub.setVisibility(View.GONE);
		}
		
		// The buttons come from the radio controls inflated just above. A button missing from that
		// layout stays null and is skipped.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
	      
	    // The list has no adapter until refreshPlaylistView runs, either here or after a manager
	    // broadcast.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		
		if (fallbackTitleRes == -1)
			fallbackTitleRes = AppLabels.getLabelId(this);
		
		boolean trackInfoWasShowing = false;
		if (savedInstanceState != null) {
	    	// The restored values must use the same keys that onSaveInstanceState writes,
	    	// including the spelling "LastBad7Html".
	    	trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoWasShowing;
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still pending counts as the dialog being shown. That sets the
			// playlist max age to 0 below.
			if (trackInfoItem != null)
				trackInfoWasShowing = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
    	
		boolean calledFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A track index in the intent counts only on a fresh launch, so recreation does not
			// start it again.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			calledFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay happens only on a fresh launch that did not come from the notification;
		// recreation and notification taps leave playback as it is.
		autoPlayOnStart = savedInstanceState == null && !calledFromNotification;
        
        // A new load or expansion starts only if the manager is not already busy. Otherwise the
        // running job's broadcast will bring the playlist.
        if (!Radio142479_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio142479_track_types, R.array.Radio142479_track_files);
        	
	        if (playlistExpandable) {
				needRefreshAction = true;
				
	        	// 1000*60*60*24 = 86,400,000 ms, a one-day maximum age for the saved playlist.
	        	long maxAgeMillis = 1000*60*60*24;
	        	// no max age while track info is showing
	        	if (showingTrackInfo || trackInfoWasShowing)
	        		maxAgeMillis = 0; 
				
	        	// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	        	// triggers expandPlaylist.
	        	loadPlaylistService(maxAgeMillis);
	        }
	        else {
	        	// not externally expandable -- just use the array files as is
	        	Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
	        	// The name and id match the ones expandPlaylist uses, so both paths produce the
	        	// same playlist identity.
	        	pe.name = "Radio142479/radio_playlist_387867_389039_142479";
	        	Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Radio142479_track_files, R.array.Radio142479_track_titles, R.array.Radio142479_track_descriptions, R.array.Radio142479_track_types);
	        	tracks.source = Playlist.PlaylistSource.AUTOMATIC;
	        	tracks.shuffleMode = getPlaylistMode();
	        	tracks.repeatMode = Playlist.RepeatMode.OFF;
	        	tracks.id = getClass().getName();
	        	// Here the playlist is shown right away, with no manager round trip.
	        	playlist = tracks.build();
	        	refreshPlaylistView();
	        }
        }
        else {
        	// While the manager is busy, these flags are recomputed only on a fresh launch. After
        	// recreation they come from the bundle.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio142479_track_types, R.array.Radio142479_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	// If the manager is in the middle of expanding, the spinner resumes. It starts now or
        	// once the menu exists.
        	if (Radio142479_PlaylistManager.isExpanding(this))
            	startRefreshAnimation();
        }
        
        // The hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LinearLayout layoutAdBanner = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdManager.loadBanner(this, layoutAdBanner);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// Passing -1 means no swatch, so the controls take their color from the toolbar theme.
		applyToolbarTheme(-1);
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (request == REQUEST_WRITE_SETTINGS) {
			// Without the grant, the pending request is dropped.
			if (canWriteSettings()) {
				// Returning from the system write-settings screen resumes the deferred request
				// only if both pending values are still set.
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
			}
			else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(request, result, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		switch (request) {
			case REQUEST_SET_RINGTONE: {
				// An empty results array counts as denied, so no sound is set.
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_SET_NOTIFICATION: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_SET_ALARM: {
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
			    super.onRequestPermissionsResult(request, permissions, results);
			    break;
			}
		}
		
		// Pending values are cleared after every permission result, granted or not, so a later
		// result cannot reuse a stale index.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Sets a track as ringtone, notification or alarm sound once the storage permission is held.
	 * Otherwise it asks for the permission, first showing a rationale if the system advises one.
	 * The pending fields carry the request through the dialogs.
	 */
	private void setRingtoneWithPermission(int type, final int index) {
		// save it all in case we need to ask for the permission
		pendingRingtoneType = type;
		pendingItemIndex = index;
		
		int grant = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// If the permission is missing, the method returns after asking. The sound is then set
		// later from onRequestPermissionsResult.
		if (grant != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code passed here is the pending type (1, 2 or 3), so
								// onRequestPermissionsResult can map it back to ringtone,
								// notification or alarm.
								ActivityCompat.requestPermissions(Radio142479.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								return;
							}
							default: {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			
			// This is asked without a rationale. The request code is the sound kind, so the result
			// maps back to it.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}
		
		// The permission is already held, so the request is carried out at once and the pending
		// fields are cleared after it.
		switch (type) {
			case REQUEST_SET_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Maps a RingtoneManager type to its user-facing name for the error toasts.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: break;
		}
		// Only the three RingtoneManager types have names; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and,
	 * for ringtones, telephony. Only if all of them pass is SetRingtoneService started with the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int pos, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// An out-of-range position gives a null item and a toast instead of an exception.
		AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream is not a finite file, so it cannot be set as a sound.
		if (item.type.isLiveStream()) {
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone needs telephony; notification and alarm sounds do not.
		if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_TYPE", type);
		
		startService(intent);
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings grant to check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	private boolean isPhoneCapable() {
		// An absent telephony service counts as phone-capable, so the ringtone entry stays
		// available.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return true; // system can't tell us, assume yes
		
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Explains why the write-settings grant is needed. On OK it opens the system screen for this
	 * package, and onActivityResult continues the request.
	 */
	private void requestWriteSettingsPermission(int type, final int index) {
		// save it all in case we need to ask for the permission
		pendingRingtoneType = type;
		pendingItemIndex = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renlavik.radioetnoromania"));
						// The result comes back with code 50, where onActivityResult checks
						// canWriteSettings again.
						Radio142479.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					}
					default: {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; its which argument tells them apart. Dismissing the
		// dialog without a button goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * One Toast instance is reused, so each new announcement replaces the text of the previous
	 * one. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the dialog clears the flag, so a recreated activity does not
							// reopen it.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				// The progress dialog is only a waiting screen. The fetch itself starts in
				// onPrepareDialog each time this dialog is shown.
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the background fetch and
						// forgets the item.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				
				return dlg;
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout)findViewById (R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When sharing is enabled, the share action is always shown in the toolbar with its icon.
		// Otherwise it is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Picks up a refresh animation that was requested before the menu existed.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The super call takes the inflater and a flag; false is passed here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist is refreshed from the manager's last
		// recorded status. EXPANDED leads to another expansion, and SAVED to a load with the
		// one-day limit. Other statuses change nothing.
		if (playlistExpandable) {
			AdManager.resume(); 
			PlaylistStatus status = Radio142479_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000*60*60*24;
				loadPlaylistService(maxAgeMillis);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat preferences are kept in a shared file named for the audio activity,
		// not in this activity's own preferences.
		return getSharedPreferences("com.renlavik.radioetnoromania.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the saved shuffle mode if there is one. Otherwise it falls back to the playlist's
	 * mode, then the service's mode, then SEQUENTIAL. A saved name that is not a ShuffleMode
	 * constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Applies a repeat mode to the service and the local playlist and stores its name under
	 * REPEAT_MODE. commit writes synchronously. The toast appears only when an announcement is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}
	
	/**
	 * Sets shuffle on both the local playlist and the service's playlist, which may be one
	 * instance, and stores it under PLAYLIST_MODE so getPlaylistMode finds it next time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String announcement) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}
	
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The play button hands the service this playlist before sending the play intent,
				// so playback switches to this station even if another playlist was active.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Index 0 is sent when there is no playlist.
				intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// While the service holds this playlist, the service moves to the previous track.
			// Otherwise only the local current index moves, and the list redraws to show it.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, based on the mode getPlaylistMode reports.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF
			// again. With no playlist the cycle starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
        	case R.id.refresh: {
        		// The scroll position is saved first, so refreshPlaylistView can scroll back to it
        		// once the expanded list arrives.
        		saveListState();
				expandPlaylist();
				
				handled = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
        		break;
        	}
        	case R.id.goto_current_track: {
				// This entry only shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
        	}
        	case R.id.share: {
        		// Builds the share text. With an active service it uses the now-playing text plus
        		// the current item's uri. Otherwise it uses the list's current item. If the result
        		// is empty, it uses the app label.
        		String listeningText = "";
        		// While the service is active, sharing describes what it plays; otherwise it uses
        		// the list's current item, and falls back to the app label.
        		if (audioService != null && audioService.hasTrack()) {
        			String text = audioService.getNowPlayingText();
        			if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
        				listeningText = getString(R.string.listening_to, text);
        			AudioItem audioItem = audioService.getCurrentItem();
        			if (audioItem != null && audioItem.hasUrl()) {
        				if (listeningText.length() > 0)
        					listeningText += " ";
        				// Example: now-playing text "News" with uri u gives the listening_to text
        				// for "News", a space, then u.
        				listeningText += audioItem.uri;
        			}
        		}
        		else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		listeningText = buildListeningText(playlist.getCurrentItem());
        		}

        		if (listeningText.length() == 0)
        			listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes));
        		
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.setType("text/plain");
        		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
        		startActivity(shareIntent);
        		
        		handled = true;
        		break;
        	}
        	case R.id.repeat_mode_off: {
        		if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        	}
        	case R.id.repeat_mode_single: {
        		if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
        	}
        	case R.id.repeat_mode_all: {
        		if (playlist != null) {
	        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
        		break;
        	}
        	// The shuffle entries leave handled false, so the item is also passed to super.
        	case R.id.shuffle_mode_off: {
	        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	}
        	case R.id.shuffle_mode_on: {
	        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	}
        	case R.id.stop: {
        		if (audioService != null) {
        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(intent);
        		}
        		handled = true;
        		break;
        	}
		}
		
		if (handled)
			return true;
		
		// Items not handled here go to the base activity.
		return super.onOptionsItemSelected(item) ? true : false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public final void onTrackClick(int position) {
		// getAdapterPosition returns -1, RecyclerView.NO_POSITION, for a row that is no longer
		// bound. That tap is ignored.
		if (position < 0)
			return;
		
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Runs before PlaylistAdapter adds its cache actions, so this activity's entries come first.
	 * Each entry carries the row position as its item id and the action as its group id.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && isPhoneCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Context items are added with the playlist position as item id and the action as group id
		// (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info).
		if (index == -1)
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		// Group 6 only records the item and opens the progress dialog. onPrepareDialog starts the
		// actual fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		
		switch (groupId) {
			// The write-settings check comes first; only after that is the storage permission
			// checked inside setRingtoneWithPermission.
			case 1: {
				// The ringtone, notification and alarm cases differ only in the request code
				// passed on and the flag that enables them.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
					else
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
				}
				return true;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
				}
				return true;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_SET_ALARM, index);
					else
						requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
				}
				return true;
			}
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningText = buildListeningText(audioItem);
							if (listeningText.length() == 0)
								listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
						startActivity(intent);
				}
				return true;
			}
			// Groups 11 to 19 come from PlaylistAdapter's cache actions. Group 11 downloads a
			// recorded track and plays it when the download is done.
			case 11: {
				if (playlist != null) {
					AudioItem item_ = playlist.getItem(index);
					if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						
						Playlist selectedPlaylist = playlist;
						String trackTitle = item_.title;
						
						// This PLAY intent for the selected row is what the cache service fires
						// once the download completes. It names the playlist and the manager, so
						// the service can reload the playlist through the wrapped load intent.
						Intent undoIntent = new Intent("com.renlavik.radioetnoromania.audio.action.PLAY", null, this, AudioService.class);
						undoIntent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
						undoIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
						if (selectedPlaylist != null)
							undoIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_ID", selectedPlaylist.id);
						undoIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_MANAGER_PREFIX", Radio142479_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							undoIntent.putExtra("com.renlavik.radioetnoromania.extra.TITLE", trackTitle);
						Intent playlistLoadIntent = Radio142479_PlaylistManager.newLoadIntent(this, "Radio142479_playlist.json");
						// Each PendingIntent gets a fresh request code so it is not merged with an
						// earlier one that has the same intent.
						PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
						undoIntent.putExtra("com.renlavik.radioetnoromania.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
						PendingIntent undoPendingIntent = PendingIntent.getService(this, requestCode , undoIntent, 0);

						if (undoPendingIntent == null) {
				    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    			return true;
						}
				    	
				    	// With the cache service bound, it is called directly. Otherwise an
				    	// equivalent DOWNLOAD intent starts the service with the uri, autoplay and
				    	// the play intent as extras.
				    	if (audioCacheService != null) {
				    		audioCacheService.download(item_.uri, false, true, undoPendingIntent);
				    	}
				    	else {
				    		Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", item_.uri);
				    		intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", true);
				    		intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY_INTENT", undoPendingIntent);
				    		startService(intent);
				    	}
				    	
				    	getAnalyticsEventName();
				    	getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Queues a download without autoplay. It goes through the bound service when there is
			// one, and through a DOWNLOAD intent otherwise.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.renlavik.radioetnoromania.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			case 13: {
				// Removing a row from the download queue needs the bound cache service. Without
				// it, the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;
			}
			// Play and resume both restart the row through playTrack, which sends a play intent
			// for that index.
			case 14: // fall through
			case 15: {
				playTrack(index);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16: {
				// Pause applies only when the selected row is the current track of the playlist
				// the service holds.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			// Stop has the same guard as pause. Only the row the service is playing can be
			// stopped.
			case 17: {
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					// The current track is also reset in the service; for other rows only the
					// cached position is set to 0.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						needRefresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemUri(index), 0);
						needRefresh = true;
					}
					
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			// Deletes the row's cached file. It uses the bound service when there is one, and a
			// DELETE intent otherwise.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.renlavik.radioetnoromania.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.renlavik.radioetnoromania.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlayingPlaylist) {
		// The pause button is shown only when playing and the service holds this playlist;
		// otherwise play is shown.
		boolean isPlaying = isPlayingPlaylist && isPlaylistPlaying();
		
		// The pair is kept exclusive: a visible play button means a hidden pause button, and the
		// reverse.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks the time view up lazily, because onCreate does not fetch it. A missing view makes the
	 * call do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Syncs title, time, the progress updater and the buttons with the service. It does nothing
	 * unless the service holds this playlist.
	 */
	private void updateNowPlayingUi() {
		if (audioService == null || !isPlaylistPlaying())
			return;
		
		if (audioService.hasTrack()) {
			// The title is set only when the view reference was cleared, as playTrack and onStop
			// do; otherwise the broadcasts keep it current.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
		
			int ms = audioService.getPosition();
			if (ms != -1)
				setCurrentTimeText(TimeFormatter.format(ms));
			else
				setCurrentTimeText("0:00");
		
			if (audioService.isPlaying() && currentTimeView != null) {
				// Removing pending posts first keeps one updater chain running, not two.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void playTrack(int index) {
		// The index is set before the checks below, so the row is marked current even if nothing
		// can be played yet.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		// Without a row item or a connected service, only the local index changes.
		if (audioItem == null || audioService == null)
			return;
		
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.renlavik.radioetnoromania.extra.TRACK_INDEX", index);
		
		startService(intent);
		
		// The cleared reference lets updateNowPlayingUi refill the title for the new track.
		trackTitleView = null;
		
		// If the service is not bound yet, the UI is updated later from onServiceConnected.
		if (!serviceBound) {
			serviceBinding = true;
			// The play intent also serves as the bind intent. onServiceConnected then refreshes
			// the UI and runs any pending autoplay.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateNowPlayingUi();
		}
	}
	
	/** The fetch is finished: its task and item are forgotten, as showTrackInfo does. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	void showTrackInfo(final AudioItem audioItem, final AudioResult trackInfo) {
		// The fetch is marked finished before the UI work is posted, because the listeners call
		// this from a background thread.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					
					// trackInfo could be null or could be AudioResult.empty() if we get no results
					if (trackInfo != null && trackInfo != AudioResult.empty()) {
						// Example: station "R" with song title "S" gives "R", a blank line, then
						// "S". With an empty song title, the title is just "R".
						String sep = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? (audioItem.title + sep + sep + trackInfo.getSongTitle()) : audioItem.title;
						// The status line depends on whether the status is non-zero. The next
						// lines give current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					// The flag is set before showDialog, because onPrepareDialog fills the dialog
					// only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * A null uri, or the one that failed last time, counts as not new. Example: after a failure on
	 * uri u, isNewHtml(u) is false until a different uri fails.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * A cached file counts only if the cache service is bound, the name is non-empty and a file
	 * exists at the path the service gives.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getItemPath(filename)).exists();
	}
	
	/**
	 * Brings cache entries for this playlist in line with the cache setting, the files on disk and
	 * current playback. Pinned entries are unpinned when caching is off or their file is gone.
	 * Downloaded entries are pinned if the file exists and reset to NONE otherwise. PLAYING or
	 * STREAMING entries that are not the service's current item become STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. Every field, including the services, is read through this
		 * reference.
		 */
		Radio142479 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Both references are read once at the start, so a playlist swap during the pass does
			// not affect the loop.
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// The cache setting controls pinning: with caching off, a pinned entry is unpinned
				// even if its file still exists.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When this playlist is not the service's, an empty item is used as the
					// comparison target for sameAs.
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
				
					int len = currentPlaylist.size();
					// The loop checks isCancelled on each step so onStop's cancel ends the pass
					// early.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						
						String id = item.uri;
						// Compared with AudioItem.empty() when this playlist is not the service's,
						// so no row matches as current.
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						if (activity.audioCacheService.isDownloaded(id)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(id);
						
							// A pinned entry stays pinned only while caching is on and its file
							// exists. Otherwise it is unpinned.
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(id, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(id, true);
								else
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
								
								changed = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// With automatic downloading on, each queued recorded track is handed
							// to the cache service for download during the pass.
							if (autoCache && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.downloadItem(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
								activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The row the service is playing gets STREAMING or PLAYING, or PAUSED when
						// the service is paused. That overwrites the state set just above.
						if (isCurrent && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming())
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a playback service, only pinning is reconciled. No playing or paused
					// states are touched.
					int len = currentPlaylist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						
						String id = item.uri;
						
						if (!activity.audioCacheService.isDownloaded(id))
							continue;
						
						CacheItem cacheItem = activity.audioCacheService.getItem(id);
						
						if (cacheItem.cached) {
							if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
								continue;
							
							activity.audioCacheService.setItemFlag(id, false);
						}
						else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							
							if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
								activity.audioCacheService.setItemFlag(id, true);
							else
								activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
						}
						
						changed = true;
					}
				}
			}
			
			// The result is boxed because the task is declared with raw Object types;
			// onPostExecute unboxes it.
			return new Boolean(changed);
		}
	
		/**
		 * Nothing to undo, because each change was made on the cache service as the loop went.
		 */
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object changedObj) {
			// The argument is the Boolean that doInBackground returned.
			boolean changed = ((Boolean)changedObj).booleanValue();
			
			// The list is redrawn only if some cache entry was changed and the task was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Asks the manager to load the saved playlist file, given the max age. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent i = new Intent("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.action.LOAD", null, this, Radio142479_PlaylistManager.class);
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142479_playlist.json");
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

	private void expandPlaylist() {
		// The application context is used, so the manager's intent does not depend on this
		// activity.
		Intent i = new Intent("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio142479_PlaylistManager.class);
		
		// The base playlist gets no tracks here. The manager receives the resource array ids below
		// and adds them itself.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.name = "Radio142479/radio_playlist_387867_389039_142479";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.id = getClass().getName();
		
		// handed over directly instead of through intent extras
		Radio142479_PlaylistManager.setLastPlaylist(pe.build());
		
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID", R.array.Radio142479_track_files);
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio142479_track_titles);
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio142479_track_descriptions);
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio142479_track_types);
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142479_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED branch of the receiver does
		// not call savePlaylist.
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(i);
		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING error, or in onStop.
		startRefreshAnimation();
	}
	
	private void savePlaylist() {
		Intent i = new Intent("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.action.SAVE", null, this, Radio142479_PlaylistManager.class);
		i.putExtra("com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME", "Radio142479_playlist.json");
		// The playlist must be placed in the static slot before the service starts, because the
		// SAVE intent carries only the file name.
		Radio142479_PlaylistManager.setLastPlaylist(playlist);
		startService(i);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// save the list state in case the app is killed in the background
		saveListState();
		
		// This flag is set again only if onRetainCustomNonConfigurationInstance runs after this
		// pause.
		retainingInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// PodcastPreferences returns STREAM unconditionally.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding stops a second bind while a bind is still in progress.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			// The START action asks for player type 3. The connection callback then reconciles
			// playlists and runs any autoplay.
			Intent intent = new Intent("com.renlavik.radioetnoromania.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renlavik.radioetnoromania.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// The cache service binds with a plain intent. Its connection switches the cache file
			// and starts CacheSyncTask.
			bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renlavik.radioetnoromania.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.renlavik.radioetnoromania.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renlavik.radioetnoromania.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.renlavik.radioetnoromania.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.renlavik.radioetnoromania.Radio142479.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// When a service is still bound from earlier, this brings the UI up to date before any
		// broadcast arrives.
		updateNowPlayingUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Radio142479_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
	
		// Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			// Unbinding happens whether or not the connection completed. Both flags are then
			// reset, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// View references are dropped here and looked up again the next time they are used.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		// The pending fetch is cancelled, so its callbacks do not act on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		// The binding itself was already released in onStop. Only the reference is dropped here.
		audioService = null;
		super.onDestroy();
	}
	
    @Override
    protected void onUserLeaveHint() {
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	/**
	 * The keys must match the ones onCreate reads. Title, album, artist, year, Shoutcast text and
	 * description are saved even when no dialog is open.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// The item is saved only while a fetch is pending; onCreate treats its presence as track
    	// info being shown.
    	if (trackInfoItem != null)
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog view only while the dialog is showing.
    	// Otherwise the last recorded offset is not written.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			// The current scroll offset is captured so the dialog can reopen at the same
    			// position.
    			trackInfoScrollY = scrollView.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
		}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause sets this back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
    /**
     * Builds text like title (artist, album, year), keeping only the non-empty parts, and appends
     * the uri for remote items. For example, "Song", "A", no album, "1999" gives "Song (A, 1999)".
     * With no title, the uri alone is used. The result is wrapped in the listening_to string, or
     * empty when there is neither title nor uri.
     */
    private String buildListeningText(AudioItem item) {
    	String listeningText = "";
    	if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				
				listeningText = title;
				if (hasArtist || hasAlbum || hasYear) {
					listeningText += " (";
					if (hasArtist) {
						listeningText += item.artist;
						if (hasAlbum) {
							listeningText += ", " + item.album;
							if (hasYear)
								listeningText += ", " + item.year;
						}
						else if (hasYear)
							listeningText += ", " + item.year;
					}
					else if (hasAlbum) {
						listeningText += item.album;
						if (hasYear)
							listeningText += ", " + item.year;
					}
					else if (hasYear)
						listeningText += item.year;
					listeningText += ")";
				}
				if (item.hasUrl())
					listeningText = (listeningText.length() > 0 ? (listeningText + " ") : listeningText) + item.uri;
			}
			else {
				// Without a title, hasUrl is not checked, so any non-empty uri is used on its own.
				String id = item.uri;
				if (id != null && id.length() > 0)
					listeningText = item.uri;
			}
		}
		
		return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }
    
    /**
     * The playback state is not checked: a paused or stopped service that holds this playlist
     * still counts.
     */
    private boolean isPlaylistPlaying() {
    	// True only when the service holds a playlist matching this one.
    	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
	/**
	 * If the menu is not created yet, the request is remembered in startProgressWhenReady and
	 * picked up in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// The refresh action's expanded action view serves as the progress indicator.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the flag also cancels an animation that was still waiting for the menu.
		startProgressWhenReady = false;
	}
	
	/**
	 * Shows the current playlist in the list and scrolls to the position saved by saveListState. A
	 * pending autoplay track, or track 0 on a fresh start, is played only when the service is free
	 * for it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		
		// The adapter is created once; later refreshes only swap its playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio142479));
    	else {
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null)
	        	adapter.setPlaylist(playlist);
    	}
        
    	// The position comes from this activity's own preferences, under listIndex. It is 0 when
    	// nothing was saved.
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            	layoutManager.scrollToPosition(index);
        }
        
        if (playlist != null && audioService != null) {
        	if (autoPlayTrackIndex >= 0) {
	    		// Example: the service is paused on another station's playlist, so playing is true
	    		// and the requested track starts. If the service is paused on this playlist, the
	    		// request is dropped.
	    		boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
	            // Autoplay only starts a track if the service is stopped, or if it is paused on a
	            // different playlist. This avoids restarting a paused track of this playlist.
	            boolean playing = audioService.isStopped() || (audioService.isPaused() && !playlistSame);
            	if (playing)
        			playTrack(autoPlayTrackIndex);
        		autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnStart) {
        		boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
	            boolean playing = audioService.isStopped() || (audioService.isPaused() && !playlistSame);
            	if (playing)
            		playTrack(0);
            }
            else {
            	// Without a pending autoplay, the method returns here and autoPlayOnStart stays
            	// untouched.
            	return;
            }
            
            autoPlayOnStart = false;
        }
	}

	/**
	 * Stores the first fully visible row, and from the playlist its playback state name and
	 * current index, in this activity's preferences. commit writes synchronously.
	 */
	void saveListState() {
    	if (layoutManager != null) {
    		// -1 means no item is fully visible; the list is then restored to the top.
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == -1)
    			index = 0;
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
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			// This preparation runs each time the progress dialog is shown. It starts one of three
			// fetches: stream metadata for a live stream, asset metadata for a packaged file, or
			// HTTP metadata for other tracks.
			case DIALOG_TRACK_INFO_PROGRESS: {
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A uri that failed last time (lastBadHtml) is not fetched again; an empty
						// info is shown instead.
						if (isNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							// The listener sends the result to showTrackInfo and records failures
							// in lastBadHtml.
							MetadataFetchTask.ResultListener listener = new TrackResultListener(this, audioItem);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							this.trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, AudioResult.empty());
						}
					}
					else {
						trackInfoItem = audioItem;
						// Asset and HTTP fetches share one callback, which fills artist, album and
						// year and opens the info dialog.
						TrackInfoCallback listener = new TrackInfoLoadedCallback(this, audioItem);
						
						if (audioItem.isAsset()) {
							AssetFetchTask task = new AssetFetchTask(listener);
							this.trackInfoTask = task;
							try {
								String filename = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets are opened as "folder/filename", or just filename when
								// the folder is null or empty.
								String path = (folder == null || "".equals(folder)) ? filename : (folder + "/" + filename);
								// openFd gives a file descriptor for the asset. It fails with
								// IOException when the asset is missing or stored compressed.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
								e.printStackTrace();
								
								// On failure the pending state is cleared and an empty info is
								// still shown, so the progress dialog is removed.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, audioItem));
								}
							}
						}
						else {
							HttpInfoTask task = new HttpInfoTask(listener);
							this.trackInfoTask = task;
							
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// With no item to fetch, the progress dialog is removed on the next handler
					// pass.
					if (handler != null) {
						// The runnable runs on the UI thread after this preparation returns, not
						// inside it.
						handler.post(new ErrorToastRunnable(this));
					}
				}
				break;
			}
			// Fills the info dialog from the trackInfo fields. Title falls back to
			// track_has_no_title. Each other section, meaning heading, line and text, is hidden
			// whenever its field is null or empty.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}
					
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}
					
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}
					
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}
					
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog content has been
								// laid out.
								scrollView.post(new Runnable() {  
									@Override
									public final void run() {
										// trackInfoScrollY is read when the post runs, so it is
										// the restored value or the 0 set for a fresh fetch.
										scrollView.scrollTo(0, trackInfoScrollY); 
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Sets controlColor from the swatch title color, or from the toolbar theme's primary color
	 * when there is no swatch. It derives tintColor, then colors the play, pause and stop icons
	 * and the title and time texts.
	 */
	private void applyToolbarTheme(int swatchTitleColor) {
		// -1 means no swatch color; the control color is then taken from the toolbar theme if one
		// is set.
		if (swatchTitleColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				// With no swatch and no toolbar theme, controlColor keeps its previous value.
				swatchTitleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				controlColor = swatchTitleColor;
			}
		}
		else {
			controlColor = swatchTitleColor;
		}
		
		tintColor = controlColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// The tint is derived from the themed context and the control color.
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}
		
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(controlColor);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(controlColor);
		iv = (ImageView)findViewById(R.id.stop);
		if (iv != null)
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}

/**
 * Hands a fetched track info back to the activity; failure codes -1 and -3 mark the stream as bad
 * so it is not asked again.
 */
final class TrackResultListener implements MetadataFetchTask.ResultListener {
    final Radio142479 radio;
    final AudioItem track;

    TrackResultListener(Radio142479 radio, AudioItem audioItem) {
        this.radio = radio;
        track = audioItem;
    }

    @Override
    public final void onResult(AudioResult trackInfo) {
        // Both the success path and the empty-result path end in showTrackInfo, which closes the
        // progress dialog.
        radio.showTrackInfo(track, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 record the uri, so onPrepareDialog skips fetching that stream
        // again. The progress dialog is not closed here.
        switch (errorCode) {
            case -3:
            case -1:
                // Failure text is kept only for codes -3 and -1; other codes are ignored.
                radio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}

/**
 * Closes dialog 3, fills the track info fields and opens dialog 2. A null result leaves artist,
 * album and year empty.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio142479 radio;
    final AudioItem track;

    TrackInfoLoadedCallback(Radio142479 radio, AudioItem audioItem) {
        this.radio = radio;
        track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and the pending fetch cleared before the fields are
        // filled, so a rotation in between does not restart the fetch.
        radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = track.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, even when trackInfo has data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The list position is saved before the dialog opens.
        radio.saveListState();
        radio.showDialog(DIALOG_TRACK_INFO);
    }
}

/**
 * Shows dialog 2 with only the title and description known; dialog 3 is closed first.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio142479 radio;
    final AudioItem track;

    ShowTrackInfoRunnable(Radio142479 radio, AudioItem audioItem) {
        this.radio = radio;
        track = audioItem;
    }

    @Override
    public final void run() {
        // This is posted from onPrepareDialog's IOException handler, so the progress dialog is
        // closed on a later UI-thread pass.
        radio.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        radio.clearTrackInfoTask();
        // Called before the fields are set, unlike TrackInfoLoadedCallback, which calls it after
        // the scroll reset.
        radio.saveListState();
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(DIALOG_TRACK_INFO);
    }
}

}
