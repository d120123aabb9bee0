/*
 * Shows a playlist of audio tracks in a RecyclerView, with playback controls above it, shuffle and
 * repeat settings, sharing, track details and setting a track as a system sound. The playlist is
 * built from resource arrays, or, when those need expanding, loaded, expanded and saved by
 * Audio562387_PlaylistManager, which reports back through local broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop undoes each of those steps, so receivers and bound services exist only
 * between the two calls. Service broadcasts update the seek bar, times, title and buttons only
 * while the service holds this screen's list. CacheSyncTask matches each row's cache state to the
 * files on disk and to the player in the background.
 */
package com.elrerex.jordinsparkssongs;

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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * AudioActivity
 *
 * This is the activity class for the audio app: a list of audio tracks with playback controls.
 */
public class Audio562387 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog by switching on these same values.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups (the first three are also used as permission request codes)
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Menu group ids; they select the action in onContextItemSelected. The ringtone, notification
     * and alarm values also travel as permission request codes: ensureStorageAndSave passes the
     * type as the code and onRequestPermissionsResult switches on the same three constants, so
     * these values must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    /**
     * Group id of the details entry; the item id next to it in the menu carries the track
     * position, not an action.
     */
    private static final int CONTEXT_MENU_DETAILS = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Feature toggles and appearance
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.AndromoReachabilityChecker reachabilityChecker = new
            AndromoActivity.AndromoReachabilityChecker();

    // Theme and layout state
    private int toolbarSwatchColor;
    /**
     * Last text put in the track title view. setTrackTitle keeps it in step with the view, it is
     * saved across recreation, and several places compare it with the no_track string to decide
     * whether a new title may replace it.
     */
    private String statusText;
    /**
     * -1 means not yet looked up; onCreate fills it from AppNames.getSourceIndex, and it picks the
     * app name used in share text when no track text is available.
     */
    private int appIndex = -1; // see AppNames

    // Playback mode from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Broadcast receivers
    private Audio562387.AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private Audio562387.SetRingtoneReceiver ringtoneReceiver;
    private Audio562387.PlaylistManagerReceiver playlistReceiver;
    private Audio562387.AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache sync runs at a time; startCacheSync cancels the previous task before
     * starting another, and onStop cancels the current one.
     */
    private Audio562387.CacheSyncTask cacheSyncTask;

    // Details dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the details dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView and onPrepareDialog posts a scroll back to it, so the reader keeps their place
     * across rotation; fetchTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the content of the details dialog so it can be shown again after
     * recreation. fetchTrackInfo fills them, and onPrepareDialog shows each section only when its
     * string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when the fetch ends or is cancelled; onSaveInstanceState stores it, and onCreate
     * treats its presence as a fetch in progress.
     */
    AudioItem pendingTrack;
    // Track details is loaded from a different thread
    MetadataTask trackInfoTask;
    /**
     * URL of the last source whose metadata failed; isNewUrl compares against it so a live stream
     * that failed before is not fetched again. Volatile because metadata listener callbacks write
     * it.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource track list needs expanding by the playlist manager. It decides
     * whether onStop saves the playlist file and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and onServiceConnected play track 0 once playlist and service
     * are both available; onCreate sets it to false.
     */
    private boolean pendingFirstTrackPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Holds which sound type was asked for while a permission dialog or the write-settings screen
     * is open; -1 means no request is pending. Every outcome, granted or not, sets it back to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position paired with pendingPermissionType; -1 when no request is pending.
     * onActivityResult resumes only when both are set.
     */
    private int pendingTrackIndex = -1;

    // Controls
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; non-null only while onCreateOptionsMenu keeps the refresh entry, and it
     * hosts the spinner shown while expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when this is set, and starting or stopping the spinner clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; true when the list is expandable, and
     * saved across recreation.
     */
    private boolean refreshPending;
    /**
     * True while the details dialog is meant to be on screen; its OK button and cancel clear it,
     * and onCreate uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;

    // Service control
    private Toast statusToast = null;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBinding marks a bindService call whose connection has not yet arrived, so onStart
     * does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the track context menu and the share action; onCreateTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu each check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    // UI
    private final Handler uiHandler = new Handler();
    // Screen rotation support
    private int lastRotation = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names from the activity_000_classes array, returned to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio562387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the controls stub, the RecyclerView and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Answers false to the base class's window-color query; this screen colors its controls
        // itself in onToolbarSwatchReady and applyColors.
        return false;
    }

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate runs first so the base class calls setContentView before the view lookups
        // below.
        super.onCreate(savedInstanceState);

        // Obtained before anything else here because onStart and onStop register and unregister
        // all four receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio562387_activity_title);

        // Stub replaced by standard controls layout
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout. With View.NO_ID the inflated root
        // keeps the id from its own layout file, and the stub is hidden if inflation gives nothing
        // back.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; this activity is the click listener
        // for each, and onClick dispatches by view id.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);
        b = findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);

        b = findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);
        b = findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);


        // The RecyclerView is required: later code calls playlistView.getAdapter() without a null
        // check in several places. Fixed size lets the list skip re-measuring itself when rows
        // change.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The source index is resolved once per instance.
        if (appIndex == -1) {
            appIndex = AppNames.getSourceIndex(this);
        }

        // Restore state from bundle
        boolean gettingTrackInfo = false;
        // Restores the details dialog text, title, menu flags and any unfinished details fetch
        // after recreation; these keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key stays exactly as written in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A stored track here means the progress dialog was up when the state was saved;
            // gettingTrackInfo then forces a fresh playlist load below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed back into the title view so it does not flash the no_track
            // text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Spinner and refresh-menu flags; onCreateOptionsMenu reads both once the menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If an individual track is deep-linked, note its number for auto-playback
        Intent intent = getIntent();
        // A deep-linked track number from the AutoPlayTrack extra, or -1 when absent. Whichever of
        // refreshPlaylistView and onServiceConnected first finds both a playlist and a service
        // plays it and sets it back to -1.
        if (intent != null) {
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared for each new instance, so neither refreshPlaylistView nor onServiceConnected
        // plays track 0 unless something sets it later.
        pendingFirstTrackPlay = false;

        // When the playlist manager is idle the list is either loaded from its saved file
        // (expandable lists) or built at once from the resource arrays; while it is busy this
        // screen waits for its broadcast instead.
        if (!Audio562387_PlaylistManager.isBusyLoading(this)) {
            // needsExpansion looks at the track types and files to decide whether the resource
            // list must be expanded by the manager rather than used as is.
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio562387_track_types,
                    R.array.Audio562387_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // When the details dialog was open or its data was being fetched at save time, 0 is
                // passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                // Loading is asynchronous; the result arrives as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast, and the latter starts an expand. Example: maxAge
                // of DAY_IN_MILLIS accepts a file up to 86,400,000 ms old.
                loadPlaylistFromFile(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name and owner class must match those set in requestPlaylistExpand, so that
                // lists built from resources and expanded lists are recognised as the same list.
                builder.name = "Audio562387/playlist_1";
                // The four arrays are read in parallel, one entry per track, by addTracks.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio562387_track_files,
                        R.array.Audio562387_track_titles,
                        R.array.Audio562387_track_descriptions,
                        R.array.Audio562387_track_types);
                // The saved shuffle and repeat preferences are applied so the list starts in the
                // mode the user last chose.
                resourceBuilder.loadPolicy = Playlist.PlaylistLoadPolicy.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaybackOrder();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The list is built synchronously and shown at once. audioService is still null
                // here, because binding only starts in onStart, so any autoplay waits for
                // onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the refresh flags come from needsExpansion; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                refreshPending = Playlist.needsExpansion(this,
                        R.array.Audio562387_track_types,
                        R.array.Audio562387_track_files);
                playlistExpandable = refreshPending;
            }
            // A running expand started earlier keeps its spinner visible on this new instance.
            if (Audio562387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Requests the banner for the content ad container; onDelayedAdLoad repeats this call.
        LinearLayout view = findViewById(R.id.contentAdLayout);
        AdBannerManager.loadBanner(this, view);

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applied after theme-sourced colors are computed
        applyColors(Color.WHITE);
    }



    // Set colors used in dynamically generated views
    private void applyColors(int colorFromSwatch) {
        // Color.WHITE acts as the "no swatch" value. With a toolbar theme set, activeColor comes
        // from that theme's swatch; with neither a swatch nor a theme, activeColor keeps its
        // current value.
        if (colorFromSwatch == Color.WHITE) {
            // No swatch specified: use color from theme if specified
            int toolbarTheme = ThemeUtils.getResourceIdAttribute(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getSwatchColor(ThemeUtils.getSwatch(this, toolbarTheme));
            }

        } else {
            // Use swatch color
            activeColor = colorFromSwatch;
        }

        // The inactive color defaults to the active color
        inactiveColor = activeColor;

        // The inactive color is the muted form of the active one when a toolbar theme exists;
        // otherwise it equals activeColor. Shuffle and repeat start with the inactive tint, and
        // their update methods may change it later.
        int toolbarTheme = ThemeUtils.getResourceIdAttribute(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getMutedSwatchColor(ThemeUtils.getSwatch(this, toolbarTheme), activeColor);
        }

        // Tint controls
        ImageView iv = findViewById(R.id.play);
        // SRC_IN replaces each icon's own color with the tint while keeping its shape; play,
        // pause, previous, next and the time and title texts take the active color.
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Indicators start inactive; updateShuffleIndicator and updateRepeatIndicator switch them
        // to the active color when their mode is on.
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Called with the toolbar colors. A non-white swatch also paints the controls' background; the
     * controls themselves are then tinted from the theme color, and a white theme color makes
     * applyColors fall back to the toolbar theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int colorFromSwatch, int colorFromTheme) {
        if (colorFromSwatch != Color.WHITE) {
            toolbarSwatchColor = colorFromSwatch;

            // Change background color of playback controls
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatchColor);
        }
        applyColors(colorFromTheme);
    }


    // Key for analytics events
    private static String getEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        // Each start reads the player type preference, binds the audio and cache services if not
        // already bound, registers the four receivers and redraws the controls; onStop reverses
        // these steps.
        super.onStart();

        // Preference overrides default player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service
        if (!serviceBound && !serviceBinding) {
            // Marks the bind as pending so a second onStart, or playTrackAt, does not bind again
            // before onServiceConnected runs.
            serviceBinding = true;
            Intent startServiceIntent = new Intent(
                    "com.example.jordinsparkssongs.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 is sent to the service with the start action.
            startServiceIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set only in onServiceConnected and cleared in onStop, so a bind that is
        // still pending can be issued again here.
        if (!cacheBound) {
            // Started as well as bound, so that a download outlives this screen's unbind in onStop.
            Intent cacheIntent = new Intent("com.elrerex.jordinsparkssongs.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // startService comes before bindService so the cache service keeps running after
            // onStop unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so a repeated onStart without onStop does not
        // register twice.
        if (audioReceiver == null) {
            // Actions from the audio service: state, now-playing text, position, track change and
            // error, all handled by AudioServiceReceiver.
            IntentFilter onFilters = new IntentFilter("com.example.jordinsparkssongs.broadcast.STATE_CHANGED");
            onFilters.addAction("com.example.jordinsparkssongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            onFilters.addAction("com.example.jordinsparkssongs.broadcast.POSITION_CHANGED");
            onFilters.addAction("com.example.jordinsparkssongs.broadcast.TRACK_CHANGED");
            onFilters.addAction("com.example.jordinsparkssongs.broadcast.ERROR");
            onFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio562387.AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, onFilters);
        }
        // Success and failure reports from SetRingtoneService after setAsSound starts it.
        if (ringtoneReceiver == null) {
            IntentFilter onFilters = new IntentFilter("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_SET");
            onFilters.addAction("com.example.jordinsparkssongs.SetRingtoneService.ERROR");
            onFilters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio562387.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, onFilters);
        }
        // Results of playlist manager load, save and expand requests, plus its error report.
        if (playlistReceiver == null) {
            IntentFilter onFilters = new IntentFilter("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            onFilters.addAction("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            onFilters.addAction("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            onFilters.addAction("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            onFilters.addAction("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.ERROR");
            onFilters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio562387.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, onFilters);
        }
        // Any cache status or load report restarts the background cache sync.
        if (cacheReceiver == null) {
            IntentFilter onFilters = new IntentFilter("com.elrerex.jordinsparkssongs.AudioCache.broadcast.STATUS_CHANGE");
            onFilters.addAction("com.elrerex.jordinsparkssongs.AudioCache.broadcast.LOADED");
            onFilters.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Audio562387.AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, onFilters);
        }

        // Redraws the controls at once; with no service connected yet they show the idle state
        // until onServiceConnected redraws them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-checked on return. EXPANDED status re-runs the expand,
        // SAVED reloads the file with a one-day limit, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdBannerManager.refresh();
            // The manager's last recorded status decides whether the list is re-expanded or
            // reloaded.
            PlaylistStatus status = Audio562387_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListScroll can return to it after
        // any refresh.
        saveListState();
        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout view = findViewById(R.id.contentAdLayout);
        AdBannerManager.loadBanner(this, view);

    }


    @Override
    public void onStop() {


        super.onStop();

        // An expandable list is written to its file on each stop unless a save is already running;
        // savePlaylistToFile hands the current list to the manager first.
        if (playlistExpandable && !Audio562387_PlaylistManager.isBusySaving(this)) {
            savePlaylistToFile();
        }

        // Stops the cache sync so it does not keep reading this activity's fields after the
        // services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is undone here also while it is pending or after the service disconnected.
        if (serviceBound || serviceBinding) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding leaves the cache service running, because onStart also started it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and its field nulled, matching the null checks in onStart.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again,
        // and makes positionUpdater return without rescheduling itself.
        titleView = null;
        seekBar = null;

        // Removes the spinner action view and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // A metadata fetch still running is cancelled and its track dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Help avoid memory leaks
        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the upcoming destroy as part of a configuration change; the base class supplies
        // the object to retain.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored only when a fetch is in progress, since onCreate treats the key's presence as a
        // fetch to resume.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastFailedUrl);

        // Details dialog state and its scroll position are saved so onPrepareDialog can rebuild it
        // after rotation.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll back to the correct place in the details dialog on rotation
        if (showingTrackInfo) {
            // The scroll offset is read only when the dialog view exists and has its ScrollView.
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // Dialog text is saved even when the dialog is closed; null values are stored as null and
        // come back as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh-menu and expandable flags, with the current title, read back in
        // onCreate.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }



    // Playlist storage and retrieval

    // Start background task to expand the playlist
    private void requestPlaylistExpand() {

        // Starts an expand in the playlist manager. An empty list carrying the same name and owner
        // class as the resource-built list is handed over first, the manager fills it from the
        // four resource arrays and saves it under the given file name, and PLAYLIST_EXPANDED or
        // ERROR comes back to PlaylistManagerReceiver.
        Intent intent = new Intent("com.example.jordinsparkssongs.Audio562387.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio562387_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Name and owner must match onCreate's builder so the expanded list counts as the same
        // list as the one built from resources.
        builder.name = "Audio562387/playlist_1";
        builder.loadPolicy = Playlist.PlaylistLoadPolicy.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's current playlist must be set before startService, since the expand works
        // on it.
        Audio562387_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids, not the arrays themselves, are passed; the manager reads the arrays.
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio562387_track_files);
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio562387_track_titles);
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio562387_track_descriptions);
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio562387_track_types);
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME",
                "Audio562387_playlist.json");
        // Asks the manager to write the expanded list to Audio562387_playlist.json once done.
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The spinner starts right after the request; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // report stops it.
        startService(intent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Nothing is drawn before onCreate has found the RecyclerView.
        if (playlistView == null)
            return;

        // Create the list adapter for the RecyclerView
        if (playlistView.getAdapter() == null) {
            // The adapter is created once and afterwards only given the new playlist, so the
            // RecyclerView keeps its adapter across refreshes.
            playlistView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio562387));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Each refresh scrolls back to the row saved by saveListState.
        restoreListScroll();

        // Pending autoplay runs only when both the list and the service exist; otherwise the
        // request waits for onServiceConnected.
        if (playlist != null && audioService != null) {

            // A deep-linked track plays only if the service is stopped, or paused on a different
            // list. Example: service paused on this same list, index 4 requested: nothing plays,
            // and the request is still dropped.
            if (pendingAutoPlayIndex >= 0) {

                // Play if not playing, or if paused on another playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSameAs(servicePlaylist);
                // Same rule as above for the first-track request: a service paused on this list is
                // left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(pendingAutoPlayIndex);
                }
                // The request is dropped whether or not it played.
                pendingAutoPlayIndex = -1;
            } else if (pendingFirstTrackPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
            } else {
                // With no request pending, the first-track flag is left untouched.
                return;
            }
            // Reached after either request branch, so track 0 is not also played later.
            pendingFirstTrackPlay = false;
        }
    }


    // PlaylistAdapter.TrackClickListener
    @Override
    public final void onTrackClicked(int index) {

        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (index < 0)
            return;

        // The tapped position is the playlist index, since the adapter shows the list in order.
        playTrackAt(index);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int trackIndex) {

        // The list's current index moves even when no service is connected, so the row highlight
        // follows the tap.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get track information
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The track is taken from the adapter; without an adapter or a valid row nothing is
        // played.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets this screen's list, a zero retry count and a cleared
                // stopped-by-user flag before the play action with the index is sent.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setStoppedByUser(false);

                // The play intent targets the service's own class with its play action, so it
                // reaches the running instance.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.example.jordinsparkssongs.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // The title view is looked up again on the next redraw.
                titleView = null;
                // If the binding was lost, binding again brings onServiceConnected back to redraw
                // the controls; when bound, the controls are redrawn now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private file for this screen's shuffle and repeat settings, separate from the
        // getPreferences file used for scroll position.
        return getSharedPreferences("com.example.jordinsparkssongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String userFeedback) {

        // The new mode goes to the service, the local list, the indicator and the REPEAT_MODE
        // preference; a non-empty feedback string is also shown as a toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI
        updateRepeatIndicator(mode);

        // The enum name is stored so getSavedRepeatMode can read it back with valueOf; commit
        // writes it before returning.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Hints to the user
        if (userFeedback != null && userFeedback.length() > 0) {
            // Menu selections pass null and get no toast; the indicator button passes a message.
            showStatusToast(userFeedback);
        }
    }

    private void setPlaybackOrder(Playlist.PlaybackOrder order, String userFeedback) {


        // Choosing SHUFFLE reshuffles the local list each time.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list gets the same order. It is shuffled only when its order differs from
        // the local list, so when both refer to the same object, which hasSameOrder presumably
        // reports as equal, it is not shuffled twice; with no local list it is always shuffled.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;

            // Avoid unnecessary list reorganization
            boolean doShuffle = order == Playlist.PlaybackOrder.SHUFFLE;
            // Example: service and screen share one list object that was just shuffled, so no
            // second shuffle happens; with no local list the service list is shuffled anyway.
            doShuffle = doShuffle && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
            if (doShuffle) {
                servicePlaylist.shuffle();
            }
        }
        // Update the UI
        updateShuffleIndicator(order);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Saved by enum name for getSavedPlaybackOrder.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // Hints to the user
        if (userFeedback != null && userFeedback.length() > 0) {
            showStatusToast(userFeedback);
        }
    }

    // The saved preference, playlist or service value is used
    // as the fallback repeat mode
    private Playlist.RepeatMode getRepeatMode() {

        // The user specified mode outranks
        // playlist or service defaults
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // Because getSavedRepeatMode supplies OFF as its default, the playlist and service values
        // are used only when no preferences object is returned.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }
    private Playlist.PlaybackOrder getPlaybackOrder() {

        // The user specified mode outranks
        // playlist or service defaults
        Playlist.PlaybackOrder playbackOrder = getSavedPlaybackOrder();

        // Same order as getRepeatMode: saved value first, then playlist, service, and SEQUENTIAL
        // as the last fallback.
        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.playbackOrder;
            else if (audioService != null)
                playbackOrder = audioService.getShuffleMode();
            else
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return playbackOrder;
    }
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default; valueOf needs a stored name that matches a
        // RepeatMode constant, as setRepeatMode writes.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        // Example: nothing saved yet gives OFF; a stored "ALL_TRACKS" gives ALL_TRACKS.
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings
                    .getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.PlaybackOrder getSavedPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences settings = getAudioPreferences();
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default, parsed the same way as the repeat
        // mode.
        if (settings != null)
            playbackOrder = Playlist.PlaybackOrder.valueOf(settings
                    .getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        return playbackOrder;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences file, written by saveListState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Move to the position they were in
            int topRow = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               // With nothing saved the list scrolls to row 0.
               layoutManager.scrollToPosition(topRow);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when none is fully visible, NO_POSITION
            // becomes 0.
            int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: a list scrolled so row 7 is the first complete row stores 7.
            if (topRow == RecyclerView.NO_POSITION) {
                topRow = 0;
            }
            // Save position every time the view is paused
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // Row, player state name and current track index are written together and
                    // committed at once.
                    ed.putInt("listIndex", topRow);
                    if (playlist != null) {
                        // Player state and current index are stored only when a playlist exists.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item becomes an always-visible action when sharing is offered, and is removed
        // otherwise; the refresh item is kept only while refreshPending.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Skip sharing if not supported in the app
        if (showShareAction) {
            // The share item is shown in the toolbar with the share icon.
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    actionItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }
        } else {
            // Remove the option entirely
            menu.removeItem(R.id.share);
        }

        // Keeping the item and replaying a spinner request made before the menu existed lets
        // startRefreshAnimation run without waiting for the next expand.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh entry, startRefreshAnimation only records a request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Passes the inflater and menu on to the base class's three-argument form.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        // Checks the radio entry matching the current order: SEQUENTIAL checks "off", anything
        // else checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem specificOptionItem;
                specificOptionItem = shuffleMenu.findItem(
                        getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (specificOptionItem != null) {
                    specificOptionItem.setChecked(true);
                }
            }
        }

        // Checks the repeat entry: ONE_TRACK checks single, ALL_TRACKS checks all, OFF checks off.
        MenuItem repeatMenuItem= menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem specificOptionItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                // Any mode without a case keeps the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                specificOptionItem = repeatMenu.findItem(resId);
                if (specificOptionItem != null) {
                    specificOptionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled decides whether the item also reaches the base class; the shuffle cases leave it
        // false.
        switch (item.getItemId()) {
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the expand, so the refreshed list can scroll
            // back to it.
            case R.id.refresh:
                handled = true;
                saveListState();
                requestPlaylistExpand();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // handled stays false here, so the base class also sees the shuffle items.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // Repeat changes apply only when a playlist exists; without one the item goes to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The stop action is sent to the running service; with no service connected nothing
            // happens.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text is taken, in order, from the playing track, then the picked track, then
            // the app name.
            case R.id.share:
                handled = true;
                // Example: service playing "Song" with a shareable URI gives the listening_to text
                // for "Song", a space, then the URI.
                String description = "";

                // Get current track if available
                if (audioService != null && audioService.hasActiveTrack()) {
                    // Track name
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // Compared with the same no_track string the service shows when idle.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // The URI is appended only when the item allows sharing it, with one space
                        // after any title text.
                        if (currentItem.isUrlShareable()) {
                            if (description.length() > 0)
                                description += " ";
                            description += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If a track is picked, share this instead
                    description = describeTrack(playlist.getCurrentItem());
                }

                // Fallback when neither the service nor the picked track produced text.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppNames.getAppName(this, appIndex));
                }

                // Sent as plain text with ACTION_SEND; the receiving app decides what to do with
                // it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                // Specify the message contents
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                // Starts the chooser target directly; the system picks the handler.
                startActivity(sendIntent);
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);

    }

    private boolean isServicePlayingPlaylist() {
        // True when a service and a playlist exist and the service holds the same list as this
        // screen, whatever its player state.
        boolean isPlaying = audioService != null && playlist != null;
        if (isPlaying) {
            // Playing state applies only if the current tracklist matches the playing one
            Playlist servicePlaylist = audioService.getPlaylist();
            // isSameAs decides list identity, so a reloaded copy of the same list still counts.
            isPlaying = playlist.isSameAs(servicePlaylist);
        }
        return isPlaying;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the group id for the action and the row position as the item id, which
        // onContextItemSelected reads back; invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Details are offered only when the row has an item.
                menu.add(CONTEXT_MENU_DETAILS, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; notification, alarm and share need only
            // their switches.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track position set in onCreateTrackContextMenu, and the group id selects
        // the action.
        int index = item.getItemId();
        // An item id of -1 carries no track position, so the item goes to the base class.
        if (index ==  -1)
            return super.onContextItemSelected(item);
        int type = item.getGroupId();

        AudioItem track;

        Intent sendIntent;
        String description;

        boolean optionHandled = true;

        // Groups 11 to 19 are matched as plain numbers; each entry checks the playlist and service
        // it needs before acting.
        switch (type) {
            // Opening the progress dialog is what starts the fetch: onPrepareDialog reads
            // pendingTrack and launches the matching task.
            case CONTEXT_MENU_DETAILS:

                if (playlist != null) {
                    track = playlist.getItem(index);
                } else {
                    track = null;
                }
                if (track != null) {
                    // Must be set before showDialog, since onPrepareDialog reads it.
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                // Each sound type needs write-settings access first, then storage permission, and
                // only then setAsSound runs.
                if (ringtoneMenuEnabled) {
                    // Below API 23 canWriteSettings is always true, so this goes straight to the
                    // storage check.
                    if (canWriteSettings()) {
                        ensureStorageAndSave(CONTEXT_MENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSave(CONTEXT_MENU_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:

                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSave(CONTEXT_MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsThenSave(CONTEXT_MENU_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:

                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStorageAndSave(CONTEXT_MENU_ALARM, index);
                    } else {
                        requestWriteSettingsThenSave(CONTEXT_MENU_ALARM, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:

                // Only a built intent is sent; a missing playlist or item shows a toast instead.
                sendIntent = null;

                if (shareMenuEnabled) {

                    // Share text description of the track
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            description = describeTrack(track);
                            // Same app-name fallback as the options-menu share.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppNames.getAppName(this, appIndex));
                            }

                            sendIntent = new Intent();

                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            // Add data to the intent, the receiving app will decide
                            // what to do with it.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this,R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }

                break;

            // Download then play: the cache service receives a PendingIntent that, once the file
            // is downloaded, starts AudioService with this track index, playlist id, manager
            // prefix and title, plus a second PendingIntent that loads the saved playlist file.
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code; PendingIntents with equal
                        // intents and request codes are matched regardless of extras, so reusing a
                        // code would reuse an older intent's extras.
                        int requestCode = RequestIdGenerator.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.example.jordinsparkssongs.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.example.jordinsparkssongs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio562387_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.jordinsparkssongs.extra.TITLE", title);
                        }

                        // Set up playlist to be loaded on demand
                        Intent playlistIntent = Audio562387_PlaylistManager.createLoadIntent(this,
                                "Audio562387_playlist.json");
                        // Lets the player load Audio562387_playlist.json on demand if it does not
                        // hold the list.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                RequestIdGenerator.next(), playlistIntent, 0);
                        playIntent.putExtra("com.example.jordinsparkssongs.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistIntent);
                        // Flags 0 create the PendingIntent or return an existing match for this
                        // request code.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the same URI, autoplay flag and
                            // PendingIntent.
                            if (cacheService != null) {
                                // Start playback request
                                cacheService.queueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                // Application context is used so the intent does not hold this
                                // activity.
                                Intent cacheIntent = new Intent(
                                        "com.elrerex.jordinsparkssongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elrerex.jordinsparkssongs.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same bound-or-intent choice as above, with autoplay false; live
            // streams and tracks that cannot be downloaded are skipped.
            case 12:
                // Download the track
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The bound service downloads directly without a start intent.
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.elrerex.jordinsparkssongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elrerex.jordinsparkssongs.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.elrerex.jordinsparkssongs.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; there is no intent fallback.
            case 13:
                // Cancel a queued download or the current download
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups simply play the track at the position.
            case 14:
            case 15:
                playTrackAt(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the service holds this list and the row is its current
            // track; other rows are ignored.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null) {
                    // Example: the service plays track 2 of this list; pausing row 5 does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setStoppedByUser(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setStoppedByUser(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            // Rewind seeks the service to 0 when the row is the current track, and resets the
            // saved progress in the cache service; either step alone still redraws the rows.
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    // Records whether either reset happened, so the rows are redrawn only then.
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setStoppedByUser(false);
                        audioService.seekTo(0);
                        positionReset = true;
                    }

                    // Reset the stored play position
                    if (cacheService != null) {
                        // The cache service keys stored progress by the item's URI.
                        cacheService.setProgress(playlist.getItemUri(index),
                                0);
                        positionReset = true;
                    }
                    // Rows are redrawn so their progress indicators show the reset.
                    if (positionReset) {
                        // Update the indicators
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent when not
            // bound.
            case 19:
                // Delete the cached track
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.elrerex.jordinsparkssongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elrerex.jordinsparkssongs.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                optionHandled = false;
                break;
        }

        // Groups not matched above fall through to the base class.
        if (optionHandled)
            return true;

        return super.onContextItemSelected(item);
    }

    // Checking for permission if needed
    private void ensureStorageAndSave(int type, int index) {

        // Writing the sound file needs external-storage write permission. Without it the request
        // is remembered and either a rationale dialog or the system prompt follows; with it, the
        // type is mapped to the matching RingtoneManager constant and applied at once.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The type and index are remembered because the answer arrives later in
        // onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Stored before either dialog opens so the listeners below can read or clear them.
            pendingPermissionType = type;
            pendingTrackIndex = index;
            // The rationale is shown only when the system says the user was asked before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button reuses the stored type as request code, so
                                // onRequestPermissionsResult routes it; the negative button and
                                // any other choice drop the request.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Start the request for permission.
                                        ActivityCompat.requestPermissions(Audio562387.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears both values so a later onActivityResult
                                        // does not resume it.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // The request code is the type, handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Context menu types map to RingtoneManager types; any other type does nothing here.
            switch (type) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is finished once applied.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant;
        // cancelling, for example with Back, goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Handle result of requestPermissions()
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type chosen in ensureStorageAndSave; the stored track
        // index supplies the row. Codes not in this switch go to the base class.
        switch (requestCode) {
        case CONTEXT_MENU_RINGTONE:
            // grantResults is empty when the request was interrupted, so the length check comes
            // before reading the first result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_MENU_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_MENU_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every result, including denied ones and codes handled by the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {

        // From API 23 modifying system sounds needs the write-settings grant checked by
        // Settings.System.canWrite; earlier versions need no grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
                true;
    }
    private void requestWriteSettingsThenSave(int type,
                                             int index) {
        // Stored before the dialog so onActivityResult can resume after the settings screen
        // closes.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // On OK the system write-settings screen opens for this package; its result comes back to
        // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The "package:" URI points the screen at this app's own entry.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // canWriteSettings is checked again in onActivityResult, since the
                            // screen reports no result of its own.
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    void fetchTrackInfo(final AudioItem item,
                        final ShoutcastInfo shoutcastInfo) {
        // Builds the details dialog text from the track and, for live streams, the station
        // information. The fetch state is cleared at once, and the text is written on the UI
        // thread before the progress dialog is replaced by the details dialog.
        trackInfoTask = null;
        pendingTrack = null;
            // Posting moves the dialog work onto the UI thread, since metadata callbacks may
            // arrive from a background task.
            if (uiHandler != null)
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is removed before the details dialog is shown.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // Compared by reference with what ShoutcastInfo.empty() returns; that
                        // value, like null, gives only the plain title.
                        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                            // The platform line separator joins the title with the current song
                            // and the statistics lines.
                            String lineSeparator = System.getProperty("line.separator");
                            // Combine metadata sources
                            if (shoutcastInfo.getCurrentSong().length() > 0) {
                                // The current song follows a blank line. For example, title
                                // "Station" and current song "Song" give "Station", an empty line,
                                // then "Song".
                                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    shoutcastInfo.getCurrentSong();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // Five lines: online or offline (any non-zero streamStatus counts as
                            // online), current and unique listeners, peak, maximum, and bitrate,
                            // each from its format string.
                            trackInfoShoutcast = getString(shoutcastInfo.streamStatus != 0 ?
                                            R.string.metadata_status_online : R.string.metadata_status_offline)
                                    + lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                            shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_peak_listeners,
                                            shoutcastInfo.peakListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                            shoutcastInfo.maxListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_bitrate,
                                            shoutcastInfo.bitrate)
                                    ;
                        } else {
                            // Without station data only the title shows, and the empty station
                            // text hides that section.
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }


                        // Artist, album and year are emptied here, so their sections stay hidden.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // The description comes straight from the track and may be null, which
                        // also hides its section.
                        trackInfoDescription = item.description;

                        // A new track starts at the top of the dialog.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showDialog runs onPrepareDialog, which copies the strings into the view.
                        showDialog(DIALOG_TRACK_INFO);
                        isNewUrl(item.uri);
                    }
                });
    }

    private boolean isNewUrl(String url) {
        // Example: lastFailedUrl "u1" and url "u2" give true; url "u1" or null gives false, which
        // makes onPrepareDialog show plain info without fetching.
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        // The details dialog is created once and reused; onPrepareDialog refills it each time it
        // is shown.
        switch(id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and for saving its
            // scroll position.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent, since the AlertDialog supplies the frame.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so it is not shown again after
                // rotation.
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Clearing the flag also stops onSaveInstanceState from storing
                                // the scroll offset.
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

                break;
            // The progress dialog spins until a metadata callback or fetchTrackInfo removes it.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops the running task and forgets its track; with no task running,
                // cancel only closes the dialog.
                progressDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The task field is null once a result has arrived, so a late cancel does
                        // nothing extra.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });break;
            // Other ids go to the base class.
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // onPrepareDialog fills the details dialog from the saved strings, or starts the metadata
        // fetch for the progress dialog.
        super.onPrepareDialog(id, dialog);

        TextView tv = null;
        View heading = null;
        View line = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog was closed or its view was never created.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                // An empty or null title shows the track_has_no_title text.
                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the five sections hides its heading, divider line and text together when
                // its string is empty or null.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                // Example: an empty artist after a live stream fetch hides all three artist views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                // Album uses the same show-or-hide pattern.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                // Description uses the same pattern, and is also where the saved scroll position
                // is put back.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have nothing to scroll.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Only reached when the description is shown.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams go to LiveStreamMetadataTask unless the URL already failed; asset
                // tracks read tags from the packaged file; anything else goes to
                // RemoteMetadataTask. With no pending track the dialog is closed with an error.
                if (pendingTrack != null) {
                    final AudioItem launchTrack = pendingTrack;
                    // A failed stream URL goes straight to the plain details view with an empty
                    // station record.
                    if (launchTrack.type.isLiveStream()) {

                        // Skip stream URLs whose metadata already failed
                        if (isNewUrl(launchTrack.uri)) {
                            pendingTrack = launchTrack;
                            // The listener routes stream results through
                            // Audio562387_StreamInfoListener and failures through the plain
                            // details view.
                            LiveStreamMetadataListener l = new
                                    LiveStreamMetadataListener(launchTrack);
                            LiveStreamMetadataTask task = new LiveStreamMetadataTask(l);
                            trackInfoTask = task;
                            // The task is stored first so the progress dialog's cancel can stop
                            // it.
                            task.execute(new String[]{launchTrack.uri});
                        } else {
                            // No network request is made for a stream that failed before.
                            fetchTrackInfo(launchTrack,
                                    ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = launchTrack;
                        AssetMetadataListener l = new
                                AssetMetadataListener(launchTrack);
                        // Asset tracks open a file descriptor into the APK's assets.
                        if (launchTrack.isAsset()) {
                            AssetMetadataTask task = new
                                    AssetMetadataTask(l);
                            trackInfoTask = task;
                            try {
                                // The asset path is the track URI, prefixed by the playlist folder
                                // when one is set.
                                String dataSource = launchTrack.uri;
                                // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; an
                                // empty or null folder leaves "a.mp3".
                                String folderPath = playlist.folder;
                                if (folderPath != null && !"".equals(folderPath))
                                    dataSource = folderPath + "/" + dataSource;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(dataSource)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the fetch state is cleared, the dialog is removed and
                                // the track URI is shown as a toast.
                                trackInfoTask = null;
                                pendingTrack = null;

                                // Posted so the dialog is removed after onPrepareDialog returns.
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showStatusToast(launchTrack.uri);
                                        }
                                    });
                            }
                        } else {
                            // Remote tracks fetch tags from the URI.
                            RemoteMetadataTask task = new
                                    RemoteMetadataTask(l);
                            trackInfoTask = task;
                            task.execute(new String[]{launchTrack.uri});
                        }
                    }
                } else {
                    // Reached when the dialog is shown with no track set, for example after a
                    // cancel.
                    if (uiHandler != null)
                        uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showStatusToast(getString(R.string.error_could_not_get_selected_item));

                        }
                    });
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {

            // Resumes the stored request only when access was granted and both pending values are
            // set; otherwise the request is dropped.
            case REQUEST_CODE_WRITE_SETTINGS:
                // The settings screen returns no result of its own, so the grant is checked again
                // here.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        ensureStorageAndSave(pendingPermissionType, pendingTrackIndex);
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Shows the outcome of SetRingtoneService, naming the sound type from the broadcast; the type
     * defaults to ringtone when the extra is absent.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // getSoundTypeName throws for any value other than the three RingtoneManager types it
            // handles.
            int type = intent.getIntExtra("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);

            // The error text comes from the ERROR_MESSAGE extra.
            if ("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio562387.this, getString(R.string.sound_set, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
            } else if ("com.example.jordinsparkssongs.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio562387.this, getString(R.string.unable_to_set_sound, getSoundTypeName(type),
                        intent.getStringExtra("com.example.jordinsparkssongs.extra.ERROR_MESSAGE")),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean hasPhoneService() {
        // Starts as true, so a missing telephony service does not hide the ringtone option.
        boolean canUseRingtone = true;

        TelephonyManager telephony = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE, as on devices without a phone radio, turns ringtones off.
        if (telephony != null) {
            canUseRingtone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        }

        return canUseRingtone;
    }
    /**
     * Starts the service that sets the selected track as a system sound.
     * @param index track to pick
     * @param ringtoneType see android.media.RingtoneManager
     */
    private void setAsSound(int index, int ringtoneType) {

        // Checks external storage, the playlist, the index and the track type in turn, each
        // failure with its own toast, then starts SetRingtoneService; its result comes back to
        // SetRingtoneReceiver.
        boolean externalStorageAvailable = isExternalStorageMounted();

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                // Out-of-range positions leave item null and show the could-not-get-item message.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // Live streams have no file to copy, so they cannot become system sounds.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone radio; notification and alarm sounds do not.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, its playlist folder and the sound
                            // type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.jordinsparkssongs.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.jordinsparkssongs.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.example.jordinsparkssongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        } else {
                            // Shown when a ringtone is asked for on a device without a phone
                            // radio.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String typeName;
        // Only alarm, notification and ringtone have names here.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                // Any other type is rejected with an exception.
                throw new IllegalArgumentException("Invalid type: " +  String.valueOf(type));
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    private String describeTrack(AudioItem track) {

        // Builds "title (artist, album, year)" from the non-empty parts, appends the URI when
        // shareable, and wraps the result in the listening_to string.
        String description = "";
        if (track != null) {
            String trackTitle = track.title;
            // A track without a title is described by its URI alone, and the shareable check is
            // skipped.
            if (trackTitle != null && trackTitle.length() > 0) {

                // Include other data if available
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Example: title "T", artist "A", no album, year "2000" gives "T (A, 2000)"; title
                // only gives "T".
                if (haveArtist || haveAlbum || haveYear) {
                    // Commas go only between parts that are present.
                    description = trackTitle + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = trackTitle;
                }
                // The URI follows the text after one space.
                if (track.isUrlShareable()) {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + track.uri;
                }
            } else {
                // With neither title nor URI the description stays empty.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // The whole text is wrapped in listening_to even when it is empty.
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        // Dispatches control clicks by view id; play, pause and stop need a connected service and
        // otherwise do nothing.
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this screen's list to the service and plays its current index, or 0 without a
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given the list before the play intent so the index refers to it.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Example: current index 3 plays track 3 of this list.
                intent.putExtra("com.example.jordinsparkssongs.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this list it moves to the previous track itself; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                return;
            }
            // Without the service on this list, moving the index only changes the highlight;
            // nothing plays.
            if (playlist != null) {
                // The local list moves back and the rows are redrawn.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same split as previous: the service advances, or the local index moves.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // MANUAL marks the advance as a user action for the list's advance rules.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
            // toast.
            switch (getRepeatMode()) {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override; the base class's version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // True if the cache service has the given cached file on disk
    private boolean cachedFileExists(String fileName) {
        // A file counts as cached only when the service is bound, the name is non-empty and the
        // file exists at the path the service builds from it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist position and state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Carries the service's position and player state onto a newly loaded list, then hands
        // that list to the service. A different list returns before the handover, and with no
        // service list the new list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getActive();
                // When the service already holds this very list, its position is left alone and
                // only the player state and playlist are handed over. Otherwise the position is
                // carried across, but only for the same list.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the playing
                    // item.
                    int index = servicePlaylist.getCurrentIndex();
                    // When the index is -1 or points at another item, the playing item is looked
                    // up in the new list, first as an item and then by its URI.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service's index is 3 but the playing item is at
                            // position 5 of the new list, so the index becomes 5.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The URI lookup finds the track when the item objects differ.
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1 and the new list keeps its own position.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this very list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list and a zero retry count.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Updates the cache states of the playlist's tracks in the background
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; doInBackground reads its playlist, cache service
         * and audio service from a background thread.
         */
        Audio562387 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true whenever a cache state changes, so onPostExecute redraws the rows only
            // then.
            boolean refreshScreen = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // The connectivity flag is read once per run and applies to every track in it.
                boolean pinAllowed = ConnectivityUtils.isDownloadAllowed();

                // With a player connected each row's cache state is also matched to playback;
                // without one only pins are checked against the files.
                if (activity.audioService != null) {
                    // The player's current item counts only when the service holds this list;
                    // otherwise AudioItem.empty() is compared.
                    boolean isServicePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // The comparison item is chosen once for the whole run.
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int length = activity.playlist.size();
                    // The loop stops early when the task is cancelled, for example by a newer sync
                    // or onStop.
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // Identifies the row the player is on.
                            boolean isServiceItem = item.isSameTrack(serviceItem);

                            // Only tracks the cache service already tracks are reconciled.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // A pinned track is unpinned when its file is gone.
                                if (ci.pinned) {
                                    if (!activity.cachedFileExists(ci.fileName)) {
                                        // Cancel/Unpin
                                        activity.cacheService.setPinned(uri, false);
                                        refreshScreen = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned track is pinned when its file is
                                    // present; otherwise its state is reset to NONE.
                                    if (activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshScreen = true;
                                }
                                // QUEUED tracks start downloading when the connection allows it.
                                CacheItem.CacheState cacheState = ci.state;
                                // Live streams and tracks that cannot be downloaded are left
                                // queued.
                                if (pinAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isServiceItem)) {
                                    // A row marked playing or streaming that the player is not on
                                    // is marked STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refreshScreen = true;
                                }
                            }
                            // The player's current row gets STREAMING, PLAYING or PAUSED from the
                            // player state.
                            if (isServicePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped player leaves the row as it is, without setting
                                    // refreshScreen.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    // A paused player marks its row PAUSED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                // The rows are redrawn after a playing or paused state is written.
                                refreshScreen = true;
                            }
                        }
                    }
                } else {
                    // Ignore playback state
                    int length = activity.playlist.size();
                    // Without a player only pins are reconciled, with the same rules as above.
                    for (int index = 0; index < length && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String songId = item.uri;
                            if (activity.cacheService.isTracked(songId)) {
                                CacheItem ci = activity.cacheService.getItem(songId);
                                // A pinned track keeps its pin when its file exists and loses it
                                // otherwise.
                                if (ci.pinned) {
                                    if (activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    // Cancel/Unpin
                                    activity.cacheService.setPinned(songId, false);
                                } else {
                                    // Unpinned tracks are touched only when marked DOWNLOADED: a
                                    // present file pins them, a missing one resets them to NONE.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setPinned(songId, true);
                                    } else {
                                        activity.cacheService.setStatus(songId, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a pin or status change.
                                refreshScreen = true;
                            }
                        }
                    }
                }
            }

            // Boxed as the task result; onPostExecute unboxes it.
            return refreshScreen;
        }

        /**
         * Empty, so a cancelled task changes nothing on screen.
         */
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {

            // doInBackground always returns a Boolean, so the cast holds.
            final boolean refreshScreen = (Boolean)result;
            // A task cancelled after finishing its work does not redraw.
            if (isCancelled())
                return;

            if (refreshScreen) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Any cache status or load report restarts the sync, cancelling one that is still running.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarting keeps only one sync at a time.
            startCacheSync();
        }
    }

    // Brings the rows' cache states in line with the player in the background
    private void startCacheSync() {
        // Cancelling only asks the old task to stop; its loop checks isCancelled on each row.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        // An AsyncTask runs only once, so each sync needs a new instance.
        cacheSyncTask = new CacheSyncTask();
        // Must be set before execute, because doInBackground reads it at once.
        cacheSyncTask.activity = this;
        // Runs on the default AsyncTask executor.
        cacheSyncTask.execute();
    }
    /**
     * Installs the lists the playlist manager loads or expands. LOADED and EXPANDED both adopt the
     * manager's list with this screen's shuffle and repeat, sync it with the service and redraw;
     * NOT_LOADED starts an expand instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // LOADED also asks the manager to save the list again, and refreshes the controls.
            if ("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {

                // Computed before playlist is replaced, so it compares the service with the old
                // list.
                boolean isSameList = true;
                // Reads as service missing, or (service list present and different). Example: no
                // service gives false; a service with no list gives true; a service on this list
                // gives true.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSameList = false;
                }

                // The preferred modes are read first, since getRepeatMode and getPlaybackOrder
                // fall back on the list being replaced.
                Playlist.RepeatMode preferredRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder preferredPlaybackOrder = getPlaybackOrder();
                Playlist newServicePlaylist = Audio562387_PlaylistManager.getCurrentPlaylist();
                if (newServicePlaylist != null) {
                    // The manager's list becomes this screen's list, then takes the preferred
                    // modes.
                    playlist = newServicePlaylist;

                    // Use the activity's preferred values
                    playlist.repeatMode = preferredRepeatMode;
                    playlist.playbackOrder = preferredPlaybackOrder;

                    // The service's position and state are carried onto the list before it is
                    // drawn.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list is handed back to the manager and saved.
                    savePlaylistToFile();

                    // The service takes over the new list only when it held the same list before.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A paused player on this list starts the blinking time.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // A missing or too old saved file leads to a fresh expand.
                requestPlaylistExpand();
            } else if ("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {

                // Same rule as in the LOADED branch.
                boolean isSameList = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSameList = false;
                }

                Playlist.RepeatMode preferredRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder preferredPlaybackOrder = getPlaybackOrder();
                Playlist newServicePlaylist = Audio562387_PlaylistManager.getCurrentPlaylist();
                // The expanded list replaces the current one the same way as a loaded list,
                // without a save request here.
                if (newServicePlaylist != null) {
                    playlist = newServicePlaylist;

                    // Use the activity's preferred values
                    playlist.repeatMode = preferredRepeatMode;
                    playlist.playbackOrder = preferredPlaybackOrder;

                    // Position and state come over from the service before drawing.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {

            } else if ("com.example.jordinsparkssongs.Audio562387.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // The failed step arrives as a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.example.jordinsparkssongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs a name that matches a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    // Only a failed expand changes the screen, by stopping its spinner.
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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
     * Updates the controls from audio service broadcasts, but only while the service holds this
     * screen's list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Also false when no service is connected, so nothing here runs before binding.
            if (!isServicePlayingPlaylist()) {
                // Ignore service broadcasts while showing another playlist
                return;
            }

            if ("com.example.jordinsparkssongs.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlayerState constant for valueOf to parse
                // it.
                String state = intent.getStringExtra("com.example.jordinsparkssongs.extra.STATE");
                intent.getIntExtra("com.example.jordinsparkssongs.extra.PLAYER_TYPE", 0);

                // Each state sets the buttons and blinking; the rows are redrawn after every state
                // change.
                AudioService.PlayerState ps = AudioService.PlayerState.valueOf(state);
                switch(ps) {
                    // Playing redraws the controls, shows pause and stops the blinking time.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless it shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        startBlinking();
                        // The no_track text stays; any track title is cleared.
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the now-playing text and resets position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // Rows are redrawn so their playing indicators follow the state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.example.jordinsparkssongs.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates in the SEEK_POSITION extra are ignored until the seek bar has
                // been found.
                if  (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.example.jordinsparkssongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }

            } else if ("com.example.jordinsparkssongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty text shows no_track.
                String status = intent.getStringExtra("com.example.jordinsparkssongs.extra.NOW_PLAYING_TEXT");
                // A title arriving while stopped is blanked, unless the title already shows the
                // no_track text.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    // Do not overwrite the status text while stopped
                    if (audioService != null) {
                        AudioService.PlayerState playerState =
                                audioService.getState();
                        // Example: stopped, with title "Song" on screen: a new text "Song 2" shows
                        // as blank.
                        if (playerState == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }

                setTrackTitle(status);

            } else if ("com.example.jordinsparkssongs.broadcast.ERROR".equals(action)) {

                // Error text replaces the title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.example.jordinsparkssongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Set only by onServiceConnected and cleared in onDestroy; most actions check it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Connection shared by onStart and playTrackAt; it redraws the controls, shares the playlist
     * with the service and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through its service reference.
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference with get().
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            // The controls are redrawn as soon as the service is known.
            refreshPlaybackUi();
            // A paused player on this list starts the blinking time, as in PLAYLIST_LOADED.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() ==
                        AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // A service without a list, or with an empty one, takes this screen's list; a service
            // on the same list lends its list object to this screen, so both share one position.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a service started fresh has no list, so it takes this one.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStoppedByUser(false);
                } else {
                    // Take over the service's playlist if it is the same list
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object keeps the screen's position and state
                        // identical to the player's.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setStoppedByUser(false);

                        // The adapter is pointed at the adopted list.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Track requested by the launching intent
                if (pendingAutoPlayIndex >= 0) {
                    // A deep-linked track plays at once here, without the stopped-or-paused check
                    // made in refreshPlaylistView.
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    pendingFirstTrackPlay = false;
                } else if (pendingFirstTrackPlay) {
                    // Track 0 plays when first-track play was requested.
                    playTrackAt(0);
                    pendingFirstTrackPlay = false;
                }
            }

            // Indicators follow the resolved modes once the service can supply fallbacks.
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; onStop still unbinds because serviceBinding may remain
        // set.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };



    // Track metadata & info (async)

    public class LiveStreamMetadataListener
            implements MetadataTask.MetadataListener {
        /**
         * Track whose stream details were requested.
         */
        AudioItem launchTrack;
        /**
         * Receives station data and failure status for the track.
         */
        final LiveStreamMetadataTask.Listener streamListener;

        LiveStreamMetadataListener(AudioItem track) {
            launchTrack = track;
            // The stream listener is bound to this activity and track.
            streamListener = new Audio562387_StreamInfoListener(Audio562387.this, track);
        }
        /**
         * Empty; stream data arrives through streamInfoReady instead.
         */
        @Override
        public void metadataReady(
                MetadataTask configuredTask) {
        }

        @Override
        public void metadataFailed(
                MetadataTask configuredTask,
                String previousSource) {
            // Remembering the failed URL makes the next details request for the same stream skip
            // the network fetch and show the basic info at once. Status -1 records it.
            streamListener.onStatus(previousSource, -1);
            // On failure the plain details are posted to the UI thread for the same track.
            if (uiHandler != null)
                uiHandler.post(new Audio562387_ShowPlainTrackInfo(Audio562387.this, launchTrack));
        }

        @Override
        public void streamInfoReady(
                MetadataTask configuredTask,
                ShoutcastInfo shoutcastInfo) {

            // A successful stream clears the remembered failure, so any stream may be fetched
            // again.
            lastFailedUrl = null;

            // Station data goes to the stream listener, which builds the details.
            streamListener.onMetadata(shoutcastInfo);
        }
    }

    public class AssetMetadataListener
            implements MetadataTask.MetadataListener {
        /**
         * Track whose tags are being read from an asset or a remote file.
         */
        AudioItem launchTrack;

        AssetMetadataListener(AudioItem track) {
            launchTrack = track;
        }

        @Override
        public void metadataReady(MetadataTask configuredTask) {
            // Tags from the finished task are wrapped in AudioInfo for the info listener.
            final AudioInfo audioInfo = new AudioInfo(configuredTask);
            AudioItem track = launchTrack;
            String title = configuredTask.getTitle();
            if (title != null && title.length() > 0) {
                // A non-empty tag title replaces the track title; URI, description and type stay
                // the track's own.
                track = new AudioItem(launchTrack.uri, title, launchTrack.description, launchTrack.type);
            }
            // The listener builds the details from the tags on the UI thread.
            final AudioInfoListener infoListener = new Audio562387_TrackInfoListener(Audio562387.this, track);

            // Fetch state is cleared before posting, so the progress dialog's cancel no longer
            // finds a task.
            trackInfoTask = null;
            pendingTrack = null;

            // Posted because the task may report off the UI thread.
            if (uiHandler != null)
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        infoListener.onAudioInfo(audioInfo);
                    }
                });
        }

        @Override
        public void metadataFailed(
                MetadataTask configuredTask,
                String previousSource) {
            // Remembers the failed source for isNewUrl.
            lastFailedUrl = previousSource;
            // Tags that can't be read close the progress dialog with a message.
            trackInfoTask = null;
            pendingTrack = null;
            // The failure handler is posted to the UI thread.
            if (uiHandler != null)
                uiHandler.post(new Audio562387_TrackInfoFailure(Audio562387.this));
        }

        @Override
        public void streamInfoReady(MetadataTask configuredTask,
                                    ShoutcastInfo info) {
            // Station data for this track goes through fetchTrackInfo like any other details.
            fetchTrackInfo(launchTrack, info);
        }
    }

    private void startRefreshAnimation() {
        // With the refresh item present its action view becomes a spinner; otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            // The request is used up once the spinner shows.
            startProgressWhenReady = false;
        } else {
            // onCreateOptionsMenu starts the spinner when this is set.
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        // Removing the action view brings back the refresh icon.
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Cached control views; each is looked up again whenever its field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up on first use by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in playTrackAt and onStop to force a fresh lookup.
     */
    private TextView titleView;
    private SeekBar seekBar;


    /**
     * Starting tints, kept until applyColors assigns colors from the toolbar theme or swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;



    /**
     * Null until built from resources or adopted from the manager or the service;
     * onServiceConnected may swap it for the service's own list object.
     */
    private Playlist playlist;

    // Blinks the current time while paused
    private TextBlinker blinker = new TextBlinker(new Runnable() {
        @Override
        public void run() {

            // Each tick shows or hides the current time and flips blinkVisible for the next tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Starts false, so the first tick hides the time.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * On connect the cache service selects the shared cache file, merges in this screen's own
     * file, then starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's file is merged into it.
            cacheService.selectCache("audio_cache.dat");
            // Merges the tracks in this screen's cache file into the selected cache.
            cacheService.loadAndMerge("Audio562387_cache.dat");
            // Rows get their cache states as soon as the service is ready.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnect also drops any pending playlist load listener.
            pendingPlaylistLoad = null;
        }
    };

    /**
     * Set only in onServiceConnected, so onStart may bind again while a bind is still pending.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * -1 when no deep-linked track waits to play.
     */
    private int pendingAutoPlayIndex = -1;

    private CacheStatusListener pendingPlaylistLoad;

    private void loadPlaylistFromFile(long maxAge) {
        // Asks the manager to load Audio562387_playlist.json if it is no older than maxAge
        // milliseconds; 0 is passed when the details dialog was open.
        Intent intent = new Intent("com.example.jordinsparkssongs.Audio562387.PlaylistManager.action.LOAD", null,
                this, Audio562387_PlaylistManager.class);
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME", "Audio562387_playlist.json");
        // Example: DAY_IN_MILLIS accepts a file saved up to 86,400,000 ms ago.
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.example.jordinsparkssongs.Audio562387.PlaylistManager.action.SAVE", null,
                this, Audio562387_PlaylistManager.class);
        intent.putExtra("com.example.jordinsparkssongs.PlaylistManager.extra.FILENAME", "Audio562387_playlist.json");
        // The manager saves its current playlist, so the list must be handed over before the
        // intent starts.
        Audio562387_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean pauseEnabled) {

        // Pause shows only when asked for and the service holds this list; otherwise play shows.
        // Exactly one of the two is visible.
        boolean enableStopAndPause = pauseEnabled && isServicePlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            // Example: the service plays another list, so play stays visible even if pauseEnabled
            // is true.
            if (enableStopAndPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enableStopAndPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle icon and tint for the given order.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {

        ImageButton b;
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {

            // SEQUENTIAL and any other order show the shuffle icon in the inactive color; SHUFFLE
            // keeps the icon and takes the active color.
            switch(order) {

                // The drawable is set again so the icon resets if it was changed.
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes for shuffle.
                case SHUFFLE:
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

        }
    }
    /**
     * Sets the repeat icon and tint for the given mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {


            // OFF and unknown modes use the repeat icon with the inactive tint, ONE_TRACK the
            // repeat-one icon, ALL_TRACKS the repeat icon with the active tint.
            switch(mode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The repeat-one icon marks single-track repeat.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS ends with the active SRC_IN tint.
                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));

                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }


    private void showStatusToast(String message) {

        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                // One Toast is made once and reused; its text is replaced before each show.
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }

        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }
    /**
     * Keeps statusText and the title view in step; statusText changes even when the view is not
     * found.
     */
    private void setTrackTitle(String statusText) {
        // The field is updated first, so comparisons with no_track see the new text.
        this.statusText = statusText;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * Stops the blinker and makes the current time visible; it does nothing until the time view
     * has been found.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Redraws the seek bar, times, title and buttons from the service. Without a service on this
     * list the idle state shows and the rows are redrawn; with an active track the position loop
     * starts while playing.
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call, since onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // No service, or a service on another list, shows the idle state.
            if (audioService == null || !isServicePlayingPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();


                // Refresh the indicators
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            // The seek bar's range is the track duration in the same units as the position
            // broadcasts.
            if (audioService.hasActiveTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title replaces only a missing title or the no_track text.
                if (titleView == null ||
                        statusText == null || statusText.equals(getString(
                                R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no position yet and shows 0:00.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // -1 means unknown duration and shows 0:00.
                int duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");



                // The loop runs only while playing; positionUpdater keeps it going.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each redraw.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this list; the time
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(newPosition);
                        }
                        // The label shows the dragged position even when no seek is sent.
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                }


                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play or pause follows the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes position and time once a second while playing; it stops rescheduling once playback
     * stops or the seek bar is cleared.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            // onStop clears seekBar, so the loop ends when the screen is stopped.
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getPosition();
            // Update the current position number
            if (currentPosition != -1) {

                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // Rescheduled one second later only while the service is playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };
}
