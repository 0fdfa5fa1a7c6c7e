package com.prinolix.suaraburung.cendrawasih;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Audio activity: shows the playlist and controls playback through AudioService, caching through
 * AudioCacheService, playlist loading through the PlaylistManager and ringtones through SetRingtoneService.
 */
public class Audio218595 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id of the indeterminate progress dialog; onPrepareDialog starts the track info fetch when
     * this dialog is prepared, and every success, failure or cancel path ends by removing it with
     * removeDialog so the next showDialog builds and prepares it afresh.
     */
    private static final int TRACK_INFO_PROGRESS = 3;

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Written by setStatusText even when the title view is missing, saved under "StatusText" in
     * onSaveInstanceState and re-applied in onCreate; AudioServiceReceiver also compares it with
     * the no_track string before clearing it.
     */
    private String statusText; // remembered across rotations
    private int toolbarColor; // colour of toolbar
    /**
     * Position of this class name in the activity_000_classes array, found in onCreate; stays -1
     * when the name is not listed. Passed to ActivityNames.getTitle to build the fallback share
     * text when no track text is available.
     */
    private int activityIndex = -1; // index for share text
    /**
     * Together with pendingPlaylistPosition this carries a ringtone request across the permission
     * dialogs: 1 is ringtone, 2 notification sound, 3 alarm sound, and -1 means nothing pending.
     * Each path that finishes or abandons a request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPlaylistPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the one
     * on screen instead of queueing another toast.
     */
    private Toast toast = null; // only one Toast at a time
    /**
     * Starting value kept until applyToolbarColors runs at the end of onCreate and again from
     * onToolbarSwatchReady; the shuffle and repeat indicators tint with primaryColor for an active
     * mode and accentColor for an inactive one.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * only resets serviceBound, so most callers test this field for null rather than the bound
     * flag.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    /**
     * Guards the cache bind in onStart and the unbind in onStop; set by cacheConnection when the
     * service connects.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * Started once per cache connection and cancelled and dropped in onStop, so a result arriving
     * after onStop is not applied.
     */
    private PlaybackSyncTask playbackSyncTask = null;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect;
     * serviceBindRequested is set as soon as bindService is called so that onStart and playTrackAt
     * do not bind twice while the connection is still pending, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioCacheStore cacheTask = null;
    /**
     * When true, the next player connection or refreshPlaylistView call starts track 0 and clears
     * it; onCreate sets it to false on every creation.
     */
    private boolean pendingRefresh = false;
    /**
     * The playlist this activity shows; it can be replaced by the service's own instance on
     * connection or by a playlist delivered from the playlist manager.
     */
    private Playlist playlist;

    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance = false; // is the activity going to retain its instance?
    private MenuItem refreshMenuItem = null;
    /**
     * Remembers a request to show the refresh progress made before onCreateOptionsMenu has found
     * the refresh item; onCreateOptionsMenu honours it, and it is kept across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; true only for
     * expandable playlists.
     */
    private boolean needRefreshAction = false; // we need a Refresh action
    private boolean playlistExpandable = false; // playlist has expandable fields
    /**
     * Flipped on each blinker tick; it decides whether the current time view is shown or hidden on
     * that tick.
     */
    private boolean blinkVisible = false;
    /**
     * True while the track info dialog should show data; set just before showDialog, cleared by
     * the dialog's OK and cancel handlers, and saved across recreation so onPrepareDialog refills
     * the restored dialog.
     */
    boolean showingTrackInfo = false;
    AudioItem pendingTrackItem = null; // item whose track info is being fetched
    TrackInfoTask pendingInfoTask = null; // task fetching the track info
    /**
     * URI of the last item whose track info fetch failed, compared by hasChangedHtml so the same
     * failing stream is not fetched again; volatile, so a write made on one thread is seen by
     * reads on another. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml = null;
    // Track info
    String trackInfoTitle;
    /**
     * trackInfoTitle through trackInfoDescription are filled by showTrackInfo, read by
     * onPrepareDialog to fill the dialog, and saved and restored with the instance state; an empty
     * or null value hides that section of the dialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description, captured in onSaveInstanceState and re-applied by
     * a post in onPrepareDialog.
     */
    int trackInfoScrollY; // scroll state
    /**
     * Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the scroll
     * position of the current dialog.
     */
    View trackInfoView; // this is set up in onCreateDialog(int id)
    // These are cleared in onStop, to avoid leaks
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker and stopBlinking act on it only when it
     * is non-null.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;
    /**
     * Set to null by playTrackAt and onStop so the next updateSeekBar pulls the now playing text
     * from the service again; setStatusText finds the view anew when it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Its adapter is a PlaylistAdapter created in refreshPlaylistView; several handlers cast the
     * adapter back to PlaylistAdapter or call notifyDataSetChanged on it after the playlist
     * changes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper; callbacks from track info tasks use it to touch dialogs on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display when onCreate ran.
     */
    private int lastRotation = -1;

    /**
     * These four flags gate both the entries added in onContextMenuRequested and the handling of
     * those entries in onContextItemSelected.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = true;

    // Used for connecting the activity with the player service
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            // The binder is assumed to be a ServiceBinder whose serviceRef holds the service
            // instance; from here on the activity calls the service object directly instead of
            // sending intents for queries.
            audioService = (AudioService)( (ServiceBinder)arg1 ).serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar, time labels and play or pause button
            // can reflect its current state.
            updateSeekBar();

            // A service that is already paused when the activity connects makes the current time
            // label blink, the same as a Paused broadcast would.
            if( audioService.getState() == AudioService.State.Paused )
            {
                startBlinking();
            }

            // Three cases: the service has no playlist, so it takes ours; the service holds the
            // same playlist, so the activity adopts the service's instance; or it holds a
            // different playlist, in which case nothing is handed over and the service keeps
            // playing its own.
            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is handled like a missing one.
                if( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // The service has no playlist yet; give it ours.
                    audioService.setPlaylist( playlist );
                    audioService.pendingTrackIndex = 0;
                    audioService.setAutoPlay( false ); // don't play it
                }
                else if( playlist.isSamePlaylist( servicePlaylist ) )
                {
                    // Adopting the service's instance means the activity and the service share one
                    // object, so the current index and state the service changes show up in this
                    // activity's list.
                    playlist = servicePlaylist;
                    audioService.pendingTrackIndex = 0;
                    audioService.setAutoPlay( false ); // don't play it

                    // The adapter may still hold the old object, so it is pointed at the shared
                    // instance as well.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if( playlistAdapter != null ) playlistAdapter.setPlaylist( servicePlaylist );
                }

                // A refresh requested before the connection completed starts the first track now.
                if( pendingRefresh )
                {
                    playTrackAt( 0 );
                    pendingRefresh = false;
                }
            }

            // Mode indicators are driven by the stored preferences, not by the service, so both
            // views agree with the last user choice.
            updateShuffleIndicator( loadPlaylistMode() );
            updateRepeatIndicator( loadRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1)
        {
            // Same binder unwrapping as playerConnection.
            audioCacheService = (AudioCacheService)( (ServiceBinder)arg1 ).serviceRef.get();
            cacheBound = true;

            // Each activity of this kind keeps its own cache collection file, which is loaded into
            // the shared cache service here.
            String openingCollectionFileName = "Audio218595_cache.dat";

            if( openingCollectionFileName.length() > 0 )
            {
                // Three cases: nothing loaded yet, so ours is loaded; a different collection is
                // loaded, so ours is queued and theirs saved; or ours is already loaded, so any
                // queued load is cleared by setting an empty name.
                if( audioCacheService.loadedFileName == null || audioCacheService.loadedFileName.length() == 0 )
                {
                    // no collection loaded yet, load now
                    audioCacheService.loadCache( openingCollectionFileName );
                }
                else
                {
                    // we already have a collection loaded

                    if( ! openingCollectionFileName.equals( audioCacheService.loadedFileName ) )
                    {
                        // a different collection is loaded: save it first, then load ours
                        audioCacheService.pendingLoadFileName = openingCollectionFileName;
                        // The pending name is stored before the save of the other collection is
                        // started.
                        audioCacheService.saveCache( audioCacheService.loadedFileName );
                    }
                    else
                    {
                        // the same file is already loaded
                        audioCacheService.pendingLoadFileName = "";
                    }
                }
            }

            // The sync task needs audioCacheService, so it is started only once the cache is
            // connected; its activity field must be set before execute because doInBackground
            // reads it.
            playbackSyncTask = new PlaybackSyncTask();
            playbackSyncTask.activity = Audio218595.this;
            playbackSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The cache service reference itself is kept; only the bound flag and cacheTask are
            // reset.
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; startBlinking posts
     * the tick and stopBlinking removes it and forces the label visible again.
     */
    private Blinker blinker = new Blinker( new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                if( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                blinkVisible = ! blinkVisible;
            }
        }
    } );

    /**
     * Updates the seek bar and current time label from the service's position; started by
     * updateSeekBar when the service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if( audioService != null )
            {
                if( seekBar != null )
                {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // 0:00 instead of a formatted time.
                    if( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    // keep updating while playing
                    if( audioService.isPlaying() )
                    {
                        // Reposts itself every 1000 ms through the seek bar, so the loop ends on
                        // its own once the service stops playing or the seek bar or service is
                        // gone.
                        seekBar.postDelayed( this, 1000 );
                    }
                }
            }
        }
    };


    /**
     * Builds the "listening to" text for a track.
     *
     * @param item Track item.
     * @return The text describing the track.
     */
    private String describeTrack(AudioItem item)
    {
        // An empty result still yields a listening_to string, so callers test for that and
        // substitute the activity title when it is empty.
        String result = "";

        if( item != null )
        {
            // Example: title "Song", album "Best", artist empty, year "1999" gives "Song (Best,
            // 1999)", and a shareable URI adds " " plus the URI; with no title the bare URI is
            // used, and album, artist, year and the shareable URI are then not added.
            result = item.title;

            if( result == null || result.length() <= 0 )
            {
                // no title: fall back to the URI
                if( item.uri == null || item.uri.length() <= 0 )
                {
                    result = "";
                }
                else
                {
                    result = item.uri;
                }
            }
            else
            {
                // include album, artist & year (if available)
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                boolean hasTrackInfo = hasAlbum || hasArtist || hasYear;

                if( hasTrackInfo )
                {
                    // Only the fields that are present are joined, separated by ", ", and the
                    // parentheses are added only when at least one of them exists.
                    result += " (";

                    if( hasAlbum )
                    {
                        result += album;

                        if( hasArtist ) result += ", " + artist;
                        if( hasYear ) result += ", " + year;
                    }
                    else if( hasArtist )
                    {
                        result += artist;

                        if( hasYear ) result += ", " + year;
                    }
                    else if( hasYear )
                    {
                        result += year;
                    }

                    result += ")";
                }

                if( item.hasShareableUri() )
                {
                    if( result.length() > 0 ) result += " ";
                    result += item.uri;
                }
            }

        }

        // The assembled text is inserted into the listening_to format string.
        return getString( R.string.listening_to, result );
    }


    /**
     * Set the ringtone, checking the storage permission first.
     *
     * @param requestCode The kind of sound requested (1 ringtone, 2 notification, 3 alarm).
     * @param playlistPosition The playlist position of the item to use.
     */
    private void applyRingtoneWithPermission(final int requestCode, final int playlistPosition)
    {
        // Stored first so that onRequestPermissionsResult, which receives only the request code,
        // and onActivityResult can recover the kind and the item.
        pendingRequestCode = requestCode;
        // onRequestPermissionsResult and onActivityResult read the position back from here.
        pendingPlaylistPosition = playlistPosition;

        // Writing the sound needs external storage access; only when it is already granted is the
        // ringtone set immediately.
        int check = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if( check != PackageManager.PERMISSION_GRANTED )
        {
            // When Android says the user should see an explanation first, a confirm dialog is
            // shown and only its OK button requests the permission.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Show a message to the user, and if OK is pressed, request permission.

                final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch( which )
                        {
                            // Cancel and any other button abandon the request and reset both
                            // pending values.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPlaylistPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed is the sound kind (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions( Audio218595.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPlaylistPosition = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without a button also abandons the request.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPlaylistPosition = -1;
                    }
                };

                showConfirmDialog( getString( R.string.file_save_permission_request ), onClick, onCancel );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
            }
        }
        else
        {
            // Permission has already been granted
            switch( requestCode )
            {
                // Maps the request code to a RingtoneManager type; any other code sets nothing.
                case 1:
                    setRingtoneOfType( playlistPosition, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setRingtoneOfType( playlistPosition, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setRingtoneOfType( playlistPosition, RingtoneManager.TYPE_ALARM );
                    break;
            }

            // Reset after the immediate path, as the callbacks do after the asynchronous ones.
            pendingRequestCode = -1;
            pendingPlaylistPosition = -1;
        }
    }

    /**
     * Loads the playlist from disk.
     *
     * @param maxPlaylistAgeMillis Maximum age of the playlist, in milliseconds, before it is reloaded.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis)
    {
        // The playlist manager runs as a started service; it answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles, and the age limit
        // tells it how old the saved JSON file may be.
        Intent intent = new Intent( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.LOAD", null, this,
                Audio218595_PlaylistManager.class );
        intent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME", "Audio218595_playlist.json" );
        intent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis );
        startService( intent );
    }

    /**
     * Shows the track info dialog, when info has been loaded for the given item.
     *
     * @param audioItem The audio item.
     * @param shoutcastStatus The shoutcast status, if applicable (or null otherwise).
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus shoutcastStatus)
    {
        // The fetch is finished when this runs, so the pending markers are cleared at once, before
        // the UI work is posted.
        pendingInfoTask = null;
        pendingTrackItem = null;

        // Posted to the UI thread because this is called from track info task callbacks as well as
        // from onPrepareDialog.
        if( uiHandler != null ) uiHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                // Removing rather than dismissing the progress dialog makes the next showDialog
                // call create and prepare a fresh one, which restarts the fetch logic.
                removeDialog( TRACK_INFO_PROGRESS );

                // create the content for the dialog
                String newline = System.getProperty( "line.separator" );

                // ShoutcastStatus.none() is a shared marker for having no status, so it is
                // compared by identity and treated like null.
                if( shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.none() )
                {
                    // add the shoutcast metadata status to the info
                    if( shoutcastStatus.getSongTitle().length() > 0 )
                    {
                        // The stream's current song is added under the item title after a blank
                        // line; with no song title, only the item title is shown.
                        trackInfoTitle = audioItem.title + newline + newline + shoutcastStatus.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    // A non-zero online field counts as online; the status lines are joined with
                    // the platform line separator.
                    trackInfoShoutcast = ( shoutcastStatus.online != 0 ?
                            getString( R.string.metadata_status_online ) : getString(
                            R.string.metadata_status_offline ) ) + newline;
                    trackInfoShoutcast += getString( R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners
                    ) + newline;
                    trackInfoShoutcast += getString( R.string.metadata_peak_listeners, shoutcastStatus.peakListeners ) + newline;
                    trackInfoShoutcast += getString( R.string.metadata_max_listeners, shoutcastStatus.maxListeners ) + newline;
                    trackInfoShoutcast += getString( R.string.metadata_bitrate, shoutcastStatus.bitrate );
                }
                else
                {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are set empty, so onPrepareDialog hides those sections;
                // only title, status and description can appear.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                // Must be set before showDialog because onPrepareDialog fills the view only while
                // this flag is true.
                showingTrackInfo = true;

                // show the dialog
                showDialog( TRACK_INFO_DIALOG );

                hasChangedHtml( audioItem.uri );
            }
        } );
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param newMode The new mode.
     */
    private void updateShuffleIndicator(Playlist.Mode newMode)
    {
        // SHUFFLE tints the icon with the primary colour and keeps the current drawable;
        // SEQUENTIAL and any other mode reset the shuffle drawable and use the accent colour.
        ImageButton ib = (ImageButton)findViewById( R.id.indicator_shuffle );

        if( ib != null )
        {
            switch( newMode )
            {
                case SEQUENTIAL:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    ib.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    ib.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    ib.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode (and playlist, if necessary).
     *
     * @param newMode The new mode.
     */
    private void setShuffleMode(Playlist.Mode newMode, String message)
    {
        // The activity's copy is updated first, and a switch to SHUFFLE builds a new shuffle order
        // for it.
        if (playlist != null) {
            playlist.mode = newMode;

            if (newMode == Playlist.Mode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a separate playlist object that needs the same mode.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if( servicePlaylist != null )
        {
            servicePlaylist.mode = newMode;

            if( newMode == Playlist.Mode.SHUFFLE )
            {
                // Reuse our shuffle order for the service playlist when the track counts match.
                boolean sameOrder = false;
                // The service copy reuses this activity's shuffle order when it has no items or
                // the same number of items as that order; example: our order of 10 entries and a
                // service list of 10 items gives a copy, but a service list of 12 items is
                // shuffled on its own instead.
                Playlist currentPlaylist = playlist;

                if( currentPlaylist != null && currentPlaylist.shuffleOrder != null )
                {
                    if( servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                            currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size() )
                    {
                        sameOrder = true;
                        // Copied into a new list so later reshuffles of either playlist do not
                        // change the other's order.
                        servicePlaylist.shuffleOrder = new ArrayList<>( currentPlaylist.shuffleOrder );
                    }
                }

                if( ! sameOrder )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update shuffle indicator
        updateShuffleIndicator( newMode );

        // save the preference
        SharedPreferences pref = getSharedPreferences( "com.prinolix.suaraburung.cendrawasih.AudioActivity", MODE_PRIVATE );
        // Stored in a named preferences file shared with loadPlaylistMode, so the mode survives
        // restarts and is read back by onClick and onPrepareOptionsMenu.
        if( pref != null )
        {
            SharedPreferences.Editor editor = pref.edit();
            if( editor != null )
            {
                // Saved by enum name and read back with valueOf, so a renamed constant would make
                // loadPlaylistMode throw; commit writes synchronously.
                editor.putString( "PLAYLIST_MODE", newMode.name() );
                editor.commit();
            }
        }

        // Menu handlers pass null, so only the indicator button shows a toast.
        if( message != null && message.length() > 0 ) showToast( message );
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param newMode The new mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        // OFF uses the plain repeat drawable in the accent colour, ONE_TRACK switches to the
        // repeat-one drawable in the primary colour, ALL_TRACKS uses the plain drawable in the
        // primary colour, and unknown values fall back to the OFF look.
        ImageView iv = (ImageView)findViewById( R.id.indicator_repeat );

        if( iv != null )
        {
            switch( newMode )
            {
                case OFF:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    // default to repeat off
                    iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    iv.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode (and playlist, if necessary).
     *
     * @param newMode The new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // set the repeat mode for the audio service

        if( audioService != null )
        {
            // The service receives the mode even when the activity has no playlist yet.
            audioService.setRepeatMode( newMode );
        }

        if( playlist != null ) playlist.repeatMode = newMode;

        updateRepeatIndicator( newMode );

        // save the preference for the repeat mode
        SharedPreferences pref = getSharedPreferences( "com.prinolix.suaraburung.cendrawasih.AudioActivity", MODE_PRIVATE );
        if( pref != null )
        {
            SharedPreferences.Editor editor = pref.edit();
            if( editor != null )
            {
                // Stored under the same preference file and by enum name, as loadRepeatMode
                // expects.
                editor.putString( "REPEAT_MODE", newMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) showToast( message );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener
            onCancel)
    {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, onClick );
        // cancel button
        dialogBuilder.setNegativeButton( android.R.string.cancel, onClick );
        dialogBuilder.setOnCancelListener( onCancel ).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when the service is playing this activity's playlist;
        // example: if the service is playing another playlist, isPlaying true still shows the play
        // button here.
        isPlaying = isPlaying && isPlaylistPlaying();

        if( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
        // Play and pause occupy the same place, so exactly one of them is visible when both exist.
        if( playButton != null ) playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
        if( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
        if( pauseButton != null ) pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
    }

    /**
     * Tells whether the given string differs from the last one that failed to give track info.
     *
     * @param html The string to check.
     * @return True if it is not null and differs from the last bad one.
     */
    private boolean hasChangedHtml(String html)
    {
        // Used by onPrepareDialog: a false result for a live stream skips the network fetch and
        // shows the dialog without stream status; a null input also gives false.
        boolean changed = false;

        if( html != null && ! html.equals( lastBadHtml ) )
        {
            changed = true;
        }

        return changed;
    }

    /**
     * Tells whether the cached file for the given URI exists.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        // Short-circuits so getFilePath is asked only for a non-empty URI while the cache service
        // is connected.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File( audioCacheService.getFilePath( uri ) ).exists();
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param requestCode The kind of sound requested.
     * @param playlistPosition The playlist position of the item to use.
     */
    private void requestWriteSettings(final int requestCode, final int playlistPosition)
    {
        // Kept in the pending fields because the answer arrives in onActivityResult after the
        // system settings screen returns.
        pendingRequestCode = requestCode;
        pendingPlaylistPosition = playlistPosition;

        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPlaylistPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow this package to modify
                        // system settings; request code 50 is matched in onActivityResult.
                        Intent setSettingsIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        setSettingsIntent.setData( Uri.parse( "package:com.prinolix.suaraburung.cendrawasih" ) );
                        startActivityForResult( setSettingsIntent, 50 );
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPlaylistPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPlaylistPosition = -1;
            }
        };

        showConfirmDialog( getString( R.string.write_settings_permission_request ), onClick, onCancel );
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     *
     * @param newPlaylist The playlist to hand over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Does nothing until both the service and a new playlist exist.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if( servicePlaylist != null )
            {
                Playlist.ensureInitialized();

                // When the service already holds this activity's own playlist object, the track
                // search is skipped and only the state is copied.
                if( ! servicePlaylist.equals( playlist ) )
                {
                    // A service busy with a different playlist is left alone; the method returns
                    // before handing anything over.
                    if( ! servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }

                    // The service's current index is trusted only if the item at that index is the
                    // item the service is actually playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Otherwise the current item is looked up in the new playlist, first by
                    // equality and then by case-insensitive URI; example: a current item with URI
                    // "A.mp3" matches a new entry "a.mp3" when no equal item exists.
                    if( trackIndex == -1 || ! AudioItem.isSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
                    {
                        trackIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();

                        if( currentItem != null && newPlaylist.items != null )
                        {
                            // look for the same item first
                            for( int i = 0, size = newPlaylist.items.size(); i < size; i++ )
                            {
                                if( currentItem.equals( newPlaylist.items.get( i ) ) )
                                {
                                    trackIndex = i;
                                    break;
                                }
                            }

                            // then for the same URI
                            if( trackIndex == -1 && currentItem.uri != null )
                            {
                                for( int i = 0, size = newPlaylist.items.size(); i < size; i++ )
                                {
                                    if( currentItem.uri.equalsIgnoreCase( newPlaylist.items.get( i ).uri ) )
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // A found index becomes the new playlist's current index; -1 or an
                    // out-of-range value leaves its own index as it was.
                    if( newPlaylist.isValidIndex( trackIndex ) )
                    {
                        newPlaylist.setCurrentIndex( trackIndex );
                    }
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist, so an empty service always receives
            // the new one.
            audioService.setPlaylist( newPlaylist );
            audioService.pendingTrackIndex = 0;
        }
    }

    /**
     * Show a toast with the given text.
     *
     * @param message The message to show.
     */
    private void showToast(String message)
    {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlinking()
    {
        // The running flag stops a second post while a tick is already scheduled; the first flip
        // comes one interval after the call.
        if( blinker != null && ! blinker.running )
        {
            blinker.handler.postDelayed( blinker.tick, blinker.interval );
            blinker.running = true;
        }
    }

    private void stopBlinking()
    {
        // Does nothing while currentTimeView is null, leaving the blinker state unchanged;
        // otherwise the label is made visible so a stop never leaves the time hidden.
        if( blinker != null && currentTimeView != null )
        {
            blinker.handler.removeCallbacks( blinker.tick );
            blinker.running = false;
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Applies the given color to the playback controls, after calculating fallback colors.
     *
     * @param color The color for the controls, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColors(int color)
    {
        // Calculate actual colors.
        if (color == -1) {
            // -1 asks for the colour to come from the toolbar theme; when the theme attribute is
            // not set, primaryColor keeps its previous value.
            int backupId = ThemeUtils.resolveThemeResId( this, R.attr.toolbar_theme );
            if( backupId != 0 )
            {
                primaryColor = ThemeUtils.toPrimaryColor(ThemeUtils.resolveThemeColor( this, backupId ) );
            }
        } else {
            primaryColor = color;
        }

        // The accent falls back to the primary colour and is replaced with a theme-derived accent
        // when the toolbar theme exists.
        accentColor = primaryColor;

        int backupId = ThemeUtils.resolveThemeResId( this, R.attr.toolbar_theme );
        if( backupId != 0 )
        {
            accentColor = ThemeUtils.toAccentColor(ThemeUtils.resolveThemeColor( this, backupId ), primaryColor );
        }

        ImageView iv;
        TextView tv;

        // Playback buttons and the time and title labels use the primary colour; the mode
        // indicators use the accent until updateShuffleIndicator or updateRepeatIndicator retints
        // them.
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(primaryColor);

        iv = (ImageView)findViewById( R.id.prev );
        if( iv != null ) iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById( R.id.indicator_shuffle );
        if( iv != null ) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN );

        iv = (ImageView)findViewById( R.id.indicator_repeat );
        if( iv != null ) iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN );

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(primaryColor);
    }

    /**
     * Sets the ringtone for the specified audio item.
     *
     * @param playlistPosition the item to set as ringtone
     * @param ringtoneType the attribute type: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *            or RingtoneManager.TYPE_ALARM.
     */
    private void setRingtoneOfType(int playlistPosition, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();

        // Needs mounted external storage; otherwise the user is told by toast which kind of sound
        // could not be set.
        if( Environment.MEDIA_MOUNTED.equals( externalStorageState ) )
        {
            AudioItem item = null;
            if( playlist != null )
            {
                // An out-of-range position yields no item and the could-not-get-item message.
                item = playlist.isValidIndex( playlistPosition ) ? playlist.getItem( playlistPosition )
                        : null;

                if( item != null )
                {
                    // Live streams cannot be stored as a sound, and a ringtone is refused on
                    // devices without a phone radio; notification and alarm sounds are still
                    // allowed there.
                    if( item.trackType.isLiveStream() )
                    {
                        // this is a live stream, can't set it as a ringtone
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                                getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if( ! hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        // no telephony, can't use ringtone
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // Asynchronously set the ringtone.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        // The work runs in SetRingtoneService with the item, the playlist's audio
                        // folder and the type; its result broadcasts are the ones
                        // SetRingtoneReceiver is registered for.
                        intent.putExtra( "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder );
                        intent.putExtra( "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType )
            ), Toast.LENGTH_LONG ).show();
        }
    }

    private void setTotalTimeText(String timeTxt)
    {
        // The view is looked up only once and then cached in the field.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById( R.id.time_total );
        if (totalTimeView != null) totalTimeView.setText(timeTxt);
    }

    /**
     * Plays the track at the given index of the current playlist.
     *
     * @param index the index to play
     */
    private void playTrackAt(int index)
    {
        if( playlist != null )
        {
            // The chosen index is recorded in the activity's playlist before the service is told,
            // so the list highlights it straight away.
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter's playlist; with no adapter or no item, nothing is
        // sent to the service.
        AudioItem item = playlistAdapter != null
                ? ( playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem( index ) : null ) : null;

        if( item != null && audioService != null )
        {
            // The service must hold this playlist before the play intent arrives, so the index in
            // the intent refers to this list.
            audioService.setPlaylist( playlist );
            audioService.pendingTrackIndex = 0;
            audioService.setAutoPlay( false );

            // Play is requested through a started-service intent carrying the track index rather
            // than a direct call.
            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.TRACK_INDEX", index );
            startService( playIntent );

            // Clearing the cached title view makes updateSeekBar fetch the new now playing text
            // from the service.
            trackTitleView = null; // force refresh
            // If the activity is not yet bound, the same intent is used to bind, and
            // onServiceConnected later refreshes the seek bar; otherwise the refresh happens now.
            if( ! serviceBound )
            {
                serviceBindRequested = true;
                bindService( playIntent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeTxt)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById( R.id.time_current );
        if (currentTimeView != null) currentTimeView.setText(timeTxt);
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the string for the given ringtone type.
     *
     * @param ringtoneType The ringtone type; for example, {@link android.media.RingtoneManager#TYPE_RINGTONE}.
     * @return The string corresponding to the given type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return result;
    }

    private void setStatusText(String text)
    {
        // The text is stored before the view is touched, so it survives rotation even when the
        // view is not yet available.
        statusText = text;

        if( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }

        if( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to build the full playlist from the resource arrays and save
        // it as JSON; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
        final Intent expandIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio218595_PlaylistManager.class );
        // A bare playlist carrying the path, stored modes and owning activity class is handed over
        // through a static setter before the service starts, since the intent carries only
        // resource ids and the file name.
        Playlist.Builder builder = new Playlist.Builder( this );
        builder.path = "Audio218595/playlist_696913_667721_218595";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.mode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio218595_PlaylistManager.setCurrentPlaylist( builder.build() );
        expandIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218595_track_files );
        expandIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218595_track_titles );
        expandIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218595_track_descriptions );
        expandIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218595_track_types );
        expandIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME", "Audio218595_playlist.json" );
        // Asks the manager to write the expanded result to the JSON file so a later loadPlaylist
        // can read it back.
        expandIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expandIntent );

        // show the progress meter
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if( recyclerView != null )
        {
            // The first call creates the adapter with this activity as click and context menu
            // listener; later calls only swap the playlist.
            if( recyclerView.getAdapter() == null )
            {
                PlaylistAdapter adapter = new PlaylistAdapter( this, this, this, playlist );
                recyclerView.setAdapter( adapter );
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if( playlistAdapter != null ) playlistAdapter.setPlaylist( playlist );
            }

            // Restores the scroll position that savePlaybackState stored under "listIndex" in this
            // activity's own preferences, defaulting to the top.
            SharedPreferences pref = getPreferences( Context.MODE_PRIVATE );
            if( pref != null )
            {
                int index = pref.getInt( "listIndex", 0 );
                if( layoutManager != null ) layoutManager.scrollToPosition( index );
            }

            // Consumes a pending refresh once both the playlist and the service exist.
            if( pendingRefresh && playlist != null && audioService != null )
            {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; example: paused on this same playlist
                // leaves it paused.
                if( audioService.isStopped() || audioService.isPaused() && ! samePlaylist )
                {
                    playTrackAt( 0 );
                }

                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref;
        pref = getSharedPreferences( "com.prinolix.suaraburung.cendrawasih.AudioActivity", MODE_PRIVATE );

        if( pref != null )
        {
            // The stored name defaults to OFF's name; valueOf throws if the stored string is not a
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf( pref.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        }

        // Only a null preferences object leaves the mode null; the fallbacks then go to the
        // playlist, the service, and finally OFF.
        if( repeatMode == null )
        {
            if( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.Mode loadPlaylistMode()
    {
        Playlist.Mode playlistMode = null;

        SharedPreferences pref;
        pref = getSharedPreferences( "com.prinolix.suaraburung.cendrawasih.AudioActivity", MODE_PRIVATE );

        if( pref != null )
        {
            // Same scheme as loadRepeatMode, with SEQUENTIAL as the stored default and the last
            // fallback.
            playlistMode = Playlist.Mode.valueOf( pref.getString( "PLAYLIST_MODE",
                    Playlist.Mode.SEQUENTIAL.name() ) );
        }

        if( playlistMode == null )
        {
            if( playlist != null )
            {
                playlistMode = playlist.mode;
            }
            else if( audioService != null )
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = Playlist.Mode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void savePlaybackState()
    {
        // Save state.
        if( layoutManager != null )
        {
            // -1 means no item is completely visible, which is saved as 0 so refreshPlaylistView
            // scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 ) listIndex = 0;

            SharedPreferences pref = getPreferences( Context.MODE_PRIVATE );
            if( pref != null )
            {
                SharedPreferences.Editor editor = pref.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );

                    if( playlist != null )
                    {
                        // Player state and current track are added only when a playlist exists;
                        // all values are committed together.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True when the bound service holds the same playlist as this activity, whatever its
        // playback state; the receivers and controls use it to decide whether service updates
        // apply here.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        // On API 23 and later writing system settings needs a user grant; on older versions it is
        // treated as granted.
        if( Build.VERSION.SDK_INT >= 23 )
        {
            canWrite = Settings.System.canWrite( this );
        }

        return canWrite;
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows the progress; without the item yet, the
        // request is remembered for onCreateOptionsMenu.
        if( refreshMenuItem != null )
        {
            refreshMenuItem.expandActionView();
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Collapsing also ends any remembered request so a later menu build does not show the
        // progress again.
        if( refreshMenuItem != null )
        {
            refreshMenuItem.collapseActionView();
        }

        this.startProgressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById( R.id.seekbar );

        if( seekBar != null )
        {
            // The bar is enabled only while the service holds this activity's playlist; otherwise
            // it is disabled and the labels are left as they are.
            if( audioService != null && isPlaylistPlaying() )
            {
                seekBar.setEnabled( true );

                // Until the player is initialized there is no duration, so only the progress is
                // reset.
                if( audioService.isInitialized() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is pulled from the service only when the cached title view was
                    // cleared, as playTrackAt and onStop do.
                    if( trackTitleView == null )
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setStatusText( trackTitle );
                    }

                    int pos = audioService.getPosition();
                    if( pos != -1 )
                    {
                        seekBar.setProgress( pos );
                        setCurrentTimeText( TimeFormatter.format( pos ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    if( duration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }

                    // Starts the once-a-second progressUpdater loop while playing.
                    if( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // Only user drags seek, and only for this activity's playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if( fromUser && audioService != null )
                        {
                            if( isPlaylistPlaying() ) audioService.seekTo( progress );
                            setCurrentTimeText( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                } );

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons( isPlaying );
            }
            else
            {
                seekBar.setEnabled( false );
            }
        }
    }

    private void savePlaylist()
    {
        final Intent saveIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.action.SAVE", null,
                this, Audio218595_PlaylistManager.class );
        saveIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.FILENAME",
                "Audio218595_playlist.json" );
        // The playlist is handed over through the static setter because the save intent carries
        // only the file name.
        Audio218595_PlaylistManager.setCurrentPlaylist( playlist );

        startService( saveIntent );
    }

    @Override
    public void onItemClicked(int index)
    {
        // track has been clicked, start playing it
        if( index >= 0 )
        {
            // Negative indices are ignored.
            playTrackAt( index );

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onContextMenuRequested(ContextMenu menu, int index)
    {
        // Each entry's group id encodes the action and its item id encodes the playlist position;
        // onContextItemSelected decodes them in that way.
        if( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem audioItem = playlist.getItem( index );

            if( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                // Track info (group 6) is offered only when the item exists.
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // ringtone requires a cellular radio on the device
            if( ringtoneEnabled && hasCellularRadio() )
            {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }
            if( notificationEnabled ) menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            if( alarmEnabled ) menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            if( shareEnabled ) menu.add( 4, index, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio218595_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the system write-settings screen opened by requestWriteSettings; on
        // return the grant is checked again because the screen gives no result code for it.
        if( requestCode == 50 )
        {
            if( canWriteSettings() )
            {
                // WRITE_SETTINGS permission was granted

                if( pendingRequestCode != -1 && pendingPlaylistPosition != -1 )
                {
                    // continue with the file save permission
                    applyRingtoneWithPermission( pendingRequestCode, pendingPlaylistPosition );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPlaylistPosition = -1;
            }

        }

        super.onActivityResult( requestCode, resultCode, data );

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if( v != null )
        {
            int viewId = v.getId();

            // play: the service gets this playlist before the play intent, so the index sent with
            // it is meant for this list; with no playlist the index is 0.
            if( viewId == R.id.play )
            {
                if( audioService != null )
                {
                    // ensure audio service has the current playlist (make call BEFORE playIntent)
                    audioService.setPlaylist( playlist );
                    audioService.pendingTrackIndex = 0;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    playIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    // Player type 0 is sent with the play intent, the same value onStart uses when
                    // binding.
                    playIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( viewId == R.id.pause )
            {
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( viewId == R.id.stop )
            {
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( viewId == R.id.prev )
            {
                // When the service holds this playlist it moves to the previous track itself;
                // otherwise only the activity's current index moves and the list redraws, without
                // starting playback.
                if( isPlaylistPlaying() )
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if( playlist != null )
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( viewId == R.id.next )
            {
                // Same split as prev: service-side next when the service holds this playlist,
                // local index move otherwise.
                if( isPlaylistPlaying() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if( playlist != null )
                {
                    playlist.next( Playlist.ChangeReason.MANUAL );

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if( viewId == R.id.indicator_shuffle )
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist field.
                Playlist.Mode playlistMode = loadPlaylistMode();

                if( playlistMode == Playlist.Mode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.Mode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.Mode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if( viewId == R.id.indicator_repeat )
            {
                // cycle: off -> one track -> all tracks -> off
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Cycles through the stored repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast for each step.
                switch( repeatMode )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The item id is the playlist position set in onContextMenuRequested.
        int contextMenuItem = item.getItemId();
        if( contextMenuItem != -1 )
        {
            // Groups 1 to 3 need the write-settings grant first, then storage permission; if the
            // grant is missing the user is sent to the settings screen and the flow resumes in
            // onActivityResult.
            switch( item.getGroupId() ) // context menu category
            {
                case 1: // set as ringtone
                    if( ringtoneEnabled )
                    {
                        if( canWriteSettings() )
                        {
                            applyRingtoneWithPermission( 1, contextMenuItem );
                        }
                        else
                        {
                            requestWriteSettings( 1, contextMenuItem );
                        }
                    }
                    break;

                case 2: // set as notification
                    if( notificationEnabled )
                    {
                        if( canWriteSettings() )
                        {
                            applyRingtoneWithPermission( 2, contextMenuItem );
                        }
                        else
                        {
                            requestWriteSettings( 2, contextMenuItem );
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if( alarmEnabled )
                    {
                        if( canWriteSettings() )
                        {
                            applyRingtoneWithPermission( 3, contextMenuItem );
                        }
                        else
                        {
                            requestWriteSettings( 3, contextMenuItem );
                        }
                    }
                    break;

                case 4: // share
                    if( shareEnabled )
                    {
                        // Share text starts from describeTrack; a missing playlist or item shows
                        // an error and breaks out, skipping the share intent.
                        String listeningTo = "";

                        if( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( contextMenuItem );

                            if( audioItem != null )
                            {
                                listeningTo = describeTrack( audioItem );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                                ).show();
                                break;
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                            break;
                        }

                        // An empty description falls back to the activity title for this screen.
                        if( listeningTo.length() == 0 )
                            listeningTo = getString( R.string.listening_to, ActivityNames.getTitle( this,
                            activityIndex )
                    );

                        Intent shareIntent = new Intent( Intent.ACTION_SEND );
                        shareIntent.setType( "text/plain" );
                        shareIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
                        startActivity( shareIntent );
                    }
                    break;

                case 6: // track info
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( contextMenuItem );

                        if( audioItem != null )
                        {
                            audioItem.trackType.isLiveStream();

                            // Only the item is recorded here; showing the progress dialog triggers
                            // onPrepareDialog, which starts the fetch for pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog( TRACK_INFO_PROGRESS );
                        }
                    }
                    break;

                // Downloads go straight to the connected cache service, or through a DOWNLOAD
                // intent when it is not connected; the last argument or the AUTOPLAY extra is true
                // for download now and false for download later.
                case 11: // download now
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( contextMenuItem );
                        if( audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.downloadAudio( audioItem.uri, false, true );
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", true );
                                startService( downloadIntent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download later
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( contextMenuItem );
                        if( audioItem != null && audioItem.isDownloadable() && ! audioItem.trackType.isLiveStream() )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.downloadAudio( audioItem.uri, false, false );
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.AUTOPLAY", false );
                                startService( downloadIntent );
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if( playlist != null && audioCacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( contextMenuItem );
                        if( audioItem != null )
                        {
                            String uri = audioItem.uri;

                            if( audioCacheService.cache != null && uri != null && uri.length() > 0 )
                            {
                                CacheItem.Status status = audioCacheService.cache.getStatus( uri );

                                // A cancel intent goes to FileDownloader only for an item whose
                                // cache status is DOWNLOADING.
                                if( status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING )
                                {
                                    Intent cancelIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.FileDownloader.action.CANCEL", null,
                                            audioCacheService.getApplicationContext(), FileDownloader.class );
                                    cancelIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", uri );
                                    audioCacheService.startService( cancelIntent );
                                }
                            }
                        }
                    }
                    break;

                case 14: // play from here
                    playTrackAt( contextMenuItem );

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15: // play
                    playTrackAt( contextMenuItem );

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause and stop apply only when the service holds this playlist and the selected
                // position is its current track; autoplay is turned off first.
                case 16: // pause if playing current track
                    if( audioService != null && playlist != null )
                    {
                        if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( contextMenuItem ) )
                        {
                            audioService.pendingTrackIndex = 0;
                            audioService.setAutoPlay( false );

                            Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( pauseIntent );
                        }
                    }
                    break;

                case 17: // stop if playing current track
                    if( audioService != null && playlist != null )
                    {
                        if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( contextMenuItem ) )
                        {
                            audioService.pendingTrackIndex = 0;
                            audioService.setAutoPlay( false );

                            Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( stopIntent );
                        }
                    }
                    break;

                case 18: // download next in cache queue
                    if( audioService != null && playlist != null )
                    {
                        boolean refreshPlaylist = false;

                        // For the current track the service rewinds to 0 before the item is moved
                        // to the front of the download queue; for any other track only the
                        // priority changes.
                        if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( contextMenuItem ) )
                        {
                            // this item is being played, rewind it first
                            audioService.pendingTrackIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 ); // reset position to 0

                            if( audioCacheService != null )
                            {
                                // Priority 0 puts this URI first in the cache service's download
                                // order.
                                audioCacheService.setPriority( playlist.getUriAt( contextMenuItem ), 0 );
                            }
                            refreshPlaylist = true;
                        }
                        else if( audioCacheService != null )
                        {
                            // put this track first in line for a download
                            audioCacheService.setPriority( playlist.getUriAt( contextMenuItem ), 0 );
                            refreshPlaylist = true;
                        }

                        if( refreshPlaylist )
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( contextMenuItem );
                        if( audioItem != null )
                        {
                            // Deletion is done by the connected cache service, or through a DELETE
                            // intent when it is not connected.
                            if( audioCacheService != null )
                            {
                                audioCacheService.deleteAudio( audioItem.uri );
                            }
                            else
                            {
                                final Intent deleteIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class );
                                deleteIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.FROM_URI", audioItem.uri );
                                startService( deleteIntent );
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass directly, without being marked handled.
                    return super.onContextItemSelected( item );
            }

            handled = true;
        }

        // An item id of -1 skips the switch and leaves the item to the superclass.
        return handled ? handled : super.onContextItemSelected( item );
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio218595_activity_title );

        // The controls layout is inflated into the stub; a failed inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // The inflated layout keeps its own id instead of taking the stub's.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if( inflated == null ) stub.setVisibility( View.GONE );
        }

        // The play and pause buttons are cached in fields; prev, next and the two indicators are
        // only wired to onClick.
        if( playButton == null ) playButton = (ImageButton)findViewById( R.id.play );
        if( playButton != null ) playButton.setOnClickListener( this );
        if( pauseButton == null ) pauseButton = (ImageButton)findViewById( R.id.pause );
        if( pauseButton != null ) pauseButton.setOnClickListener( this );

        ImageButton ib = ( ImageButton )findViewById( R.id.prev );
        if( ib != null ) ib.setOnClickListener( this );
        ib = ( ImageButton )findViewById( R.id.next );
        if( ib != null ) ib.setOnClickListener( this );
        ib = ( ImageButton )findViewById( R.id.indicator_shuffle );
        if( ib != null ) ib.setOnClickListener( this );
        ib = ( ImageButton )findViewById( R.id.indicator_repeat );
        if( ib != null ) ib.setOnClickListener( this );

        recyclerView = ( RecyclerView )findViewById( R.id.recycler );
        // Fixed size lets the RecyclerView skip a relayout when only item contents change.
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // find this activity's index in the activity list, for the share text
        if( activityIndex == -1 )
        {
            String[] activityClassNames;
            String className;
            String packagePlusDot;

            activityClassNames = getResources().getStringArray( R.array.activity_000_classes );

            className = getClass().getName();
            packagePlusDot = getPackageName() + ".";

            int newIndex = -1;

            // The array holds class names without the package; example:
            // "com.prinolix.suaraburung.cendrawasih.Audio218595" matches an entry "Audio218595"
            // once the package and a dot are prefixed.
            for( int i = 0, size = activityClassNames.length; i < size; i++ )
            {
                if( className.equals( packagePlusDot + activityClassNames[i] ) )
                {
                    newIndex = i;
                    break;
                }
            }

            activityIndex = newIndex;
        }

        // Restores track info, status text and refresh flags saved in onSaveInstanceState, using
        // the same keys.
        if( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) setStatusText( statusText );
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // A recreated activity does not carry a pending refresh over.
        pendingRefresh = false;

        // load the playlist if necessary (if loading is pending, then do nothing here)
        if( ! Audio218595_PlaylistManager.isLoading( this ) )
        {
            // An expandable playlist comes from the playlist manager's saved file, and the refresh
            // action is offered for it.
            playlistExpandable = Playlist.isExpandable( this );

            if( playlistExpandable )
            {
                // add 'refresh' action
                needRefreshAction = true;

                // While track info is shown or pending the age limit is 0, which turns the age check
                // off, so the saved playlist is loaded whatever its age.
                long maxPlaylistAgeMillis = ( ( ! showingTrackInfo ) && pendingTrackItem == null ?
                        DateUtils.DAY_IN_MILLIS : 0L );

                // The loaded result arrives later through PlaylistManagerReceiver, which sets the
                // playlist and refreshes the list.
                loadPlaylist( maxPlaylistAgeMillis );
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.Builder playlistBuilder = new Playlist.Builder( this );
                playlistBuilder.path = "Audio218595/playlist_696913_667721_218595";
                playlistBuilder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                playlistBuilder.setTracks( resources.getStringArray( R.array.Audio218595_track_files ),
                        resources.getStringArray( R.array.Audio218595_track_titles ),
                        resources.getStringArray( R.array.Audio218595_track_descriptions ),
                        resources.getStringArray( R.array.Audio218595_track_types ) );
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.mode = loadPlaylistMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running: a fresh start only works out the refresh flags, since a
            // restart restored them from the bundle.
            if( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this );
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress again.
            if( Audio218595_PlaylistManager.isExpanding( this ) )
            {
                // show the refresh progress
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.setup( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if( display != null ) lastRotation = display.getRotation();

        // -1 makes the first colouring come from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyToolbarColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch( id )
        {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
                // dialog title
                dialogBuilder.setTitle( R.string.track_info_dialog_title );
                // Both OK and cancel clear showingTrackInfo, so the dialog is not refilled after
                // recreation.
                dialog = dialogBuilder.setView( trackInfoView ).setPositiveButton( android.R.string.ok, new
                        DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                } ).create();

                break;

            case TRACK_INFO_PROGRESS:

                // Make a progress dialog appear while getting track info

                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog cancels the running fetch and removes the dialog;
                // without a task the dialog is only cancelled.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if( pendingInfoTask != null )
                        {
                            pendingInfoTask.cancel( true );
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( TRACK_INFO_PROGRESS );
                        }
                    }
                } );

                break;

            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate list menu items from XML.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item is forced into the toolbar with its icon when visible, or removed from
        // the menu otherwise.
        if( shareMenuVisible )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share );

            if( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable playlists; showRefreshAction needs
        // refreshMenuItem to be set, which is why a remembered request is applied here.
        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel any pending tasks.

        if( pendingInfoTask != null )
        {
            // A running track info task is cancelled so its callbacks do not reach a destroyed
            // activity.
            pendingInfoTask.cancel( true );
            pendingInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = true;

        switch( item.getItemId() )
        {
            case R.id.stop:
                if( audioService != null )
                {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( stopIntent );
                }
                break;

            case R.id.share:
                String listeningTo = "";

                // Prefers the service's now playing text when the player is initialized, leaving
                // out the no_track placeholder and adding a shareable URI.
                if( audioService != null && audioService.isInitialized() )
                {
                    // player has been initialized, use its properties
                    String title = audioService.getNowPlayingText();

                    if( title != null && title.length() > 0 && ! title.equals( getString( R.string.no_track ) ) )
                    {
                        listeningTo = getString( R.string.listening_to, title );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if( audioItem != null && audioItem.hasShareableUri() )
                    {
                        if( listeningTo.length() > 0 ) listeningTo += " ";

                        listeningTo += audioItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // player not initialized, but playlist is; get info from current track
                    AudioItem audioItem = playlist.getCurrentItem();
                    // Without an initialized player the current playlist item is described the
                    // same way as in the context menu.
                    listeningTo = describeTrack( audioItem );
                }

                if( listeningTo.length() == 0 )
                    listeningTo = getString( R.string.listening_to, ActivityNames.getTitle( this, activityIndex ) );

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, listeningTo );
                startActivity( shareIntent );

                break;

            case R.id.shuffle_mode_on:
                // Shuffle and repeat menu entries leave handled false here, so the superclass also
                // sees them after the mode is applied.
                setShuffleMode( Playlist.Mode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.Mode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.refresh:
                // Playback state is saved before the expansion starts.
                savePlaybackState(); // save current state in case the process dies!

                // call PlaylistManager to expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null )
                {
                    // repeat all tracks in the playlist
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            default:
                handled = false;
        }

        return handled ? handled : super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position, player state and current track each time the activity is
        // paused.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog( id, dialog );

        switch( id )
        {
            case TRACK_INFO_DIALOG:

                // Fills the dialog only while it is meant to be showing; each section with an
                // empty value has its heading, line and text hidden.
                if( showingTrackInfo && trackInfoView != null )
                {
                    TextView tv;
                    View headingView;
                    View lineView;

                    // set data in the view

                    tv = (TextView)trackInfoView.findViewById( R.id.title_text );
                    if( tv != null )
                    {
                        if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            tv.setText( trackInfoTitle );
                        }
                        else
                        {
                            // A track without a title shows the track_has_no_title string.
                            tv.setText( getString( R.string.track_has_no_title ) );
                        }
                    }

                    // artist
                    headingView = trackInfoView.findViewById( R.id.artist_heading );
                    lineView = trackInfoView.findViewById( R.id.artist_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.artist_text );

                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( headingView != null ) headingView.setVisibility( View.VISIBLE );
                        if( lineView != null ) lineView.setVisibility( View.VISIBLE );

                        if( tv != null )
                        {
                            tv.setText( trackInfoArtist );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( headingView != null ) headingView.setVisibility( View.GONE );
                        if( lineView != null ) lineView.setVisibility( View.GONE );
                        if( tv != null ) tv.setVisibility( View.GONE );
                    }

                    // album
                    headingView = trackInfoView.findViewById( R.id.album_heading );
                    lineView = trackInfoView.findViewById( R.id.album_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.album_text );

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( headingView != null ) headingView.setVisibility( View.VISIBLE );
                        if( lineView != null ) lineView.setVisibility( View.VISIBLE );

                        if( tv != null )
                        {
                            tv.setText( trackInfoAlbum );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( headingView != null ) headingView.setVisibility( View.GONE );
                        if( lineView != null ) lineView.setVisibility( View.GONE );
                        if( tv != null ) tv.setVisibility( View.GONE );
                    }

                    // year
                    headingView = trackInfoView.findViewById( R.id.year_heading );
                    lineView = trackInfoView.findViewById( R.id.year_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.year_text );

                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( headingView != null ) headingView.setVisibility( View.VISIBLE );
                        if( lineView != null ) lineView.setVisibility( View.VISIBLE );

                        if( tv != null )
                        {
                            tv.setText( trackInfoYear );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( headingView != null ) headingView.setVisibility( View.GONE );
                        if( lineView != null ) lineView.setVisibility( View.GONE );
                        if( tv != null ) tv.setVisibility( View.GONE );
                    }

                    // shoutcast
                    headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( headingView != null ) headingView.setVisibility( View.VISIBLE );
                        if( lineView != null ) lineView.setVisibility( View.VISIBLE );

                        if( tv != null )
                        {
                            tv.setText( trackInfoShoutcast );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( headingView != null ) headingView.setVisibility( View.GONE );
                        if( lineView != null ) lineView.setVisibility( View.GONE );
                        if( tv != null ) tv.setVisibility( View.GONE );
                    }

                    // description
                    headingView = trackInfoView.findViewById( R.id.description_heading );
                    lineView = trackInfoView.findViewById( R.id.description_line );
                    tv = (TextView)trackInfoView.findViewById( R.id.description_text );

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( headingView != null ) headingView.setVisibility( View.VISIBLE );
                        if( lineView != null ) lineView.setVisibility( View.VISIBLE );

                        if( tv != null )
                        {
                            tv.setText( trackInfoDescription );
                            tv.setVisibility( View.VISIBLE );

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if( scrollView != null )
                            {
                                // The scroll is posted so it happens after the view has been laid
                                // out with the new text.
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if( headingView != null ) headingView.setVisibility( View.GONE );
                        if( lineView != null ) lineView.setVisibility( View.GONE );
                        if( tv != null ) tv.setVisibility( View.GONE );
                    }

                }

                break;

            case TRACK_INFO_PROGRESS:

                // Start the task that fetches the track info

                if( pendingTrackItem != null )
                {
                    // Live streams fetch stream status through TrackInfoHtmlTask; other items read
                    // file metadata from an asset or a remote file.
                    AudioItem audioItem = pendingTrackItem;

                    if( audioItem.trackType.isLiveStream() )
                    {
                        String html = audioItem.uri;

                        // A stream whose URI is the last failed one is not fetched again; the
                        // dialog opens at once without status.
                        if( this.hasChangedHtml( html ) )
                        {
                            this.pendingTrackItem = audioItem;

                            final AudioItem item = audioItem;

                            TrackInfoListener<ShoutcastStatus> listener = new TrackInfoListener<ShoutcastStatus>()
                            {
                                @Override
                                public void onTrackInfoError(String message)
                                {
                                    pendingTrackItem = null;

                                    // On failure the dialog still opens without status when no
                                    // earlier failure was recorded; otherwise the progress dialog
                                    // is just closed. The URI is then recorded as the last failure
                                    // either way. Example: a first failure on stream A shows the
                                    // dialog, and reopening A afterwards skips the fetch.
                                    if( lastBadHtml == null )
                                    {
                                        showTrackInfo( item, ShoutcastStatus.none() );
                                    }
                                    else if( uiHandler != null )
                                    {
                                        uiHandler.post( new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                pendingTrackItem = null;
                                                pendingInfoTask = null;

                                                removeDialog( TRACK_INFO_PROGRESS );
                                            }
                                        } );
                                    }

                                    lastBadHtml = item.uri;
                                }

                                @Override
                                public void onTrackInfoSuccess(ShoutcastStatus shoutcastStatus)
                                {
                                    // Success shows the status and clears the remembered failure.
                                    showTrackInfo( item, shoutcastStatus );
                                    pendingTrackItem = null;
                                    pendingInfoTask = null;
                                    lastBadHtml = null;
                                }
                            };

                            TrackInfoHtmlTask infoTask = new TrackInfoHtmlTask( listener );
                            pendingInfoTask = infoTask;
                            infoTask.execute( audioItem.uri );
                        }
                        else
                        {
                            showTrackInfo( audioItem, ShoutcastStatus.none() );
                        }

                    }
                    else
                    {
                        this.pendingTrackItem = audioItem;

                        final AudioItem item = audioItem;

                        TrackInfoListener<Void> listener = new
                                TrackInfoListener<Void>()
                                {
                                    @Override
                                    public void onTrackInfoError(String message)
                                    {
                                        pendingTrackItem = null;

                                        pendingInfoTask = null;

                                        // For files the URI is recorded as failed, but the posted
                                        // cleanup clears lastBadHtml again, so the next attempt
                                        // fetches anew.
                                        lastBadHtml = item.uri;

                                        if( uiHandler != null ) uiHandler.post( new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                pendingTrackItem = null;
                                                pendingInfoTask = null;
                                                lastBadHtml = null;

                                                removeDialog( TRACK_INFO_PROGRESS );
                                            }
                                        } );
                                    }

                                    @Override
                                    public void onTrackInfoSuccess(Void result)
                                    {
                                        showTrackInfo( item, null );
                                        pendingTrackItem = null;
                                        pendingInfoTask = null;
                                        lastBadHtml = null;
                                    }
                                };

                        // Assets are opened from the playlist's audio folder when one is set, as
                        // "folder/uri".
                        if( audioItem.isAsset() )
                        {
                            // media bundled in the assets
                            TrackInfoAssetTask infoTask = new TrackInfoAssetTask( listener );
                            pendingInfoTask = infoTask;

                            try
                            {
                                String assetPath = audioItem.uri;
                                String audioFolder = playlist.audioFolder;

                                if( audioFolder != null && ! "".equals( audioFolder ) )
                                {
                                    assetPath = audioFolder + "/" + assetPath;
                                }

                                // The asset is opened as a file descriptor for the task; an
                                // IOException cancels the fetch and closes the progress dialog.
                                AssetFileDescriptor afd = getAssets().openFd( assetPath );
                                infoTask.execute( afd );
                            }
                            catch( IOException e )
                            {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                if( uiHandler != null )
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog( TRACK_INFO_PROGRESS );
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // remote media file
                            TrackInfoFileTask infoTask = new TrackInfoFileTask( listener );
                            pendingInfoTask = infoTask;
                            // Remote files are read by TrackInfoFileTask from the item's URI.
                            infoTask.execute( audioItem.uri );
                        }
                    }
                }
                else
                {
                    // no pending item: close the progress dialog
                    if( uiHandler != null ) uiHandler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pendingTrackItem = null;
                            pendingInfoTask = null;

                            removeDialog( TRACK_INFO_PROGRESS );
                        }
                    } );
                }
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored shuffle mode each time the menu is
        // about to show.
        MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
        if( shuffleMenuItem != null )
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if( shuffleSubMenu != null )
            {
                Playlist.Mode playlistMode = loadPlaylistMode();
                int menuId = playlistMode == Playlist.Mode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = shuffleSubMenu.findItem( menuId );
                if( shuffleModeItem != null )
                {
                    shuffleModeItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
        if( repeatMenuItem != null )
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if( repeatSubMenu != null )
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId;

                // ONE_TRACK and ALL_TRACKS check their own entries; any other mode checks the off
                // entry.
                switch( repeatMode )
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem( menuId );
                if( repeatModeItem != null )
                {
                    repeatModeItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // requestCode is the kind of sound requested; the item position is kept in pendingPlaylistPosition
        switch( requestCode )
        {
            case 1:
                // The permission counts only if the first result is PERMISSION_GRANTED; an empty
                // result array, as after an interrupted request, sets nothing.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOfType( pendingPlaylistPosition, RingtoneManager.TYPE_RINGTONE );
                break;

            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOfType( pendingPlaylistPosition, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOfType( pendingPlaylistPosition, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // The pending values are reset whatever the outcome, including codes passed on to the
        // superclass.
        pendingRequestCode = -1;
        pendingPlaylistPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // bring an expandable playlist up to date
        if( playlistExpandable )
        {
            // The stored playlist status decides what to do: EXPANDED runs expansion again, SAVED
            // reloads the file with a one-day age limit, and any other status does nothing.
            AdManager.onRestart();

            PlaylistStatus playlistStatus = Audio218595_PlaylistManager.readStatus( this );

            if( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( playlistStatus == PlaylistStatus.SAVED )
            {
                // reload the saved playlist
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change before
        // returning the superclass value.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState( outState );

        // The pending item is stored only while a fetch is running, so onCreate reads null
        // otherwise.
        if( pendingTrackItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll position is captured only while the dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            final View trackInfoScrollView = trackInfoView.findViewById( R.id.scrollview );
            if( trackInfoScrollView != null )
            {
                // remember current scroll position
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType( this );

        // bind to the music service

        if( ! serviceBound && ! serviceBindRequested )
        {
            // Marked as requested before binding so a play tap during the connection does not bind
            // again.
            serviceBindRequested = true;
            // The START action with player type 0 is used only to bind; BIND_AUTO_CREATE creates
            // the service if it does not exist.
            Intent startIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.audio.action.START", null, this, AudioService.class );
            startIntent.putExtra( "com.prinolix.suaraburung.cendrawasih.extra.PLAYER_TYPE", 0 );
            bindService( startIntent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        if( ! cacheBound )
        {
            // The cache service is bound the same way; its connection loads the cache file and
            // starts PlaybackSyncTask.
            Intent cacheIntent = new Intent( "com.prinolix.suaraburung.cendrawasih.AudioCache.action.START", null, this, AudioCacheService.class );
            bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only if the field is null, and onStop unregisters and clears
        // it, so they are registered once per start.
        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.prinolix.suaraburung.cendrawasih.broadcast.STATE_CHANGED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, filter );
            }
        }

        if( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null )
            {
                registerReceiver( ringtoneReceiver, filter );
            }
        }

        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Brings the controls up to date; before the player connects this only disables the seek
        // bar.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save an expandable playlist unless it is already being saved
        if( playlistExpandable && ! Audio218595_PlaylistManager.isSaving( this ) )
        {
            // An expandable playlist is saved when the activity stops, unless the manager is
            // already saving it.
            savePlaylist();
        }

        // Cancelled before unbinding so its result is not applied after the services are gone.
        if( playbackSyncTask != null )
        {
            playbackSyncTask.cancel( true );
            playbackSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if( serviceBound )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next updateSeekBar look the views up again and re-read the now
        // playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor)
    {
        // -1 means no vibrant colour was found; the controls background is then left as it is.
        if (vibrant != -1)
        {
            // Store the new 'vibrant' color for future use.
            toolbarColor = vibrant;

            // Set the playback controls background
            LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text colour becomes the primary colour of the controls; -1 falls back to
        // the toolbar theme in applyToolbarColors.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( ! "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.prinolix.suaraburung.cendrawasih.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into playlist updates: loaded and expanded results replace
     * the playlist, not loaded triggers an expansion, and errors hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // only hand the playlist to the service if it has none or the same one
                boolean handToService = false;
                // Decided against the previous playlist, before it is replaced: the new one goes
                // to the service if the service has none or holds the same playlist.
                if( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    handToService = servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist );
                }

                // The stored modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.Mode playlistMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio218595_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;

                    // Keeps the service's current track when the service already holds an
                    // equivalent playlist.
                    syncPlaylistWithService( playlist );

                    refreshPlaylistView();
                    updateShuffleIndicator( loadPlaylistMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // The loaded playlist, with the modes applied, is written back through the
                    // playlist manager.
                    savePlaylist();

                    if( handToService )
                    {
                        // handToService is true only when audioService was non-null, so it can be
                        // used here without a check.
                        audioService.setPlaylist( playlist );
                        audioService.pendingTrackIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist makes the time label blink.
                    if( audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused )
                    {
                        startBlinking();
                    }
                }
            }
            else if( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // no saved playlist -- just expand now
                expandPlaylist();
            }
            else if( "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean handToService = false;

                if( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    handToService = servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist );
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.Mode playlistMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio218595_PlaylistManager.getCurrentPlaylist();
                if( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = playlistMode;

                    syncPlaylistWithService( playlist );

                    refreshPlaylistView();
                    updateShuffleIndicator( loadPlaylistMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    if( handToService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.pendingTrackIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if( ! "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.prinolix.suaraburung.cendrawasih.Audio218595.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING hides the
                // refresh progress, and PLAYLIST_SAVED broadcasts fall through with no action.
                String statusString = intent.getStringExtra( "com.prinolix.suaraburung.cendrawasih.PlaylistManager.extra.STATUS" );

                if( statusString != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );

                    switch( status )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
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

    /**
     * Listens for broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are acted on only while the service holds this activity's playlist, so
            // updates from another playlist leave this screen as it is.
            String action = intent.getAction();

            // only respond if the playing playlist is the current one
            if( isPlaylistPlaying() )
            {
                if( "com.prinolix.suaraburung.cendrawasih.broadcast.STATE_CHANGED".equals( action ) )
                {
                    // The state extra carries an AudioService.State name that is turned back into
                    // the enum.
                    String currentState = intent.getStringExtra( "com.prinolix.suaraburung.cendrawasih.extra.STATE" );
                    intent.getIntExtra( "com.prinolix.suaraburung.cendrawasih.extra.PLAYER_TYPE", 0 );

                    AudioService.State state = AudioService.State.valueOf( currentState );

                    switch( state )
                    {
                        // Preparing: shows the upcoming track's text, shows pause, stops blinking
                        // and resets the time to 0:00.
                        case Preparing:
                            if( audioService != null )
                            {
                                setStatusText( audioService.getNowPlayingText() );
                            }

                            updatePlayPauseButtons( true );

                            stopBlinking();

                            if( seekBar != null ) seekBar.setProgress( 0 );
                            setCurrentTimeText( "0:00" );
                            break;

                        // Stopped: resets progress and time, shows play, stops blinking and clears
                        // the status text unless it is the no_track text.
                        case Stopped:
                            if( seekBar == null ) seekBar = (SeekBar)findViewById( R.id.seekbar );
                            if( seekBar != null ) seekBar.setProgress( 0 );
                            setCurrentTimeText( "0:00" );

                            updatePlayPauseButtons( false );

                            stopBlinking();

                            if( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                            {
                                // remove status text when stopping
                                setStatusText( "" );
                            }
                            break;

                        // Playing refreshes the seek bar, which also restarts the progress loop;
                        // Paused shows play and starts blinking.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons( true );

                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons( false );

                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Any state change redraws the list so row states follow the player.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
                else if( "com.prinolix.suaraburung.cendrawasih.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if( seekBar != null )
                    {
                        // The seek position is applied only while the seek bar is attached.
                        int position = intent.getIntExtra( "com.prinolix.suaraburung.cendrawasih.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                }
                else if( "com.prinolix.suaraburung.cendrawasih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    // Empty text becomes the no_track string; while the service is stopped, other
                    // text is replaced with an empty status.
                    String text = intent.getStringExtra( "com.prinolix.suaraburung.cendrawasih.extra.NOW_PLAYING_TEXT" );
                    if( text == null || text.length() == 0 )
                    {
                        text = getString( R.string.no_track );
                    }
                    else if( audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                    {
                        // while stopped the text stays empty
                        text = "";
                    }

                    setStatusText( text );
                }
                else if( ! "com.prinolix.suaraburung.cendrawasih.broadcast.TRACK_CHANGED".equals( action )
                        && "com.prinolix.suaraburung.cendrawasih.broadcast.ERROR".equals( action ) )
                {
                    // show the error
                    String message = intent.getStringExtra( "com.prinolix.suaraburung.cendrawasih.extra.ERROR_MESSAGE" );

                    // Only the ERROR action reaches this branch; its message replaces the status
                    // text when present.
                    if( message != null )
                    {
                        setStatusText( message );
                    }
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items up to date with storage and playback.
     */
    final class PlaybackSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio218595 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Does nothing until both a playlist and the cache service exist, and returns false in
            // that case.
            if( activity.playlist != null && activity.audioCacheService != null )
            {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as storage, since files only need to be readable
                // here.
                boolean hasStorage = Environment.MEDIA_MOUNTED.equals( storageState ) || Environment
                        .MEDIA_MOUNTED_READ_ONLY.equals(
                        storageState );

                boolean hasNetwork = NetworkUtils.isConnected();

                if( activity.audioService != null )
                {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When the service holds a different playlist, the empty item matches nothing,
                    // so no row is treated as the one loaded for playback.
                    AudioItem nowPlayingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();

                    for( int i = 0; i < size; i++ )
                    {
                        // Checked each item so a cancel from onStop ends the scan early.
                        if( this.isCancelled() ) break;

                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;

                            // check if this item is the service's playing audio item
                            boolean isThisItemCurrentlyLoadedForPlayback = nowPlayingItem !=
                                    null && item.uri != null && nowPlayingItem.uri != null
                                    && AudioItem.baseUri( item.uri ).equalsIgnoreCase( AudioItem.baseUri( nowPlayingItem.uri
                            ) );

                            // Only items known to the cache have their download flag and status
                            // checked.
                            if( activity.audioCacheService.contains( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

                                // forget the download if the file is no longer available
                                if( cacheItem.isDownloaded )
                                {
                                    // A downloaded item whose file is missing, or whose storage is
                                    // unavailable, is marked not downloaded.
                                    boolean hasDownload = hasStorage && activity.isCachedFileAvailable( uri );

                                    if( ! hasDownload )
                                    {
                                        activity.audioCacheService.setDownloaded( uri, false );
                                        changed = true;
                                    }
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;

                                // With a network, a queued downloadable file that is not a live
                                // stream is started; otherwise a PLAYING or STREAMING status on an
                                // item that is not loaded for playback is reset to STOPPED.
                                if( hasNetwork && cacheStatus == CacheItem.Status.QUEUED )
                                {
                                    // queued audio can download now
                                    if( item.isDownloadable() && ! item.trackType.isLiveStream() )
                                    {
                                        activity.audioCacheService.downloadAudio( item.uri, false, false );
                                    }
                                }
                                else if( ( cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING )
                                        && ( ! isPlaylistPlaying || ! isThisItemCurrentlyLoadedForPlayback ) )
                                {
                                    // the item isn't the one being played anymore
                                    activity.audioCacheService.setStatus( uri, CacheItem.Status.STOPPED );
                                    changed = true;
                                }
                            }

                            // The loaded item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if( isPlaylistPlaying && isThisItemCurrentlyLoadedForPlayback )
                            {
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setStatus( uri, CacheItem.Status.STREAMING );
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus( uri, CacheItem.Status.PLAYING );
                                        changed = true;
                                    }
                                }
                                else if( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setStatus( uri, CacheItem.Status.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the download flags are checked against storage.
                    int size = activity.playlist.size();

                    for( int i = 0; i < size; i++ )
                    {
                        if( this.isCancelled() ) break;

                        AudioItem item = activity.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;

                            if( activity.audioCacheService.contains( uri )
                                    && activity.audioCacheService.getCacheItem( uri ).isDownloaded
                                    && ! ( hasStorage && activity.isCachedFileAvailable( uri ) ) )
                            {
                                activity.audioCacheService.setDownloaded( uri, false );
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag tells onPostExecute whether any status changed.
            return new Boolean( changed );
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // Redraws the list only when something changed and the task was not cancelled.
            if( ! this.isCancelled() && changed && activity.recyclerView != null )
            {

                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
    }

}
