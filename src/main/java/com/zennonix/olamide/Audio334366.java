package com.zennonix.olamide;

import android.Manifest;
import android.app.AlertDialog;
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
 * The activity is its own click listener for the control bar and its own OnTrackSelectedListener
 * and OnTrackContextMenuListener for the adapter, whose callbacks arrive as onPlaylistItemSelected
 * and populateContextMenu.
 */
public class Audio334366 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.OnTrackContextMenuListener {

    private static boolean enabled = true;
    /**
     * -1 until onCreate fills it from AppInfo.getIndex; the value is later passed to
     * AppInfo.getName to build the fallback share text.
     */
    int themeIndex = -1;
    /**
     * Keys for the saved-instance Bundle: onSaveInstanceState writes them and onCreate reads them
     * back, so the two lists have to stay in step.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * These three keys go to the activity-private preferences from getPreferences, while the
     * playlist-mode and repeat-mode keys below go to the named file from getModePreferences.
     */
    private static final String KEY_LAST_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Dialog id for the indeterminate progress dialog shown while metadata is fetched; the track
     * info dialog itself uses the literal id 2 in showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    static final int STATE_GETTING_TRACK_INFORMATION = 3;
    /**
     * Background colour from onToolbarSwatchReady, also painted onto the control bar.
     */
    private int toolbarColor;
    /**
     * Set from the bindService return value in onStart and again on connection; onStop unbinds
     * only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * The current cache reconciliation run; a new one starts on each cache-service connection and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * True from the moment dialog 2 is shown until OK or cancel; it is saved across recreation,
     * where it forces a playlist reload with a zero age limit in onCreate and lets onPrepareDialog
     * fill the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, taken from the live ScrollView in onSaveInstanceState
     * and applied again in onPrepareDialog; reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what dialog 2 displays; a null or empty value hides the matching
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose details are being fetched: set by context-menu group 6 before dialog 3 is
     * shown, read by onPrepareDialog to start the fetch, and cleared when a result or failure
     * arrives. Saved as a Parcelable so a fetch interrupted by recreation is started again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Compared against the item path in hasChanged; it is written to and read from the
     * saved-instance Bundle. Declared volatile because it can be read from callbacks on other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Decides where the playlist comes from: true means the manager loads or expands it and onStop
     * saves it, false means it is built from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is waiting, refreshList and onServiceConnected start track
     * 0; both clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, kept so a ProgressBar can be set as its action
     * view while the manager expands; null when the menu is not built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
     * it; also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true only for manager-backed playlists.
     */
    private boolean needRefresh;
    /**
     * -1 means no permission flow is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending set-as-sound request, paired with pendingRequestCode; -1
     * when nothing is pending.
     */
    private int pendingPosition = -1;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask pendingLoader;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the visible text
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private String statusText;
    /**
     * Tints for active and inactive controls; both are replaced by applyThemeColors before the
     * indicators are drawn.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * One NavigationHelper shared by every instance of this activity, used for isParentReachable.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set as soon as bindService
     * is called. Together they stop onStart and playTrack from binding twice and let onStop unbind
     * a connection that has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * the share item in the options menu; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Track index from the launching Intent extra "AutoPlayTrack", -1 for none; refreshList or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Treats a device as having phone service unless TelephonyManager reports PHONE_TYPE_NONE;
     * when the system service is missing the answer is true. Used to hide and refuse the ringtone
     * action on devices without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the answer stays true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            can = Settings.System.canWrite(this);
        return can;
    }

    /**
     * Maps a RingtoneManager type to the display name used in error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Checks preconditions in a fixed order, each failure showing a long toast and returning:
     * external storage mounted, a playlist present, a valid position giving an item, the item not
     * a live stream, and phone service when the type is a ringtone. Only then are the item, the
     * playlist's audio folder and the type handed to SetRingtoneService, whose outcome is
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int position, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid position leaves item null, which is reported below as "could not get selected
        // item" rather than as a missing playlist.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            // A live stream has no finite file to install as a sound, so it is refused for every
            // type.
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds are still allowed on
        // devices without phone service.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // playlist is known to be non-null here, because a null playlist returned earlier.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zennonix.olamide.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zennonix.olamide.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.zennonix.olamide.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Runs the set-as-sound request once storage permission is granted. requestCode is the context
     * menu group: 1 ringtone, 2 notification, 3 alarm. position is the playlist position from the
     * menu item id, and it is passed to setAsSound.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        // Stored before anything else so the rationale dialog and onRequestPermissionsResult,
        // which receive no position of their own, can pick the request up later.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the confirm dialog explains first: OK requests
            // the permission using the stored code, while Cancel or dismissing the dialog clears
            // the pending pair so a later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio334366.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }

                        });
            } else {
                // No rationale needed: the system dialog opens directly and its answer arrives in
                // onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the action runs at once. For example, group 3 with position
            // 4 sets row 4 as the alarm sound; then the pending pair is cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                // Other codes do nothing here but still fall through to clear the pending pair.
                default:
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen; the screen
     * is started with request code 50, and onActivityResult resumes the flow with the
     * storage-permission step. Cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.zennonix.olamide"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. The result code is not consulted;
        // the grant is checked directly, and a still-pending request moves on to the storage step.
        // For example, choosing Ringtone on row 2 keeps code 1 and position 2 across the settings
        // screen, then requestStoragePermission(1, 2) runs.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingPosition);
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // super still runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * statusText remembers the last text shown so it survives recreation and can be compared with
     * the no_track string elsewhere; the view is looked up lazily because onStop drops the cached
     * reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds the share text for one item: its title, then in parentheses whichever of metaTitle,
     * album and artist are non-empty joined by ", ", then the path when hasUrl is true. For
     * example title "Song", metaTitle "Live", no album, artist "Band" and a URL path P give "Song
     * (Live, Band) P". With no title the bare path is used, and a null item gives an empty
     * message; every result is passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.metaTitle;
                String album = item.album;
                String artist = item.artist;
                boolean hasTitle = title != null && title.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                msg = item.title;
                // The parentheses appear only when at least one of the three fields is present,
                // and entries keep the order metaTitle, album, artist.
                if (hasTitle || hasAlbum || hasArtist) {
                    msg += " (";
                    if (hasTitle) {
                        msg += title;
                        if (hasAlbum)
                            msg += ", " + album;
                        if (hasArtist)
                            msg += ", " + artist;
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasArtist)
                            msg += ", " + artist;
                    } else if (hasArtist) {
                        msg += artist;
                    }
                    msg += ")";
                }
                // The path is appended only for items whose path is a URL, separated by one space.
                if (item.hasUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.path;
                }
            } else if (item.path != null && item.path.length() > 0) {
                msg = item.path;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Clears the pending fetch at once, then posts the remaining work to the handler because
     * metadata callbacks may run off the main thread, and dialogs and fields must be touched on
     * it. With metadata the title gains two line separators and the current song title, and the
     * Shoutcast section lists status, listeners, peak, maximum and bitrate on separate lines;
     * without it only the item title is shown. Artist, album and year are emptied so their
     * sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so that dialog 3 is
                    // created fresh, and its fetch started again, the next time it is requested.
                    removeDialog(STATE_GETTING_TRACK_INFORMATION);
                    String shoutcast = "";
                    // none() is compared by reference, so only that exact object counts as having
                    // no metadata; a null result is treated the same way.
                    if (metadata != null && metadata != StreamMetadata.none()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title +lineSeparator +lineSeparator +metadata.getSongTitle() : item.title;
                        shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is shown after every field is set, because onPrepareDialog reads
                    // them while preparing the dialog.
                    showDialog(2);
                    hasChanged(item.path);
                }
            });
        }
    }

    /** The fetch is over: nothing is pending any more. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** The info fields just set are shown from the top when the dialog is next prepared. */
    void refreshTrackFields() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built anew on its next showDialog, with the fields just set. */
    void prepareTrackDialog() {
        removeTrackInfoDialog();
    }

    void removeTrackInfoDialog() {
        // removeDialog drops the cached instance, so the next showDialog(2) goes through
        // onCreateDialog and inflates a new view.
        removeDialog(2);
    }

    void hideBufferingActivity() {
        // Removes the progress dialog used while track information is being fetched.
        removeDialog(STATE_GETTING_TRACK_INFORMATION);
    }

    void setPauseButtonImage() {
        // A missing service is shown as not playing.
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    /**
     * Stores an empty playlist shell carrying the id, current modes and owner as the manager's
     * current playlist, then sends EXPAND with the resource-array ids so the manager fills the
     * tracks and, as requested, saves them to the JSON file. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which removes the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zennonix.olamide.Audio334366.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio334366_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is given to the resource-built playlist in onCreate.
        builder.id = "Audio334366/playlist_812571_675887_334366";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio334366_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILES_RES_ID", R.array.Audio334366_track_files);
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio334366_track_titles);
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio334366_track_descriptions);
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio334366_track_types);
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", "Audio334366_playlist.json");
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    @Override
    public void onPlaylistItemSelected(int index) {
        // Negative indexes, such as -1 for "no row", are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is also hidden on devices without phone service, matching the
                // refusal in setAsSound.
                if (ringtoneAllowed && hasPhoneService())
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationAllowed)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                if (item != null) {
                    // Cache entries for downloadable files, then playback entries: groups 11 to 19
                    // as onContextItemSelected handles them.
                    CacheItem cached = (audioCacheService != null) ? audioCacheService.getItem(item.path) : CacheItem.empty();
                    // True when the service is playing this playlist and this row is its current
                    // track; the playback entries below depend on it.
                    boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
                    if (item.isCacheable() && !item.type.isLiveStream()) {
                        // A queued or downloading file offers only cancel; a file not yet
                        // downloaded offers download-and-play and download; a downloaded file
                        // offers neither.
                        if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                        } else if (!cached.downloaded) {
                            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Play appears unless this row is the one playing. Group 15 marks a cached
                    // file and 14 an uncached one, but both lead to playTrack. For example, the
                    // current row while paused shows play, and stop unless the service is stopped,
                    // but no pause.
                    if (!current || !audioService.isPlaying())
                        menu.add(cached.downloaded ? 15 : 14, index, 0, R.string.audio_context_menu_play);
                    if (current && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    if (current && !audioService.isStopped())
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    // Live streams have no stored position to reset.
                    if (!item.type.isLiveStream())
                        menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
                    if (cached.downloaded)
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
                }
            }
        }
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * True only for a non-null path that differs from lastBadHtml; a null path gives false.
     * onPrepareDialog uses the answer to choose between starting a stream metadata fetch and
     * showing the stream without metadata.
     */
    private boolean hasChanged(final String path) {
        boolean changed = false;
        if (path != null && !path.equals(lastBadHtml)) {
            changed = true;
        }
        return changed;
    }

    /**
     * A cached copy counts only when the cache service is bound, the name is non-empty and a file
     * exists at the service's cache path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. Callers assign
     * the playlist field first, so playlist and newPlaylist are the same object here. If the
     * service holds an unmatched playlist that is not the same list, the method returns and the
     * service keeps its own. Otherwise the service's current index is reused when it still points
     * at the playing item, and failing that the playing item is looked up in newPlaylist by item
     * and then by path; the player state is copied over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is -1 while it plays the item at path P,
                    // and P sits at row 2 in newPlaylist, then row 2 becomes current.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(currentItem.path);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in newPlaylist (for example -1 when the playing
                    // item is gone) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // 0 is the same player type this class sends as the PLAYER_TYPE extra with its play
            // intents.
            audioService.playerType = 0;
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the button argument;
     * back and outside touches go to the cancel listener, which callers use to clear pending
     * state.
     */
    private void showConfirmDialog(final String message,
                           final DialogInterface.OnClickListener listener,
                           final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit (onCreate passes 0
     * when track info was involved and a day otherwise). The answer arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.zennonix.olamide.Audio334366.PlaylistManager.action.LOAD",
                null, this, Audio334366_PlaylistManager.class);
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", "Audio334366_playlist.json");
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio334366_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared NavigationHelper with the "material" style name to decide whether the parent
     * can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reconciles the cache service's per-path records with the playlist and the player off the
     * main thread, returning whether any record changed so onPostExecute can redraw the list. One
     * run starts on each cache-service connection; onStop cancels it, and each loop checks
     * isCancelled between items. It reads the activity's playlist and service fields directly
     * while running.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Both connectivity answers are taken once per run and used for every item.
                boolean allowCache = ConnectivityUtil.isCacheAllowed();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if (audioService != null) {
                    // The service's current item is used only when it is playing this same
                    // playlist; otherwise emptyItem() is matched against each row.
                    boolean sameAudioService = playlist.isSame(audioService.getPlaylist());
                    AudioItem currentItem = (sameAudioService ? audioService.getCurrentItem() : AudioItem.emptyItem());
                    int last = playlist.size();
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.path;
                            boolean sameItem = item.matches(currentItem);
                            if (audioCacheService.hasItem(path)) {
                                CacheItem audioCacheItem = audioCacheService.getItem(path);
                                // A record marked downloaded whose file is gone, or whose caching
                                // is now disallowed, loses the flag. A record in DOWNLOADED state
                                // without the flag gets the flag when the file is there and goes
                                // back to NONE when it is not.
                                if (audioCacheItem.downloaded) {
                                    if (!(allowCache && isCachedFileAvailable(audioCacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && isCachedFileAvailable(audioCacheItem.fileName))
                                        audioCacheService.setItemDownloaded(path, true);
                                    else
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = audioCacheItem.state;
                                // Queued downloads are handed to the download queue again only
                                // when downloads are allowed and the item is cacheable and not
                                // live; PLAYING or STREAMING records that do not belong to the
                                // current playback are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(item.path);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAudioService || !sameItem) {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged when stopped. Since
                            // these writes count as changes, a run during playback always reports
                            // a change and redraws the list.
                            if (sameAudioService && sameItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are repaired;
                    // playback states are left as they are.
                    int last = playlist.size();
                    for (int i = 0; i < last && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.path;
                            if (audioCacheService.hasItem(path)) {
                                CacheItem audioCacheItem = audioCacheService.getItem(path);
                                if (audioCacheItem.downloaded) {
                                    if (allowCache && isCachedFileAvailable(audioCacheItem.fileName))
                                        continue;
                                    audioCacheService.setItemDownloaded(path, false);
                                    changed = true;
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && isCachedFileAvailable(audioCacheItem.fileName))
                                        audioCacheService.setItemDownloaded(path, true);
                                    else
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The result of a cancelled run is ignored, and the adapter is redrawn only when a
            // record changed.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Reacts to AudioService broadcasts, but returns first unless the service is playing this
     * activity's playlist, so playback of another playlist never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zennonix.olamide.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.zennonix.olamide.extra.STATE");
                intent.getIntExtra("com.zennonix.olamide.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other string, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // Preparing resets progress to 0:00 and already shows the pause button, so the
                    // track can be paused before sound starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinkAnimation();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkAnimation();
                        // The title is cleared only when it shows something other than the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls reads duration and position again and restarts the
                        // one-second progress polling.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinkAnimation();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row shows the current
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zennonix.olamide.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when it is absent.
                    int position = intent.getIntExtra("com.zennonix.olamide.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zennonix.olamide.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zennonix.olamide.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; when the service is stopped and a real
                // title is on screen, the title is cleared instead of replaced.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zennonix.olamide.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zennonix.olamide.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.zennonix.olamide.extra.ERROR_MESSAGE");
                // Error messages replace the track title; an error without a message changes
                // nothing.
                if (extra != null) {
                    setTrackTitle(extra);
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
     * Handles playlist manager results. LOADED and EXPANDED share the same steps: decide whether
     * the service's playlist is absent or the same as the old one, adopt the manager's current
     * playlist with the stored modes, sync the service, redraw list and indicators, and finally
     * give the playlist to the service again when that was decided. LOADED additionally saves the
     * playlist and refreshes the controls; EXPANDED always removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistRefreshed = false;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode playlistMode;
            String action = intent.getAction();
            if ("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Decided before the playlist field is replaced, comparing against the old
                    // list; without a service it stays false, which also keeps the later service
                    // call from running.
                    playlistRefreshed = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSame(playlist));
                }
                // The modes stored in preferences override the ones saved with the loaded
                // playlist.
                repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();
                loadedPlaylist = Audio334366_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the loaded playlist back to the manager to be saved.
                    savePlaylist();
                    if (playlistRefreshed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is built again by expansion.
                expandPlaylist();
            } else if ("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    playlistRefreshed = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSame(playlist));
                }
                repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();
                loadedPlaylist = Audio334366_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistRefreshed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is removed even when the manager returned no playlist.
                hideRefreshButton();
            } else if ("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zennonix.olamide.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant; any other
                    // value makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion error changes the UI, by removing the spinner; load
                        // and save errors are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's success and error actions; both are received
     * and neither has any effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zennonix.olamide.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zennonix.olamide.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Dispatches on the clicked view's id. Play hands the current playlist to the service and
     * plays its current index, or index 0 when there is no playlist. Pause and stop forward the
     * matching service actions. Previous and next go to the service only while it plays this
     * playlist; otherwise they just move the playlist's own cursor and redraw the list. Shuffle
     * toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // With no playlist, index 0 is sent even though the service was just given a
                    // null playlist.
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zennonix.olamide.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zennonix.olamide.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Without matching playback only the highlighted row moves; nothing starts
                        // playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, for example OFF
                // becomes ONE_TRACK with the "repeating current song" toast.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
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
     * An accent of -1 means "take the icon colour from the toolbar theme"; if that theme attribute
     * is missing, activeIconColor keeps its previous value. The inactive colour is derived from
     * the active one when the theme exists and equals it otherwise. The transport buttons and time
     * labels get the active tint and the shuffle and repeat indicators the inactive one, until
     * updateShuffleIndicator and updateRepeatIndicator retint them to match the current modes.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (iconTheme != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemeContext(this, iconTheme));
                activeIconColor = accentColor;
            }
        } else {
            activeIconColor = accentColor;
        }
        inactiveIconColor = activeIconColor;
        int iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemeContext(this, iconTheme), activeIconColor);
        }
        ImageView playPauseButton = findViewById(R.id.play);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        playPauseButton = findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconColor) {
        // -1 means no background colour was found, so the control bar keeps its layout colour
        // while the icons are still themed.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    /**
     * Shuffle and repeat modes live in this named preference file. The list scroll position and
     * player state go to the activity-private file from getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.zennonix.olamide.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins, with OFF as the default for a missing key; valueOf throws if the
     * stored text is not a RepeatMode name. The playlist, service and OFF fallbacks are reached
     * only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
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

    /**
     * Same scheme as getRepeatMode: the stored preference or SEQUENTIAL, with the playlist and
     * service consulted only when no preferences object is returned.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        final SharedPreferences prefs = getModePreferences();
        Playlist.PlaylistMode playlistMode = null;
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, scrolls to
     * the saved row, then handles a pending auto-play once both playlist and service exist. A
     * requested track plays only if the service is stopped, or paused on a different playlist, and
     * the request is dropped either way; for example AutoPlayTrack 2 with the service paused on
     * this same playlist plays nothing. When neither request is set the method returns early.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The adapter receives the activity three times: as context, as the selection listener
            // and as the context-menu listener.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio334366));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll row comes from the activity-private preferences written by savePlaybackState,
        // not from the shared mode preferences in getModePreferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollTo = prefs.getInt(KEY_LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanging = !playlist.isSame(audioService.getPlaylist());
                // A paused playback of this same playlist is left alone so the auto-play does not
                // override the user's pause.
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanging)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean playlistChanging = !playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanging)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * NO_POSITION from the layout manager, when no row is fully visible, is stored as 0. commit()
     * writes synchronously.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, which refreshList scrolls back to, plus the
        // playlist's player state and current index. Runs on every onPause and before a manual
        // refresh.
        if (layoutManager == null)
            return;
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LAST_LIST_INDEX, firstVisible);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setTotalTime(final String message) {
        // Views are looked up lazily because they may be dropped in onStop.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(message);
    }

    private void setCurrentTime(final String message) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist; it gates the controls, the broadcasts and the context-menu playback entries.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Sets the current index first, so the list highlights the row even if nothing plays. The item
     * is taken from the adapter, and without an item or a service nothing more happens. Otherwise
     * the service gets the playlist and a play intent for the index; the same intent is used to
     * bind when no connection exists, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int track) {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        // recyclerView is set in onCreate, and this path relies on it being present.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCachedPlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zennonix.olamide.extra.TRACK_INDEX", track);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Holds the AudioService binding and its connection callbacks.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The binder carries a reference to the service; when it yields null, the steps below
            // that check audioService are skipped.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, and the elapsed time blinks if this playlist is
            // paused.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this activity's playlist. When
                // it already holds the same playlist, its object is adopted so both sides share
                // one current index and state, and the adapter is switched to it. A different
                // non-empty playlist is left untouched.
                if (other == null || other.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCachedPlayback(false);
                } else {
                    if (playlist.isSame(other)) {
                        playlist = other;
                        audioService.playerType = 0;
                        audioService.setCachedPlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(other);
                        }
                    }
                }
                // A pending auto-play runs now because refreshList could not act before the
                // service existed.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes after the connection is set up.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }

    };

    /**
     * Holds the AudioCacheService binding and its connection callbacks.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // The service first switches to the shared cache file, then is asked to load this
            // playlist's own cache file; a new reconciliation task then starts for the fresh
            // connection.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio334366_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }

    };

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Each tick toggles the elapsed-time label between visible and invisible; blinkVisible holds
     * the state for the next tick. stopBlinkAnimation stops the ticks and forces the label
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = ! blinkVisible;
            }
        }

    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the player position once a second while playing, reposting itself on the seek bar; it
     * stops by not reposting once playback is no longer playing, and updateControls starts it
     * again. A position of -1 sets progress to -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playerPosition = audioService.getCurrentPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime(TimeFormatter.format(playerPosition));
                    } else {
                        seekBar.setProgress(playerPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * The label is forced visible because the blink may have stopped while it was hidden.
     */
    private void stopBlinkAnimation() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Playing counts only while the service plays this playlist, so another playlist's
        // playback shows the play button here. Exactly one of play and pause is visible at a time.
        boolean isPlaying = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again on every call. While the service plays this playlist the bar is
     * enabled and, for a loaded track, gets its maximum, position, both time labels and, when no
     * real title is shown yet, the service's title; polling starts if playing. The listener seeks
     * only for user drags and only on this playlist, while the time label follows the drag
     * whenever a service exists. Otherwise everything resets to idle with the no_track title and a
     * redrawn list.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Duration is read again here; -1 shows 0:00 as the total.
                    max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTime(TimeFormatter.format(max));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // audioService is non-null on this branch because the branch condition required
                // it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkAnimation();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Codes 1 to 3 are the context-menu groups used as permission request codes. The stored
     * position is applied only when the first result is a grant; an empty result array, as Android
     * returns for an interrupted request, counts as a denial. The pending pair is cleared in every
     * case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores the mode
     * in the mode preferences with a synchronous commit. The options-menu callers pass null, so
     * only the repeat button shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, ALL_TRACKS the plain icon in the active colour; the first colour filter in
     * the ALL_TRACKS case is replaced by the second one.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int drawableId;
            int color;
            switch (repeatMode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveIconColor;
                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeIconColor;
                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(color);
                    color = activeIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveIconColor;
                    indicator.setImageDrawable(getResources().getDrawable(drawableId));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local playlist takes the mode and is reshuffled when switching to SHUFFLE. The service's
     * playlist takes the mode too, but is shuffled only when there is no local playlist or
     * hasSameOrder says the orders differ, so a list already shuffled above is not shuffled a
     * second time. The mode is then stored and the indicator redrawn.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode playlistMode,
                                 final String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean changingPlaylist = (playlist == null || !audioPlaylist.hasSameOrder(playlist));
                if (changingPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is showing; the other modes
     * restore the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast is created on first use and
     * its text replaced on each call.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The item id is the playlist index and the group id the action chosen in populateContextMenu.
     * Most groups return true directly; only play (14, 15) and a started download-and-play (11)
     * break out to the trailing analytics calls. Unknown groups, and an id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The live-stream check's result is not used; onPrepareDialog makes
                            // that distinction when it starts the fetch.
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            // Dialog 3 is created, then onPrepareDialog starts the metadata fetch
                            // for pendingTrackItem.
                            showDialog(STATE_GETTING_TRACK_INFORMATION);
                        }
                    }
                    return true;

                case 1:
                    if (ringtoneAllowed) {
                        // Write-settings access is needed first; without it the settings screen is
                        // requested and the storage step follows in onActivityResult. Below API 23
                        // canWriteSettings is true, so the storage step runs directly.
                        if (canWriteSettings())
                            requestStoragePermission(groupId, id);
                        else
                            requestWriteSettingsPermission(groupId, id);
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(groupId, id);
                        else
                            requestWriteSettingsPermission(groupId, id);
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(groupId, id);
                        else
                            requestWriteSettingsPermission(groupId, id);
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String msg = describeItem(audioItem);
                                // Falls back to the app name when describeItem gave nothing to
                                // share.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep the play and load
                            // PendingIntents distinct, since Android reuses a PendingIntent whose
                            // request code and intent match an existing one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String playTitle = selectedItem.title;
                            // The play intent names the track index, player type 0, playlist id,
                            // the manager's action prefix and the title, and carries a
                            // PendingIntent that reloads the playlist JSON. It is wrapped in a
                            // PendingIntent and given to the cache service, either directly or as
                            // the AUTOPLAY_INTENT extra with AUTOPLAY true.
                            Intent playIntent = new Intent("com.zennonix.olamide.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.zennonix.olamide.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.zennonix.olamide.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zennonix.olamide.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zennonix.olamide.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio334366_PlaylistManager.getActionPrefix());
                            if (playTitle != null && !playTitle.isEmpty()) {
                                playIntent.putExtra("com.zennonix.olamide.extra.TITLE", playTitle);
                            }
                            Intent loadIntent = Audio334366_PlaylistManager.createLoadIntent(this,
                                    "Audio334366_playlist.json");
                            playIntent.putExtra("com.zennonix.olamide.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.path, false, true, pendingPlayIntent);
                                } else {
                                    // Without a bound cache service, the download request is
                                    // started as an intent to AudioCacheService instead.
                                    Intent cacheIntent = new Intent("com.example.olamide.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.olamide.extra.FROM_URI", selectedItem.path);
                                    cacheIntent.putExtra("com.example.olamide.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.olamide.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                                break;
                            }
                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;

                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // A bound cache service queues the download directly; otherwise an
                            // intent with AUTOPLAY false asks for the same.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.path);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.example.olamide.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.olamide.extra.FROM_URI", selectedItem.path);
                            cacheIntent.putExtra("com.example.olamide.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Cancelling needs a bound cache service; without one the request is
                            // dropped.
                            audioCacheService.cancelDownload(selectedItem.path);
                            return true;
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Cached (15) and uncached (14) rows both go through playTrack.
                    playTrack(id);
                    break;

                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; otherwise the menu choice does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setCachedPlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 0;
                        audioService.setCachedPlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changedTrack = false;
                        // For the current row the player seeks to 0 and the saved position is
                        // reset; for any other row only the saved position is reset, which needs
                        // the cache service. The list is redrawn when either happened.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 0;
                            audioService.setCachedPlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.savePosition(playlist.getPath(id), 0);
                            }
                            changedTrack = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.savePosition(playlist.getPath(id), 0);
                            changedTrack = true;
                        }
                        if (changedTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;

                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.path);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.example.olamide.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.example.olamide.extra.FROM_URI", selectedItem.path);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores the Bundle, reads the
     * auto-play extra and then chooses the playlist source. Unless the manager is already busy, an
     * expandable playlist is requested with loadPlaylist and a plain one is built from resource
     * arrays and shown at once. When the manager is busy, the flags are recomputed only on a fresh
     * start and the spinner is shown if it is expanding. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio334366_activity_title);
        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout; a
        // failed inflate hides the stub.
        ViewStub controlPanel = findViewById(R.id.music_controls);
        if (controlPanel != null) {
            controlPanel.setLayoutResource(R.layout.music_controls);
            controlPanel.setInflatedId(View.NO_ID);
            View inflated = controlPanel.inflate();
            if (inflated == null) {
                controlPanel.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton control = findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }
        // Later code calls recyclerView methods without checks, so the layout must contain this
        // view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = AppInfo.getIndex(this);
        Bundle b = savedInstanceState;
        boolean autoAskForTrackInfo = false;
        if (b != null) {
            showingTrackInfo = b.getBoolean(KEY_SHOWING_TRACK_INFO);
            // An open info dialog or an interrupted fetch both make the playlist load below use a
            // zero age limit.
            autoAskForTrackInfo = showingTrackInfo;
            lastBadHtml = b.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = b.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                autoAskForTrackInfo = true;
            }
            trackInfoTitle = b.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = b.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = b.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = b.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = b.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = b.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = b.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = b.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            progressWhenReady = b.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = b.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = b.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A pending auto-play of track 0 is never carried over from earlier state.
        autoPlayPending = false;
        if (!Audio334366_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager and also keep the refresh action in the
            // options menu.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio334366_track_types, R.array.Audio334366_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // a fresh start accepts a playlist up to a day old
                long maxAge = (showingTrackInfo || autoAskForTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio334366/playlist_812571_675887_334366";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio334366_track_files, R.array.Audio334366_track_titles, R.array.Audio334366_track_descriptions,
                        R.array.Audio334366_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (b == null) {
                // Both flags receive the same expandability answer.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio334366_track_types, R.array.Audio334366_track_files);
            }
            if (Audio334366_PlaylistManager.isExpanding(this))
                showRefreshButton();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item is pinned as an action with an icon when sharing is visible and removed
     * otherwise. The refresh item is kept only for manager-backed playlists; its reference is
     * stored so showRefreshButton can attach a spinner, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshButton();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenus check the entries that match the
     * stored modes; ONE_TRACK maps to repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        Playlist.PlaylistMode playlistMode;
        Playlist.RepeatMode repeatMode;
        int mode;
        SubMenu subMenu;
        MenuItem submi;
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                playlistMode = getPlaylistMode();
                mode = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                submi = subMenu.findItem(mode);
                if (submi != null) {
                    submi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            subMenu = mi.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                mode = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                submi = subMenu.findItem(mode);
                if (submi != null) {
                    submi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled with interruption and references to the pending item and the
        // service are dropped before super runs.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 inflates the info layout and keeps the view in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads; both OK and cancel clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops a running task, forgets the item and
     * removes the dialog, so a later request creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this))
                        .setCancelable(true)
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
                        }).create();
            case STATE_GETTING_TRACK_INFORMATION:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(STATE_GETTING_TRACK_INFORMATION);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return progressDialog;
    }

    /**
     * For dialog 2, each of the five sections shows its heading, divider and text only when its
     * string is non-empty, and an empty title falls back to track_has_no_title. For dialog 3,
     * preparing the dialog starts the metadata fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; it is restored only when the description section is shown.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case STATE_GETTING_TRACK_INFORMATION:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams start a StreamInfoTask whose result goes to showTrackInfo when
                    // hasChanged allows it, and otherwise show their info without metadata. Files
                    // read tags with AssetMetadataReader for bundled assets or RemoteMetadataTask
                    // for other paths.
                    if (item.type.isLiveStream()) {
                        boolean startNewTask = hasChanged(item.path);
                        if (startNewTask) {
                            pendingTrackItem = item;
                            IMetadataCallback callback = new AbsIMetadataCallback(item) {

                                @Override
                                public void onPostExecute(StreamMetadata result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.path);
                        } else {
                            showTrackInfo(item, StreamMetadata.none());
                        }
                    } else {
                        pendingTrackItem = item;
                        final IMetadataCallback callback = new AbsIMetadataCallback(item) {

                            @Override
                            public void onPostExecute(final AudioItem result) {
                                // The callback clears the pending state at once and posts the
                                // dialog work to the handler so it runs on the main thread.
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(STATE_GETTING_TRACK_INFORMATION);
                                            // emptyItem() is compared by reference; a null result
                                            // or that object falls back to title and description
                                            // only.
                                            if (result != null && result != AudioItem.emptyItem()) {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            } else {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = audioItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        boolean isAsset = false;
                        if (item.isAsset()) {
                            isAsset = true;
                        }
                        if (isAsset) {
                            AssetMetadataReader task = new AssetMetadataReader(callback);
                            pendingTask = task;
                            try {
                                final AssetFileDescriptor[] assets = new AssetFileDescriptor[1];
                                String path = item.path;
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set. For example, folder "audio" and path "a.mp3" open
                                // "audio/a.mp3". A null or empty folder, or no playlist yet, uses the
                                // path as it is.
                                String audioFolder = (playlist != null ? playlist.audioFolder : null);
                                if (audioFolder == null || "".equals(audioFolder)) {
                                } else {
                                    path = audioFolder +"/" +path;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which leads to the fallback below.
                                assets[0] = getAssets().openFd(path);
                                task.execute(assets);
                            } catch (IOException ex) {
                                // On failure the pending state is cleared and the info dialog
                                // still opens with the title and description.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(STATE_GETTING_TRACK_INFORMATION);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }

                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            pendingTask = task;
                            task.execute(item.path);
                        }
                    }
                } else {
                    // No item to fetch, for example after restoring without one, so the progress
                    // dialog is removed in a posted step instead of during prepare.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(STATE_GETTING_TRACK_INFORMATION);
                            }

                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Without a menu item yet, only progressWhenReady is set so onCreateOptionsMenu shows the
     * spinner later; otherwise a ProgressBar replaces the refresh icon.
     */
    private void showRefreshButton() {
        progressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
        }
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Items handled here return true, while shuffle items return false so super sees them as well;
     * repeat items do the same when there is no playlist, and unknown ids fall to super. Refresh
     * saves the scroll state and expands the playlist again, and "go to current" scrolls only
     * while this playlist is playing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.share:
                String msg = "";
                // With a loaded track, the share text is the service's title in the listening_to
                // format plus the URL path when hasUrl is true; for example title T and URL path P
                // give listening_to(T) followed by " P". Without a loaded track, describeItem
                // builds it from the playlist's current item.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.path;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }
                }
                // Every share has some text: it falls back to the app name when nothing else was
                // found.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                returnValue = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                returnValue = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    returnValue = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    returnValue = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    returnValue = false;
                }
                break;

            default:
                returnValue = false;
                break;
        }
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause so refreshList can scroll
        // back later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before super builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * An expanded playlist is expanded again, and a saved one is reloaded if it is at most a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Only the EXPANDED and SAVED statuses lead to a request; any other status leaves the
            // playlist as it is.
            PlaylistStatus playlistStatus = Audio334366_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every field onCreate reads back. The scroll offset is taken from the live view only
     * while dialog 2 is open; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (pendingTrackItem != null) {
            b.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        b.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        b.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        b.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        b.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        b.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        b.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        b.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService with the START action unless a binding exists or is in progress, binds
     * the cache service, and registers the three receivers only while their fields are null, so
     * repeated starts do not register twice. The final updateControls shows the idle state if the
     * service has not connected yet; onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zennonix.olamide.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zennonix.olamide.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Storing the bindService result means a failed bind leaves the flag false, so the
            // next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennonix.olamide.broadcast.STATE_CHANGED");
            filter.addAction("com.zennonix.olamide.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zennonix.olamide.broadcast.POSITION_CHANGED");
            filter.addAction("com.zennonix.olamide.broadcast.TRACK_CHANGED");
            filter.addAction("com.zennonix.olamide.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennonix.olamide.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zennonix.olamide.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves the playlist when it is manager-backed and the manager is neither loading, saving nor
     * expanding, cancels the reconciliation task, unbinds both services, unregisters the
     * receivers, and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio334366_PlaylistManager.isLoadingOrExpanding(this)
                && !Audio334366_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // serviceBinding covers a bind that was requested but has not connected yet; it must still
        // be unbound.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The static setCurrentPlaylist is how the playlist reaches the manager, so it has to be set
     * before the SAVE intent starts; the outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zennonix.olamide.Audio334366.PlaylistManager.action.SAVE",
                null, this, Audio334366_PlaylistManager.class);
        intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", "Audio334366_playlist.json");
        Audio334366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
