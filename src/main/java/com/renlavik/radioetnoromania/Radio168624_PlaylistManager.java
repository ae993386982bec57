/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is stored as a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query it through the
 * static helpers. The most recently loaded or expanded playlist is kept in a static field.
 * ACTION_EXPAND takes its input from that field and ACTION_SAVE writes it out, so one of them only
 * has a playlist to work on after a load, an expansion or setLoadedPlaylist. Cancel requests are
 * handled in onStartCommand on the main thread and set flags that the worker checks after each
 * step.
 */
package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168624_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.renlavik.radioetnoromania.Radio168624.PlaylistManager.";

	private static final String PREFS_NAME = "com.renlavik.radioetnoromania.Radio168624.PlaylistManager";
	static final String STATUS_KEY = "STATUS";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_FILENAME = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renlavik.radioetnoromania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST =  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR_BROADCAST =  ACTION_PREFIX + "broadcast.ERROR";
	
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renlavik.radioetnoromania.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.renlavik.radioetnoromania.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = "com.renlavik.radioetnoromania.PlaylistManager.extra.STATUS";
	
	/**
	 * The worker thread writes this while onDestroy and sendErrorBroadcast read it. The same value
	 * is also persisted by setStatus so that getStatus works from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only in onStartCommand and never cleared within a service instance. The load and expand
	 * handling checks it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy can reach a loader or
	 * expander that is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio168624_PlaylistManager() {
		super(Radio168624_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio168624_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus  getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(status);
			};
		}
		
		return playlistStatus;		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply a playlist for EXPAND or SAVE without running a LOAD first.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
	
	/**
	 * Returns null on cancel, failure, staleness or missing file; in each case except cancel the
	 * status is set to say why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

	    // create and store in member to allow cancellation
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try
			{
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancel returns null with the status still LOADING. onHandleIntent then sets
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}	
				
				// Example: with the default max age of 86400000 and a timestamp 90000000 ms before
				// now, the age is 90000000 and the playlist is reported STALE.
				long ageMillis = now - playlistLoader.timestamp;

				// NOTE: a non-positive max age skips the staleness check
				if (maxAgeMillis > 0) {
					// NOTE: a negative age (clock set back since saving) also counts as stale
					if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);

						return null;
					}
				}
				
				result = playlistLoader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException exception) {		
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of it. Without this order a missing file would be reported as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field. While the status is SAVING, onDestroy leaves this
				// loader alone.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					saved = true;
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}	
		} 
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {

		status = value;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, value.name());
				editor.commit();
    		}
		}
	}
	
	/**
	 * The current status goes in the extra so receivers can tell the cause. Filename and playlist
	 * id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());                         
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled. Every broadcast below depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy. Loads are cancelled by setting the
		// loader state directly, while the expander uses its own cancel().
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}	
			}
		}	
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}	
		}

		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);				

	            // NOTE: default max age is 24 hours = 1000ms * 60 * 60 * 24 = 86400000L
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Covers the flag from onStartCommand and the loader's own cancel state. An
					// expander left over from an earlier EXPAND in this instance also counts if it
					// was cancelled.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);

					} else {
						if (loadedPlaylist != null) {    	   
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        // The static field is set before broadcasting, so receivers
						        // calling getLoadedPlaylist get this playlist.
						        Radio168624_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);                         
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells receivers whether the load failed as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());                         
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without reading
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}    			
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Each id must name a string array resource, because getStringArray is called on
				// all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. In that case savePlaylist reports
                // ERROR_SAVING after the expansion.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                // Snapshot of the static playlist, so a later change to the field cannot alter the
                // input in the middle of an expansion.
                final Playlist playlistToExpand = loadedPlaylist;
                
                Playlist expandedPlaylist = null; 
                if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;

                if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, playlistToExpand.id);
            		return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the id, title, author, version, description and
						// timestamp of the loaded playlist, then builds a new playlist with the
						// tracks from the four arrays.
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeNames = resources.getStringArray(trackTypesResId);								

							playlistExpander.author = playlistToExpand.author;
							playlistExpander.version = playlistToExpand.version;
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.timestamp = playlistToExpand.timestamp;

							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}
				
				// Cancellation is checked first, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					    // The expanded playlist replaces the loaded one, so a later SAVE writes
					    // the expanded version.
					    loadedPlaylist = expandedPlaylist;
				    
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    
					if (saveAfterExpanding) {
						// Runs after the expanded broadcast, so listeners receive EXPANDED before
						// SAVED or the save error.
						savePlaylist(expandedPlaylist, filename);
					};
                        
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the static field holds. If it is null, this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
             // NOTE: cancel event is handled in onStartCommand
			}	
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
   			// Cancel is handled here because onHandleIntent would only see it after the running
   			// request finishes. Super still queues the intent, and onHandleIntent ignores it.
   			if (ACTION_CANCEL.equals(intent.getAction())) {
   				cancelled = true;
   				if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   				}	
   				if (playlistExpander != null) {
                    playlistExpander.cancel();
   				}
   				stopSelf();
   			}	
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
