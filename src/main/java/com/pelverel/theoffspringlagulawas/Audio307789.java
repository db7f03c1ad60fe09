/*
 * Audio player screen for one playlist defined by resource arrays. It lists the tracks in a
 * RecyclerView, drives a bound AudioService through intents and direct calls, and mirrors the
 * service's broadcasts in a control bar. The playlist is either built directly from four arrays or
 * delivered by Audio307789_PlaylistManager after a load or expand broadcast, and every delivery is
 * reconciled with the service's queue by syncServicePlaylist. A bound AudioCacheService holds each
 * track's download state, which CacheSyncTask compares with the files on disk after every cache
 * connection and playback state change. The context menu adds ringtone setting behind two
 * permission steps, sharing, cache actions and a track-info dialog.
 */
package com.pelverel.theoffspringlagulawas;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio307789 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * One switch for the per-feature flags below and for the SAVE_AFTER_EXPANDING extra. With it
     * true, every context-menu action and the share button are offered.
     */
    private static final boolean DEFAULT_ENABLED = true;
    /**
     * Holds no state of its own, so one static instance serves every screen of this class.
     */
    private static final AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();
    /********************************************************
     * Member data
     *******************************************************/
    // Used to build the share text when no track is selected.
    int defaultSourceId = -1;
    /**
     * The list this screen shows and controls. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
     * replace it, and onServiceConnected swaps in the service's instance when the two are the same
     * playlist. Code must therefore not keep its own reference across those events. Several paths
     * also hand it to the adapter, so the adapter, playTrack() and the service end up reading one
     * object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until the playback connection completes. Nearly every control checks it and silently
     * skips its service call while it is null. A non-null value alone does not show that the
     * binding is still live; serviceBound tracks that.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection. While it is null, the context-menu cache actions send intents to
     * AudioCacheService instead of calling it, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards unbindService(cacheConnection) in onStop(). onStart() starts and binds the cache
     * service on every call without checking it.
     */
    private boolean cacheBound;
    /**
     * Found lazily and cached. onStop() and playTrack() set it to null so that the next write
     * looks the view up again and refreshPlaybackUi() rewrites the title.
     */
    private TextView titleView;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Null before the options menu exists, and while the refresh action has been removed because
     * needsRefresh is false. startRefreshAnimation() defers the spin in that case instead of
     * failing.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means no ringtone request is pending. pendingSoundType holds the playlist position, not a
     * sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Only the latest pass is kept. Each new start cancels the previous task, which notices the
     * cancel at its next item check and then skips onPostExecute's redraw.
     */
    private CacheSyncTask syncTask;
    private Toast toast = null;
    /**
     * Written only when a swatch colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * ~0x20000000 is 0xDFFFFFFF, which is white with alpha 0xDF. It is used as the tint until
     * applyThemeColors() replaces it.
     */
    private int baseColor = ~0x20000000;
    private int accentColor = ~0x20000000;
    /**
     * serviceBound is true from a completed playback connection until onStop(). serviceBinding
     * marks a bindService() call that may still be waiting for its callback. Together they stop
     * onStart() and playTrack() from binding twice, and onStop() resets both only when the
     * connection had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /********************************************************
     * Custom activity options
     *******************************************************/
    private boolean ringtoneEnabled = DEFAULT_ENABLED;
    private boolean notificationEnabled = DEFAULT_ENABLED;
    private boolean alarmEnabled = DEFAULT_ENABLED;
    private boolean shareEnabled = DEFAULT_ENABLED;
    private boolean shareVisible = DEFAULT_ENABLED;
    /**
     * Phase of the blink. The next blinker tick shows the time when this is true and hides it when
     * false, then flips it, so successive ticks alternate visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * True when the track arrays describe a playlist that the manager can expand. It picks the
     * load path in onCreate(), turns on the refresh action, and decides whether onRestart()
     * reloads and onStop() saves. It is restored from the saved state, and it is recomputed only
     * on a fresh launch while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both a playlist and a bound service exist. It is set only for
     * a fresh launch that did not come from the notification, and it is cleared after the first
     * attempt, whether by refreshTrackList() or by onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh action in the options menu. It follows playlistExpandable and is saved and
     * restored with the instance state, so a rotation keeps the action.
     */
    private boolean needsRefresh;
    // Set when the refresh animation should start once the menu item is available.
    private boolean refreshSpinning;
    /**
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs there, including the track-info fallback and toast runnables and showTrackInfo's dialog
     * work.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means the launching intent named no track. A value of 0 or more is the playlist position
     * to play.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 is meant to be on screen. onPrepareDialog fills the dialog only when it
     * is set, the dialog's OK and cancel handlers clear it, and it is saved under ShowingTrackInfo
     * so that a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Last text written to the title line. Code compares it with R.string.no_track to tell a
     * cleared title from a real one, and onCreate() restores it from the saved state.
     */
    private String statusText;
    /********************************************************
     * Track info
     *******************************************************/
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState() captures it while the
     * dialog shows, onPrepareDialog() replays it after layout, and showTrackInfo() resets it to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2, one field per section. A null or empty field hides its section, and
     * all six are saved and restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info dialog 3 is fetching. It is set before showDialog(3) and cleared when the
     * fetch ends, fails or is cancelled. While set, it is saved so that a recreated screen repeats
     * the fetch when dialog 3 is prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog and onDestroy() can cancel
     * it.
     */
    MetadataTask infoTask;
    /**
     * Compared with a live item's uri by isNewHtml(). It is saved to and restored from the
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState() can still keep
     * the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Looked up lazily because the controls are inflated from a ViewStub and the cached
        // reference is dropped in onStop(). When the view is still missing, only statusText is
        // updated.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Same lazy find-and-cache as setTrackTitle. A missing view makes the call do nothing. This is
     * also the method that first gives the blinker its view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Pause is shown only when playing and the service queue is this playlist. Otherwise Play is
     * shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Worked case: the service is playing another screen's playlist, so isPlaying arrives true
        // but isPlayingThisPlaylist() is false. Play stays visible here and Pause stays hidden.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Play button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Only the three RingtoneManager types are accepted. Anything else throws, so callers must
     * pass one of them.
     */
    private String getSoundTypeLabel(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: typeString = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeString = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeString = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Most control decisions hinge on this. Broadcasts, prev and next, seeking and the Pause
     * button act on the service only when it returns true. It is false while unbound, before any
     * playlist exists, and while the service holds another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /********************************************************
     * Code specific to Ringtones
     *******************************************************/

    // ringtoneType must be RingtoneManager.TYPE_NOTIFICATION,
    // RingtoneManager.TYPE_RINGTONE, or RingtoneManager.TYPE_ALARM.
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        // Is there external storage?
        String state = Environment.getExternalStorageState();
        // Each check below ends the attempt with its own long toast, so the user sees one reason
        // and SetRingtoneService starts only after every check has passed. Storage state is tested
        // first, before the playlist is even consulted.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Is there a playlist?
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Is there an item at the given position in the playlist?
        AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Is it a live stream?
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Is there a telephony service?
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Start the service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item itself, the playlist's asset folder and the RingtoneManager type are passed
        // under fully qualified keys. The folder lets the service resolve a relative asset path
        // the same way onPrepareDialog does.
        intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, the same numbers as the
     * context menu groups. pos is the playlist position. It is kept in pendingSoundType until the
     * permission flow ends.
     */
    private void setSoundWithPermission(int permissionRequestCode, final int pos) {
        // Store the parameters.
        pendingRequestCode = permissionRequestCode;
        // The pair stays stored while the explanation dialog or the system prompt is open. Every
        // ending of the flow, whether grant, denial, negative button or cancel, resets both to -1,
        // so a stale pair cannot trigger a later sound change.
        pendingSoundType = pos;
        // Check whether the permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not available.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // Uses the field rather than the parameter, so the request code stays
                            // the one stored when the dialog was shown.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(
                                                Audio307789.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    // Any answer other than OK abandons the request and clears the
                                    // stored pair.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside cancels the dialog without pressing a
                                // button, so this listener must clear the pair as well.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                // The sound will be set by onRequestPermissionsResult().
            } else {
                // Request the permission.
                // After the user responds, onRequestPermissionsResult() will be called.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
        } else {
            // Permission has already been granted.
            switch (permissionRequestCode) {
                // Worked flow: request code 2 for row 5 with storage already granted calls
                // startSetRingtone(5, TYPE_NOTIFICATION) at once, and the pair is cleared straight
                // after. Codes outside 1 to 3 start nothing but are still cleared.
                case 1: startSetRingtone(pos, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtone(pos, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtone(pos, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * pendingSoundType holds the item position saved by setSoundWithPermission(). An empty result
     * array, which happens when the request is interrupted, or a denial only clears the pending
     * pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code picks the sound type with the same mapping as setSoundWithPermission's
        // switch, so the two must change together.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown codes go to the superclass so that other permission requests still
                // receive their results. The pending pair is cleared below even on this path.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the request data.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /********************************************************
     * Shuffle mode
     * NOTE: In this activity, repeat and shuffle modes are
     * saved in preferences and are applied to any new
     * playlist.
     *******************************************************/

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the drawable and tints it with accentColor. SHUFFLE keeps the current
        // drawable and tints it with baseColor. The tint alone therefore tells the two modes
        // apart, and applyThemeColors decides both colours.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int colorFilter = accentColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = accentColor;
                    break;
                case SHUFFLE:
                    colorFilter = baseColor;
                    break;
                default:
                    colorFilter = accentColor;
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return; // Return to avoid setting colorFilter twice.
            }
            shuffle.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles both the activity's playlist and the service queue. The instance check stops one
     * shared list from being shuffled twice. The mode is saved for all playlists under
     * PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update the current playlist and the Audio service's queued playlist, if any.
        Playlist queue = (audioService == null ? null : audioService.getPlaylist());
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Every SHUFFLE call shuffles again, so choosing shuffle while it is already on
                // produces a new order.
                playlist.shuffle();
            }
        }
        if (queue != null) {
            queue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the queue unless it is the same instance as playlist.
                if (playlist == null || !queue.hasSameOrder(playlist)) {
                    queue.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit() writes synchronously, so the stored mode is saved before the toast shows and
        // before any later loadShuffleMode() call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * With preferences available, the stored name or SEQUENTIAL is always returned, so the
     * fallbacks below only run when getPrefs() returns null. valueOf() throws on a stored name
     * that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If there is no mode saved in preferences, use mode from
        // current playlist, if any.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /********************************************************
     * Repeat mode
     * NOTE: In this activity, repeat and shuffle modes are
     * saved in preferences and are applied to any new
     * playlist.
     *******************************************************/

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
        // drawable and differ by tint, accent for OFF and base for ALL_TRACKS.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int colorFilter = accentColor;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = accentColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = baseColor;
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = baseColor;
                    break;
                default:
                    colorFilter = accentColor;
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return; // Return to avoid setting colorFilter twice.
            }
            repeat.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, the playlist, the icon and the saved REPEAT_MODE preference. A null
     * service or playlist only skips that step.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Same rules as loadShuffleMode(): OFF is the stored default, and an unknown stored name makes
     * valueOf() throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // If there is no repeat mode saved in preferences, use mode from
        // current playlist, if any.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /********************************************************
     * Toasts and dialogs
     *******************************************************/

    // Called by applyShuffleMode() and applyRepeatMode().
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused. A quick run of shuffle or
            // repeat taps replaces the message on screen instead of queueing several toasts.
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
     * Sound changes need WRITE_SETTINGS first. The choice is kept in the pending fields across the
     * trip to the system settings screen, which returns through onActivityResult() with request
     * code 50.
     */
    private void promptWriteSettings(final int permissionRequestCode, final int pos) {
        // Store the parameters.
        pendingRequestCode = permissionRequestCode;
        pendingSoundType = pos;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the write settings approval activity.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // permission toggle.
                                Uri uri = Uri.parse("package:com.pelverel.theoffspringlagulawas");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                // After that activity finishes, onActivityResult()
                                // will be called with requestCode = 50.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used. The permission is checked directly because the settings screen
        // does not report the choice. Granting continues into the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. The pair is not saved in the instance state, so
                // if the screen was recreated while the settings screen was open, both are back at
                // -1 and the flow ends silently.
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    // If needed, this will request file permission.
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // Clear the pending data.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves both buttons; the listeners tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /********************************************************
     * ServiceConnections
     *******************************************************/

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. If
            // that returns null, audioService stays null: refreshPlaybackUi() shows the stopped
            // state, and the blink and autoplay steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist swap below, so the controls first reflect whatever queue
            // the service already holds. The later autoplay or adapter update then builds on that.
            refreshPlaybackUi();

            // If playback of this playlist is paused, start blinking.
            if (audioService != null) {
                if (isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If necessary, start autoplay.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service queue takes this activity's playlist. That way the play
                // and next buttons work before any track has been chosen.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If there is no queued playlist, send activity's current playlist
                    // to the audio service.
                    audioService.setPlaylist(playlist);
                    // Whenever this class hands a list to the service, it also resets retryCount
                    // to 0. Here it also turns off resume playback for the newly queued list.
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Update the current playlist with the instance in the audio service.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    // The adapter is switched to the service's instance too, so rows, playTrack()
                    // and the service all read one object.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit AutoPlayTrack extra wins over the plain autoplay flag. Both are
                // cleared, so autoplay happens at most once per onCreate().
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist());
                // Worked cases: a service paused on this playlist gives canAutoPlay false, so
                // coming back to a paused track never restarts it. A service paused on another
                // screen's list, or stopped, gives true and playback starts at the requested or
                // first track.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Update repeat and shuffle buttons.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy().
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at its shared file and preloads this screen's own cache
            // file before the first sync pass. The pass only touches items the service reports as
            // loaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio307789_cache.dat");
            // A pass still running from an earlier connection is cancelled, so the new pass works
            // from the freshly preloaded data.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio307789.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    /********************************************************
     * Inner classes
     *******************************************************/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is dropped unless this screen's playlist is the service's queue, so a
         * second player screen never shows another list's state. STATE_CHANGED updates the
         * buttons, seek bar, title and blinking for each state, then redraws the rows and restarts
         * a cache sync pass. POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR only touch the
         * seek bar or the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If this activity is not playing the current playlist,
            // ignore the action.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
                boolean isPlaying = false;
                // valueOf() throws if the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        isPlaying = true;
                        updatePlayPauseButtons(isPlaying);
                        // Preparing counts as playing for the buttons, so Pause appears while the
                        // track is still being prepared, and any blinking from an earlier pause
                        // stops.
                        stopBlinking();
                        // Clear the seek bar. Progress broadcasts will begin shortly.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        isPlaying = true;
                        updatePlayPauseButtons(isPlaying);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused starts the blinker, so the frozen elapsed time flashes until
                        // playback resumes or stops.
                        isPlaying = false;
                        updatePlayPauseButtons(isPlaying);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Clear the seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // isPlaying is still false here, so Stopped always shows Play.
                        updatePlayPauseButtons(isPlaying);
                        stopBlinking();
                        // Clear the track title unless it already shows the 'no track' text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows and starts a fresh cache sync. A row's cache
                // state depends on which track is current and whether it plays, streams or is
                // paused.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
                if (syncTask != null) {
                    syncTask.cancel(true);
                }
                syncTask = new CacheSyncTask();
                syncTask.activity = Audio307789.this;
                syncTask.execute();
            } else if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // seekBar is null until refreshPlaybackUi() or a Stopped broadcast looks it up,
                // and it is cleared in onStop(). Position updates before that are dropped.
                if (seekBar != null) {
                    // Progress is in the same units as the seek bar maximum, which
                    // refreshPlaybackUi() sets from getDuration(). TimeFormatter turns the same
                    // value into the elapsed-time label.
                    int progress = intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track label. While stopped, a real title is blanked
                // instead unless the label already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Keep the title cleared while stopped.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String text = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
                if (text != null) {
                    // Display any error reported by the service.
                    setTrackTitle(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED install the manager's
         * current playlist, with preference modes and service sync applied. NOT_LOADED falls back
         * to expanding from resources, and ERROR only acts on expand failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field playlist is replaced, so it compares the service
                // queue with the old list. A service with nothing queued also counts, so the first
                // load gets queued.
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // Modes are read from preferences before the swap and then forced onto the
                // received list. Saved preferences therefore override whatever modes the loaded
                // file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The new list comes from the manager's static holder, not from the intent, so it
                // is whatever was last set there.
                Playlist receivedPlaylist = Audio307789_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced with the service before the adapter switches to it. The new list
                    // therefore already carries the service's current index and playback state
                    // when its rows are drawn.
                    syncServicePlaylist(playlist);

                    // Update the RecyclerView.
                    refreshTrackList();

                    // Refresh the shuffle and repeat buttons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Only the LOADED path saves here. The EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra sent by expandPlaylist().
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        // Queue the new playlist in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Runs last, so the control bar compares the service's queue with the new
                    // playlist object rather than the one it replaced.
                    refreshPlaybackUi();

                    // If playback of this playlist is paused, start blinking.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist receivedPlaylist = Audio307789_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the RecyclerView.
                    refreshTrackList();

                    // Refresh the shuffle and repeat buttons.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (isPlayingThisPlaylist) {
                        // Queue the new playlist in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped whether or not a playlist arrived, so the spinner never keeps running
                // after an expand finishes.
                stopRefreshAnimation();

            } else if ("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf() throws if the STATUS extra names no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand failure ends the spinner. Load and save failures are
                            // ignored here.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Matches the new playlist's position to the audio service's queued playlist
    // and queues the new playlist in the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // There are three outcomes. A service with no queue takes the new list at once. A queue
        // that matches the list, or is the same playlist, takes it after the playback state is
        // copied. A queue that is neither is left alone and the method returns early. Both callers
        // assign the field first, so playlist and newPlaylist are the same object here. A null
        // service or list does nothing at all.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetIds();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's index if it still points at the item being played.
                    // Otherwise look the item up in the new list, first by item and then by uri. A
                    // position of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            position = newPlaylist.indexOf(current);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Make sure the playlist has the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Update the playlist in the service.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk. It
     * returns TRUE when any record changed. The activity field has no constructor and must be set
     * before execute(). The loop reads the activity's fields from the worker thread and stops
     * between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio307789 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both policy flags are read once per pass, so a change made during the pass
                // applies from the next one.
                boolean cacheEnabled = NetworkPolicy.isCachingAllowed(),
                        autoDownloadEnabled = NetworkPolicy.isDownloadAllowed();
                AudioItem current;
                boolean isPlayingThisPlaylist;
                if (activity.audioService != null) {
                    isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is queued, current is only the placeholder from
                    // AudioItem.empty(). isCurrentTrack is acted on below only together with
                    // isPlayingThisPlaylist.
                    current = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    AudioItem item;
                    String uri;
                    // The size is read once, before the loop. Items whose getItem returns null are
                    // skipped without stopping the pass.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(current);
                        // Sync the file status only if the cache service already has
                        // the file information.
                        if (activity.audioCacheService.isLoaded(uri)) {
                            // Worked cases: a record marked downloaded whose file is gone has its
                            // flag cleared. A record not marked downloaded but in state DOWNLOADED
                            // gets the flag set when the file exists, or its state reset to NONE
                            // when it does not. A downloaded record whose file exists is left as
                            // it is.
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // fileExists is false whenever caching is disabled. Turning the cache
                            // off therefore unmarks every cached item on the next pass.
                            if (cacheItem.downloaded) {
                                boolean fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                if (fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED items are handed to the download queue
                            // if they are downloadable and not live. In every other case, a
                            // PLAYING or STREAMING marker left on a track that is no longer
                            // current is reset to STOPPED.
                            if (!autoDownloadEnabled || state != CacheItem.CacheState.QUEUED) {
                                if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Worked case: row 3 is still marked PLAYING after the service
                                    // moved on to row 4. Row 3 is reset to STOPPED here, and row 4
                                    // gets its marker from the block below in the same pass.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.queueDownload(item.uri);
                            }
                        }
                        // If the item is the current track, update its status unconditionally.
                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            // Playing sets STREAMING or PLAYING depending on the service's
                            // streaming flag, and paused sets PAUSED. In any other service state,
                            // such as stopped, the current row's state is left untouched.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service no track can be current, so this pass only
                    // reconciles download flags with the files. Playing and streaming markers are
                    // left alone, and QUEUED items are not handed to the download queue.
                    boolean fileExists;
                    AudioItem item;
                    String uri;
                    CacheItem cacheItem;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        // Sync the file status only if the cache service already has
                        // the file information.
                        if (activity.audioCacheService.isLoaded(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                if (fileExists) {
                                    activity.audioCacheService.setDownloadedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed as an Object because the task is declared with raw types. onPostExecute casts
            // it back.
            Boolean b = new Boolean(changed);
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled task never touches the list. onPostExecute runs on the main thread, so
            // the adapter may be notified here.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /********************************************************
     * AudioListAdapter.ContextMenuCreator methods
     *******************************************************/

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the list position and its group id is the action.
        // onContextItemSelected decodes both, so the group numbers here must match the cases
        // there.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Set group 6 = Track info
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item, and the header then shows that item's
            // title instead of the generic menu title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also requires telephony, the same rule startSetRingtone enforces, so a device
        // without a phone never sees the entry.
        if (ringtoneEnabled && hasTelephony()) {
            // Set group 1 = Set Ringtone
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            // Set group 2 = Set Notification Sound
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            // Set group 3 = Set Alarm Sound
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            // Set group 4 = Share
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Hands an empty playlist shell to the manager through the static setter before the service
     * starts. The manager then fills it from the four resource arrays. The result arrives as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio307789_PlaylistManager.class);
        // Create the PlaylistExpander.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist built in onCreate(), so both ways of building the list give one
        // playlist id.
        expander.path = "Audio307789/playlist_790759_495624_307789";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Load the shuffle mode.
        expander.shuffleMode = loadShuffleMode();
        // Load the repeat mode.
        expander.repeatMode = loadRepeatMode();
        // Save the activity class name in the playlist.
        expander.activityClassName = getClass().getName();

        Audio307789_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio307789_track_files);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio307789_track_titles);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio307789_track_descriptions);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio307789_track_types);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307789_playlist.json");
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", DEFAULT_ENABLED);
        startService(intent);
        // The spinner keeps going until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives
        // or onStop() stops it.
        startRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleColor) {
        // -1 means the swatch gave no main color, so the control bar background is left alone.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs even when no main colour arrived, so the control tints are always set, from the
        // title colour or from the toolbar theme.
        applyThemeColors(titleColor);
    }

    /**
     * titleColor -1 means the toolbar theme's text color is used. With no toolbar theme, baseColor
     * keeps its current value. accentColor starts equal to baseColor and becomes the theme's
     * secondary color when a toolbar theme exists.
     */
    private void applyThemeColors(int titleColor) {
        // Get the theme base color.
        if (titleColor == -1) {
            int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbar_theme);
                titleColor = ThemeUtils.getTextColor(context);
                baseColor = titleColor;
            }
        } else {
            baseColor = titleColor;
        }
        // Worked case: no toolbar_theme attribute and titleColor -1 leave baseColor at its initial
        // 0xDFFFFFFF, and accentColor equals it, so every control gets the same tint.
        accentColor = baseColor;
        int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbar_theme);
            accentColor = ThemeUtils.getInactiveColor(context, baseColor);
        }

        // Set colors for the control bar.
        // Play button.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        // Pause button.
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        // Title and time.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        // Previous track button.
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        // Next track button.
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat mode indicators.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time.
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(baseColor);
        }
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no prompt is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Worked example: title "Song", empty album, artist "Band" and year "1999" give "Song (Band,
     * 1999)". A remote item appends a space and its uri. With no title, only the uri is used. The
     * result always passes through R.string.listening_to, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Append the non-empty metadata after the title,
                // e.g. "Title (Album, Artist, Year)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Album comes first when present, then artist, then year, each after a comma
                    // and a space.
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index before the item is read from the adapter. The adapter must
     * hold this same playlist, or the item and the index can disagree. Nothing plays while the
     * service is unbound, apart from the index change.
     */
    private void playTrack(int position) {
        // Update the current track
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Validate the parameters and start playback.
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // A position the adapter does not hold yields null and skips playback, but the
            // playlist index has already moved to it.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // Update audioService playlist and start playback.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);

            // Always create a new Intent rather than updating the original one.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi() rewrite the title, because it
            // checks titleView == null, and makes setTrackTitle() look the view up again.
            titleView = null;
            // serviceBinding stops onStart() from binding a second time before the connection
            // callback arrives.
            if (!serviceBound) {
                // Bind to the service; refreshPlaybackUi() runs once it is connected.
                serviceBinding = true;
                // The play intent doubles as the bind intent. BIND_AUTO_CREATE creates the service
                // if needed and keeps it alive while bound.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /*******************************************************
     * Action bar methods
     *******************************************************/

    private void savePlaybackState() {
        // Save the current scroll position and playback state.
        if (layoutManager != null) {
            // The first fully visible row is stored as listIndex. NO_POSITION, meaning no row is
            // fully visible, is stored as 0. refreshTrackList() scrolls back to this row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            // getPreferences() opens this activity's own file, separate from the shared file that
            // getPrefs() uses for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists.
                        // listIndex is written either way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The refresh action exists only while needsRefresh is set. A spin requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A visible share action is forced onto the toolbar with its own icon instead of sitting
        // in the overflow.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // While needsRefresh is set, the refresh item is kept and remembered for the spinner.
        // Otherwise the item is removed and the reference dropped, so stopRefreshAnimation() has
        // nothing to collapse.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The checked submenu entries are taken from preferences every time the menu opens, so they
     * follow changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode menu item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem subMenuItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // Repeat mode menu item.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * savePlaylist marks the item as handled here. Repeat items with no playlist, and both shuffle
     * items, leave it false and are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean savePlaylist = false;
        String message;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    savePlaylist = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    savePlaylist = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    savePlaylist = true;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop needs no playlist. It only sends the service's stop action while bound, and the
            // item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                savePlaylist = true;
                break;
            case R.id.goto_current_track:
                savePlaylist = true;
                // The list scrolls to the playlist's current track; a toast tells when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls the list to the current row, without changing playback or the saved
                    // listIndex.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList() can restore
                // it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                savePlaylist = true;
                break;
            case R.id.share:
                // Share what is playing, or else the current playlist item,
                // or else the default name.
                message = "";
                // If playback is active, get the item that is playing or paused.
                if (audioService != null && audioService.isPrepared()) {
                    // Worked case: a prepared service whose now-playing text equals the no-track
                    // label leaves the message empty. If the current item is remote, the message
                    // becomes just its uri. With neither, the app-name fallback below applies.
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, statusText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // If nothing is playing, use the playlist's current item.
                    AudioItem item2 = playlist.getCurrentItem();
                    message = buildNowPlayingText(item2);
                }
                if (message.length() == 0) {
                    // defaultSourceId is the application label resource read in onCreate().
                    // getAppName falls back to the loaded label when it is 0.
                    message = getString(R.string.listening_to,
                            AppInfoUtils.getAppName(this, defaultSourceId));
                }
                // Start the share app activity.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                savePlaylist = true;
                break;
        }

        // Unhandled items, including the Up button, reach AndromoActivity.onOptionsItemSelected,
        // which handles parent navigation.
        if (!savePlaylist) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /*******************************************************
     * Playlist methods
     *******************************************************/

    private SharedPreferences getPrefs() {
        // Opened by a fixed name, so any code that opens the same name shares these shuffle and
        // repeat choices.
        return getSharedPreferences("com.pelverel.theoffspringlagulawas.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isNewHtml(String html) {
        // Worked case: a stream whose uri equals lastBadHtml returns false, so onPrepareDialog
        // shows empty metadata at once instead of fetching again. A null uri also returns false.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * maxAge is sent as MAX_AGE_MILLISECS. onCreate() passes 86400000 (24 h), or 0 when track info
     * is being restored. onRestart() passes 24 h.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.action.LOAD",
                null, this, Audio307789_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307789_playlist.json");
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from resources instead.
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before the options menu exists there is no item to spin. The request is remembered and
     * replayed by onCreateOptionsMenu().
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The spin is the refresh item shown as an expanded action view. collapseActionView in
            // stopRefreshAnimation() ends it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start the animation once the options menu provides the item.
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Always looks up the seek bar again, because onStop() clears it. When this playlist is not
     * the one queued, every control is reset and the seek bar is disabled.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter ra = recyclerView.getAdapter();
            if (ra != null) {
                ra.notifyDataSetChanged();
            }
            return;
        }
        // Update the SeekBar.
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is rewritten only when the view was dropped, nothing was written yet, or
            // it shows the no-track label. Otherwise an error text set by a broadcast stays
            // visible.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String str = "";
            // A position or duration of -1 is shown as "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                str = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                str = "0:00";
            }
            setCurrentTimeText(str);
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // The one-second updater is scheduled only while playing. It then reschedules
                // itself for as long as playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Reset to the beginning.
            seekBar.setProgress(0);
        }

        // Add the seek bar listener.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The listener is replaced on every refresh. It seeks only for user drags while this
            // playlist is queued, but updates the time label for any user drag while the service
            // is bound. Progress set from code passes fromUser false and is ignored.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Update the Play and Pause buttons.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing. It stops once playback stops
     * or onStop() clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is handed to the seek bar as it is, and the bar keeps
                        // progress at zero or above. The label reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Check again in a second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use and later only swaps its playlist. It then restores the
     * saved scroll row and runs any pending autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once. After that, only its playlist is swapped, which
            // keeps the layout manager's scroll state.
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio307789));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Refresh with the current playlist.
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the row saved by savePlaybackState(). With nothing saved, the list
            // starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If necessary, start autoplay.
        if (playlist != null && audioService != null) {
            // With no service bound yet, the autoplay flags are kept for onServiceConnected().
            // Autoplay never interrupts this playlist while it is playing or paused; it only
            // starts when the service is stopped or paused on another playlist.
            if (autoPlayTrack >= 0) {
                // Worked case: the service is paused on this same playlist, so autoplay is skipped
                // and the paused track stays paused, but autoPlayTrack is still consumed.
                boolean isPlayingThisPlaylist =
                        (playlist.isSameAs(audioService.getPlaylist()));

                // Start playback if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so a later refresh cannot replay the
                // requested track.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist =
                        (playlist.isSameAs(audioService.getPlaylist()));

                // Start playback if the service is stopped, or paused on another playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so there is nothing to clear.
                return;
            }
            // Reached only after one of the two autoplay branches has run, so autoPlayPending is
            // cleared once either request has been considered.
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is passed through the manager's static setter, which must be called before
     * startService().
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.action.SAVE",
                null, this, Audio307789_PlaylistManager.class);
        intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                "Audio307789_playlist.json");
        // Give PlaylistManager this object.
        Audio307789_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*******************************************************
     * AdLoader methods
     *******************************************************/
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*******************************************************
     * BlinkController methods
     *******************************************************/

    // Toggles the current time view between blinker.start() and blinker.stop().
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is only known after setCurrentTimeText() has looked it up. Until
            // then the blink does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Leaves the time visible, so blinking never stops in the hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /*******************************************************
     * Track info
     *******************************************************/

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog and id 3 the progress dialog. showDialog() creates each managed
        // dialog once and reuses it until removeDialog() discards it. That is why every end of a
        // fetch removes dialog 3, so the next request builds it fresh and onPrepareDialog starts a
        // new fetch.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // A new view is inflated each time the dialog is created. onPrepareDialog() and
                // onSaveInstanceState() read whichever view was inflated last.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState() records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                // Indeterminate, because none of the fetch tasks report progress.
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog, so the
                // next request builds a new one.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel that comes after the fetch has finished finds infoTask null and
                        // leaves the dialog for the finishing path, which removes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return d;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Managed dialogs are created once and prepared on every showDialog(). Id 2 fills the info
     * fields. Id 3 starts the fetch, so the fetch restarts whenever dialog 3 is shown again,
     * including after recreation with trackInfoItem restored from the saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The dialog is refilled on every show, so whatever calls showDialog(2) must
                // assign the track* strings first.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows R.string.track_has_no_title. The title section is
                        // never hidden.
                        textView.setText(
                                (trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each empty field hides its heading and divider as well, so the dialog shows
                    // no blank sections.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                // Posted so that the scroll applies after layout has measured the
                                // newly set description. An earlier scrollTo would be limited by
                                // the old content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Get info
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // Live streams go through MetadataFetchTask and its ResultCallback. Other
                    // items use AssetMetadataTask for assets or StreamMetadataTask otherwise, both
                    // reporting through an InfoCallback.
                    if (item.type.isLiveStream()) {
                        // Live stream: fetch the stream metadata unless it was already seen.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, TrackMetadata.empty());
                            return;
                        }
                        // trackInfoItem stays set while the fetch runs, so onSaveInstanceState()
                        // keeps it and a recreated screen can repeat the fetch.
                        trackInfoItem = item;
                        Audio307789_MetadataResultCallback l = new Audio307789_MetadataResultCallback(this, item);
                        MetadataFetchTask td = new MetadataFetchTask(l);
                        infoTask = td;
                        td.execute(new String[]{item.uri});
                    } else {
                        trackInfoItem = item;
                        Audio307789_TrackInfoCallback l = new Audio307789_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // Load the file from assets.
                            AssetMetadataTask t = new AssetMetadataTask(l);
                            infoTask = t;
                            AssetFileDescriptor fd = null;
                            try {
                                String path = item.uri;
                                // Prepend the playlist folder, if any.
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    // Worked case: folder "music" and uri "a.mp3" open the asset
                                    // "music/a.mp3". An empty or null folder uses the uri as it
                                    // is.
                                    path = playlist.folder + "/" + path;
                                }
                                fd = getAssets().openFd(path);
                                // After execute() the task owns fd and closes it. If openFd
                                // throws, no descriptor was opened, so the catch has nothing to
                                // close.
                                t.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // Posted to the main handler, so the fallback runs after this
                                    // prepare call and showDialog(3) have returned, and its
                                    // removeDialog(3) then acts on the shown dialog.
                                    handler.post(new Audio307789_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask t = new StreamMetadataTask(l);
                            infoTask = t;
                            t.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // A null item, such as when dialog 3 is restored without a saved
                        // trackInfoItem, ends with the error toast instead of a fetch.
                        handler.post(new Audio307789_TrackInfoErrorToast(this));
                    }
                }
            }
        }
    }

    /**
     * Clears the running task, then does the UI work on the main handler so fetch callbacks may
     * call this from any thread. It removes the progress dialog before showing the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Fill in the track info fields.
                    if (result == null ||
                            result == TrackMetadata.empty()) {
                        // Taken for a null result, or for the very object that
                        // TrackMetadata.empty() returns. The check compares references, so a
                        // separate result that merely holds no data goes to the statistics branch.
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a title, it goes under the item title after a
                        // blank line, e.g. "Title" + newline + newline + "Stream title".
                        trackTitle = (result.getStreamTitle().length() > 0 ?
                                item.title + newLine + newLine + result.getStreamTitle() :
                                item.title);
                        // Any non-zero status counts as online.
                        String online = getString((result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        // Worked case: status 1 with 3 current, 2 unique, 5 peak, 10 max listeners
                        // and bitrate 128 gives five lines. The first is the online label, then
                        // the current-and-unique, peak, max and bitrate strings, each filled with
                        // its numbers.
                        trackShoutcast = online + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always blanked here, so those sections are hidden
                    // for every fetched result.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // Steps of showTrackInfo run by Audio307789_TrackInfoCallback and Audio307789_TrackInfoFallback:
    // clearTrackInfo ends the fetch, refreshTrackInfoViews scrolls the info dialog to the top,
    // resetTrackInfoState has nothing to do.
    static void clearTrackInfo(Audio307789 activity) {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    static void refreshTrackInfoViews(Audio307789 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void resetTrackInfoState(Audio307789 activity) {
    }

    /*******************************************************
     * Activity lifecycle methods
     *******************************************************/

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll row and playback state are kept even if the process
        // is later killed in the background.
        savePlaybackState();
    }

    /**
     * The order matters here. Views and the RecyclerView are set up before saved state restores
     * the title, and the autoplay flags are set before the playlist is built, since
     * refreshTrackList() reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio307789_activity_title);

        // Buttons and labels.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With no stub, the control lookups below return null, and each use of them is
        // null-checked.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }

        // The RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Not null-checked; the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default name used for sharing.
        if (defaultSourceId == -1) {
            defaultSourceId = AppInfoUtils.getAppNameResId(this);
        }

        // True when the info dialog was open or a fetch was running. In that case the playlist
        // load asks for max age 0.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved trackInfoItem means dialog 3 was fetching. That counts as showing info
                // for the max-age choice below.
                isShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reset the track title.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore UI state variables.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the extras.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // autoPlayTrack is -1 when the extra is absent. fromNotification then decides whether
            // autoPlayPending is set: a fresh launch without it sets the flag, while a rotation
            // with saved state or a launch from the notification does not.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification",
                    false);
        }

        // Now that extras have been processed, initialize the autoplay flag.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Initialize the playlist.
        if (Audio307789_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, no new request is sent, and its
            // broadcast will deliver the playlist. Expandability is recomputed only on a fresh
            // launch, since a recreated screen restored it from the saved state.
            if (savedInstanceState == null) {
                // Check whether playlist can be expanded.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307789_track_types,
                        R.array.Audio307789_track_files);
                needsRefresh = playlistExpandable;
            }
            // If a playlist is expanding, start refresh animation.
            if (Audio307789_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Check whether playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307789_track_types,
                    R.array.Audio307789_track_files);
            if (playlistExpandable) {
                // If a playlist is expandable, load it. It will be expanded if necessary.
                needsRefresh = true; // Show the refresh action.
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                // The playlist is not expandable, so build it here from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio307789/playlist_790759_495624_307789";
                // A playlist that cannot be expanded is built synchronously from the four arrays
                // and shown at once. No broadcast is involved and no refresh action appears.
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio307789_track_files,
                        R.array.Audio307789_track_titles,
                        R.array.Audio307789_track_descriptions,
                        R.array.Audio307789_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Load the shuffle mode.
                loaded.shuffleMode = loadShuffleMode();
                // Load the repeat mode.
                loaded.repeatMode = loadRepeatMode();
                // Save the activity class name in the playlist.
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        }

        // Set volume control stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set initial colors. They change again when the toolbar swatch is ready.
        applyThemeColors(-1);
    }

    /**
     * Only expandable playlists are reloaded. EXPANDED re-expands, SAVED reloads with a 24 h max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload the playlist if needed.
        if (playlistExpandable) {
            AdManager.refresh();
            // Re-expand the playlist if it was expanded, or load the saved playlist.
            PlaylistStatus status = Audio307789_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binding happens once, and serviceBinding covers the gap before the connection callback. The
     * receivers live from here to onStop(), so broadcasts sent while stopped are missed. The
     * closing refreshPlaybackUi() resyncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Start and bind to AudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so that a running download outlives the screen
        Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Register AudioService receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register PlaylistManager receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelverel.theoffspringlagulawas.Audio307789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Reset the playback controls, track title and seek bar.
        refreshPlaybackUi();
    }

    /**
     * The keys must match the ones read back in onCreate(). The info scroll position is captured
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                // While the dialog is closed, no scroll key is written and onCreate() reads the
                // default 0.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The playlist is not saved while the manager is saving or expanding, so it cannot overwrite
     * that work. The service is unbound only if the connection completed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio307789_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            // Cancelled before the cache service is unbound, since the pass calls that service for
            // every item.
            syncTask.cancel(true /* interrupt thread */);
            syncTask = null;
        }
        // Be sure to unbind from the service.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the audio service receiver and clear its reference.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister PlaylistManager receiver.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset UI references.
        titleView = null;
        // Clearing seekBar also stops progressUpdater, which reposts only while seekBar is
        // non-null.
        seekBar = null;

        // Stop any refresh animation in the action bar.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its result from reaching this destroyed screen's dialogs.
        // audioService is set to null last, after its earlier disconnect left the reference in
        // place.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*******************************************************
     * Event listeners
     *******************************************************/

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play always queues this screen's playlist and starts from its current index, or
                // from 0 without a playlist, even when the service was playing another list.
                if (audioService != null) {
                    // Always create a new Intent rather than updating the original one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service holds another list, prev and next only move this playlist's
                // current index and redraw the rows. Nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                String shuffleMessage;
                // Every mode other than SEQUENTIAL turns shuffle off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                applyShuffleMode(shuffleMode, shuffleMessage);
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                String repeatMessage;
                // Each tap moves on one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMessage = getString(R.string.repeat_is_off);
                        applyRepeatMode(Playlist.RepeatMode.OFF, repeatMessage);
                        break;
                    case OFF:
                        repeatMessage = getString(R.string.repeating_current_song);
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatMessage);
                        break;
                    case ONE_TRACK:
                        repeatMessage = getString(R.string.repeating_all_songs);
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatMessage);
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the list position and the group id selects the action. Groups 1 to 3 need
     * WRITE_SETTINGS before the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 marks items that did not come from the track menu.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    // Worked flow on Android 6 and later without WRITE_SETTINGS:
                    // promptWriteSettings stores (1, position), the settings screen returns with
                    // code 50, and onActivityResult continues with setSoundWithPermission(1,
                    // position), which then asks for storage if needed.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                        return true;
                    } else {
                        promptWriteSettings(1, position);
                        return true;
                    }
                }
                break;
            case 2:  // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                        return true;
                    } else {
                        promptWriteSettings(2, position);
                        return true;
                    }
                }
                break;
            case 3:  // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                        return true;
                    } else {
                        promptWriteSettings(3, position);
                        return true;
                    }
                }
                break;
            case 4:  // Share
                if (shareEnabled) {
                    String message = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfoUtils.getAppName(this, defaultSourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:  // Track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // Get info
                        trackInfoItem = ai;
                        showDialog(3);
                    }
                }
                // Always consumed, even when the item could not be found.
                return true;
            case 11:  // Download and Play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable()) {
                        boolean isLive = (ai.type.isLiveStream());
                        if (!isLive) {
                            // Separate request codes for the load intent and the play intent.
                            // PendingIntents that differ only in extras would otherwise be matched
                            // and reuse each other.
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = ai.title;
                            Intent receiverIntent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY",
                                    null, this, AudioService.class);
                            receiverIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX",
                                    position);
                            receiverIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE",
                                    0);
                            if (p != null) {
                                receiverIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID",
                                        p.id);
                            }
                            receiverIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio307789_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                receiverIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE",
                                        title);
                            }
                            // Pass along an intent that loads the saved playlist.
                            Intent loadIntent =
                                    Audio307789_PlaylistManager.createLoadIntent(this,
                                            "Audio307789_playlist.json");
                            // Wrapped as a PendingIntent, so whoever receives the play intent can
                            // later send it to load Audio307789_playlist.json through the manager.
                            PendingIntent delayedIntent = PendingIntent.getService(
                                    this, RequestCodes.next(),
                                    loadIntent, 0);
                            receiverIntent.putExtra(
                                    "com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT",
                                    delayedIntent);
                            PendingIntent pi = PendingIntent.getService(this,
                                    requestCode, receiverIntent, 0);
                            // Now download it and play when done.
                            if (pi != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts the service with the same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri, false /* do not force download */,
                                            true /* start playback when done */, pi);
                                } else {
                                    intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", ai.uri);
                                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true; // onContextItemSelected
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true; // onContextItemSelected
                            }
                        }
                    }
                }
                break;
            case 12:  // Download in Queue
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable()) {
                        boolean isLive = (ai.type.isLiveStream());
                        if (!isLive) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(ai.uri);
                                // Queueing needs no PendingIntent. Without a bound service, the
                                // DOWNLOAD intent carries AUTOPLAY false, so the file is
                                // downloaded without playing.
                                return true; // onContextItemSelected
                            } else {
                                intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);
                                startService(intent);
                                return true; // onContextItemSelected
                            }
                        }
                    }
                }
                break;
            case 13:  // Cancel Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // Cancel works only through a bound cache service. When unbound, the item
                        // falls through to the final return and is still reported as handled.
                        audioCacheService.cancelDownload(ai.uri);
                        return true; // onContextItemSelected
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row through playTrack().
            case 14:
            case 15: // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true; // onContextItemSelected
            case 16:  // Pause
                // Pause and stop act only on the current track of this playlist while the service
                // has it queued.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    // Send a pause intent.
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true; // onContextItemSelected
                }
                break;
            case 17:  // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                    // Send a stop intent.
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true; // onContextItemSelected
                }
                break;
            case 18:  // Clear playback position
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        // The current track is also rewound in the player. Any other track only
                        // has its stored progress reset.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position),
                                    0
                            );
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                                playlist.getUri(position),
                                0
                        );
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                            return true; // onContextItemSelected
                        }
                    }
                }
                break;
            case 19: // Delete From Cache
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent that starts the service when it is not bound.
                            audioCacheService.deleteFromCache(ai.uri);
                            return true; // onContextItemSelected
                        } else {
                            intent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", ai.uri);
                            startService(intent);
                            return true; // onContextItemSelected
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out, including disabled actions, are still reported as handled.
        return true;
    }

    /*******************************************************
     * AndromoActivity-specific config strings
     *******************************************************/

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // NavigationHelper treats the first entry as the Up target and checks that it names a
        // loadable class other than this one.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

}
