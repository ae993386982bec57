/*
 * Runs playlist work (load, expand, save) on the IntentService worker thread, one queued action
 * intent at a time. Each step writes a PlaylistStatus to both the status field and
 * SharedPreferences, so static helpers such as getStatus can answer without a service instance.
 * Results go out as local broadcasts built from PREFIX, and the static currentPlaylist is what
 * EXPAND and SAVE operate on. A cancel intent is caught in onStartCommand before queueing, so it
 * can flag the loader or expander that the worker thread is still running.
 */
package com.renlavik.radioetnoromania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168610_PlaylistManager extends IntentService
{
    private static final String PREFIX = "com.renlavik.radioetnoromania.Radio168610.PlaylistManager.";

    private static final String ACTION_BASE = PREFIX + "action.";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";

    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Extras use a base without the Radio168610 segment, so senders must use these constants
     * rather than build keys from PREFIX.
     */
    private static final String EXTRA_BASE = "com.renlavik.radioetnoromania.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    private static final String BROADCAST_BASE = PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile for visibility across threads.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent loader, for either a load or a save, so onStartCommand and onDestroy
     * can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
     * read this field rather than SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; loads and expansions replace it, and
     * callers reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Action prefix without the trailing ".action." part
    private static final String PREFERENCES_NAME = ACTION_BASE.substring( 0, ACTION_BASE.length() - 8 );

    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * The no-argument constructor lets the platform instantiate the service, and the name passed
     * up labels the worker thread.
     */
    public Radio168610_PlaylistManager()
    {
        super( "Radio168610_PlaylistManager" );
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age, so this intent
     * never produces a STALE result.
     */
    static Intent createLoadIntent( final Context context, final String filename )
    {
        final Intent intent =
            new Intent( ACTION_LOAD, null, context, Radio168610_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );

        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old, or the file is missing. A
     * cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs )
    {
        Playlist playlist = null;


        loader = new Playlist.PlaylistLoader();

        if( loader != null )
        {
            try
            {
                // The time is taken before loading, so time spent reading the file is not counted
                // in the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load( this, filename );

                if( !loader.isCancelled() && !loader.hasFailed() )
                {
                    // Example: a timestamp one hour old gives an age of 3,600,000 ms, which is
                    // within a one-day limit of 86,400,000 ms and is accepted. A timestamp in the
                    // future gives a negative age, which is rejected unless the limit is
                    // non-positive.
                    final long age = now - loader.timestamp;

                    // A non-positive maximum age accepts a playlist of any age
                    if( ( maxAgeMillisecs <= 0l ) || ( ( age >= 0l ) && ( age <= maxAgeMillisecs ) ) )
                    {
                        playlist = loader.getPlaylist( this );

                        // FRESH is persisted before AudioService is told, so anything it triggers
                        // already sees the new status.
                        setStatus( PlaylistStatus.FRESH );

                        AudioService.onPlaylistLoaded( playlist );
                    }
                    else
                        setStatus( PlaylistStatus.STALE );
                }
                else if( loader.hasFailed() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
            }
            catch( final FileNotFoundException e )
            {
                // A missing file gets its own NOT_FOUND status, which receivers can tell apart
                // from ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( final IOException e )
            {
                e.printStackTrace();

                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so it works from any component, even when no service instance is
     * running. It returns UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus getStatus( final ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_NAME,
            Context.MODE_PRIVATE );

        if( ( preferences != null ) && preferences.contains( PREFERENCES_KEY_STATUS ) )
        {
            status = PlaylistStatus.valueOf( preferences.getString( PREFERENCES_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    /**
     * Receivers can add "broadcast." plus a name to this prefix to build the broadcast actions
     * this service sends.
     */
    public static String getActionPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist( final Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename skips straight to ERROR_SAVING and an error broadcast. Success
     * sends PLAYLIST_SAVED and returns early, so the error tail runs only on bad input or an
     * IOException.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        if( ( playlist != null ) && ( filename != null ) && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Replaces the shared loader with a saving one; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );

            if( loader == null )
                return;

            try
            {
                loader.save( this, filename );

                setStatus( PlaylistStatus.SAVED );

                final Intent intent = new Intent();

                intent.setAction( BROADCAST_PLAYLIST_SAVED );

                intent.addCategory( Intent.CATEGORY_DEFAULT );

                intent.putExtra( EXTRA_FILENAME, filename );

                broadcastManager.sendBroadcast( intent );

                return;
            }
            catch( final IOException e )
            {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );

        broadcastError( filename, null );
    }

    /**
     * The field is set first and commit() writes synchronously, so a getStatus call made after
     * this returns sees the new value.
     */
    private void setStatus( final PlaylistStatus status )
    {
        this.status = status;

        final SharedPreferences preferences = getSharedPreferences( PREFERENCES_NAME,
            Context.MODE_PRIVATE );

        if( preferences != null )
        {
            final SharedPreferences.Editor editor = preferences.edit();

            if( editor != null )
            {
                editor.putString( PREFERENCES_KEY_STATUS, status.name() );

                editor.commit();
            }
        }
    }

    /**
     * Sends the PREFIX + "broadcast.ERROR" action with the current status name, which tells
     * receivers which operation failed. Filename and playlist id are added only when non-null.
     */
    private void broadcastError( final String filename, final String playlistId )
    {
        final Intent intent = new Intent();

        intent.setAction( BROADCAST_BASE + "ERROR" );

        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra( EXTRA_STATUS, status.name() );

        if( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );

        if( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These status checks read the persisted value, so they reflect the last status any instance
     * wrote.
     */
    static boolean isExpanding( final ContextWrapper context )
    {
        return getStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = getStatus( context );

        return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = getStatus( context );

        return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast from this service goes through this manager and stays within the app
        // process, so it must exist before onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not marked cancelled, so an unfinished save is not reported
        // as cancelled; a pending or running expander is cancelled regardless.
        if( ( status != PlaylistStatus.SAVING ) && ( loader != null ) &&
            ( loader.isPending() || loader.isRunning() ) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Intents arrive here on the worker thread, one after another, in the order they were started.
     */
    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );

                // Without the extra, the limit defaults to one day, which is 86,400,000 ms;
                // createLoadIntent always supplies 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                    1000l * 60l * 60l * 24l );

                if( ( filename == null ) || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );

                    broadcastError( filename, null );
                }
                else
                {
                    final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

                    // Cancellation can come from the flag, the loader, or an expander left from an
                    // earlier expansion, and it takes priority over any result.
                    if( cancelled || ( ( loader != null ) && loader.isCancelled() ) ||
                        ( ( expander != null ) && expander.isCancelled() ) )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );

                        broadcastError( filename, null );
                    }
                    else if( playlist == null )
                    {
                        final Intent broadcast = new Intent();

                        broadcast.setAction( BROADCAST_BASE + "PLAYLIST_NOT_LOADED" );

                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                        // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra( EXTRA_STATUS, status.name() );

                        broadcast.putExtra( EXTRA_FILENAME, filename );

                        broadcastManager.sendBroadcast( broadcast );

                    }
                    else
                    {
                        if( playlist != null )
                        {
                            final Intent broadcast = new Intent();

                            broadcast.setAction( BROADCAST_BASE + "PLAYLIST_LOADED" );

                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                            // currentPlaylist is set before the broadcast, so receivers calling
                            // getCurrentPlaylist get the newly loaded playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra( EXTRA_FILENAME, filename );

                            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                            broadcastManager.sendBroadcast( broadcast );
                        }
                    }
                }
            }
            else if( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                final Playlist playlist = currentPlaylist;

                if( playlist == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, null );
                }
                else
                {
                    final String playlistId = playlist.id;

                    // The four resource ids must be supplied, because a missing extra leaves 0,
                    // which is not a valid resource id for getStringArray.
                    final int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );

                    final int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );

                    final int descriptionsId =
                        intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );

                    final int trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

                    final String filename = intent.getStringExtra( EXTRA_FILENAME );

                    // An empty filename turns saving off even when the flag is set.
                    final boolean saveAfterExpanding =
                        !"".equals( filename ) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    final Playlist expanded;

                    // A cancel that arrived before this point ends the expansion before any
                    // expander is built.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, playlist.id );

                        return;
                    }
                    else if( playlist == null )
                        expanded = null;
                    else
                    {
                        final Resources resources = getResources();

                        if( resources != null )
                        {
                            // The expander takes the current playlist's id and title, and the
                            // fields set below copy its remaining metadata onto the result.
                            expander =
                                new Playlist.PlaylistExpander( playlist.id, playlist.title );

                            if( expander != null )
                            {
                                final String files[] = resources.getStringArray( filesId );

                                final String titles[] = resources.getStringArray( titlesId );

                                final String descriptions[] =
                                    resources.getStringArray( descriptionsId );

                                final String trackTypes[] =
                                    resources.getStringArray( trackTypesId );


                                expander.description = playlist.description;

                                expander.link = playlist.link;

                                expander.author = playlist.author;

                                expander.imageUrl = playlist.imageUrl;

                                expanded =
                                    expander.addTracks( files, titles, descriptions, trackTypes ).build();
                            }
                            else
                                expanded = null;
                        }
                        else
                            expanded = null;
                    }

                    // This is checked after build, so a cancel that arrives while tracks are being
                    // added overrides the built result.
                    if( ( expander != null ) && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError( null, playlistId );
                    }

                    else if( expanded == null )
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );

                        broadcastError( null, playlistId );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.EXPANDED );

                        // AudioService is given the expanded playlist;
                        // currentPlaylist is replaced with the expanded one only afterwards.
                        AudioService.onPlaylistExpanded( expanded );

                        if( expanded != null )
                        {
                            final Intent broadcast = new Intent();

                            broadcast.setAction( BROADCAST_BASE + "PLAYLIST_EXPANDED" );

                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                            currentPlaylist = expanded;

                            broadcast.putExtra( EXTRA_PLAYLIST_ID, expanded.id );

                            broadcastManager.sendBroadcast( broadcast );
                        }

                        // Saving the expanded playlist moves the status from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if( saveAfterExpanding )
                            savePlaylist( expanded, filename );
                    }
                }
            }
            else if( ACTION_SAVE.equals( action ) )
            {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            }
            else if( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander while the worker thread is busy. The cancel intent is still queued and does nothing
     * in onHandleIntent.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;

            if( loader != null )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if( expander != null )
                expander.cancel();

            stopSelf();
        }

        return super.onStartCommand( intent, flags, startId );
    }
}
