/*
 * Runs a screen that lists one fixed playlist of audio tracks, plays them through a bound
 * AudioService and follows their download state through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays in onCreate or requested from
 * Audio307798_PlaylistManager, whose local broadcasts, handled by PlaylistManagerReceiver, deliver
 * the loaded or expanded playlist. syncServicePlaylist then hands that playlist to the audio
 * service, and refreshPlaylistView shows it in the RecyclerView. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The playlist, the two
 * service references and the cached control views are shared by the receivers, the service
 * connections, the background CacheSyncTask and the click handlers; audio-service broadcasts are
 * ignored unless the service is playing this activity's playlist.
 */
package com.pelverel.theoffspringlagulawas;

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

/**
 * Acts as the adapter's item-click listener and context-menu builder, and as the click listener
 * for the play, pause, previous, next, shuffle and repeat buttons wired up in onCreate.
 */
public class Audio307798 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
  
  // Dialog ids
  static final int DIALOG_TRACK_INFO = 2;
  
  // Dialog for getting track info
  protected static final int DIALOG_GETTING_TRACK_INFO = 3;
  
  /**
   * Ringtone kinds passed to SetRingtoneService in the RINGTONE_TYPE extra and turned into a label
   * by getRingtoneTypeName, which throws for any other value.
   */
  protected static final int ringtoneTypeRingtone = 1;
  protected static final int ringtoneTypeNotificationSound = 2;
  protected static final int ringtoneTypeAlarmSound = 4;
  
  /**
   * Request codes shared by the storage-permission request and by the handlers that map each code
   * back to a ringtone kind: 1 to the ringtone, 2 to the notification sound and 3 to the alarm
   * sound.
   */
  protected static final int setRingtoneRequestIndex = 1;
  protected static final int setNotificationSoundRequestIndex = 2;
  protected static final int setAlarmSoundRequestIndex = 3;
  
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending ringtone request once that screen returns.
   */
  private static final int managePermissionsRequestIndex = 50;
  
  /**
   * Set by onToolbarSwatchReady and used as the background of the music controls bar.
   */
  private int toolbarColor;
  
  @Override
  public String[] getParentClassNamesArray()
  { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override
  protected boolean isParentReachable()
  {
    return helper.isReachable(this, "material");
  }
  
  /**
   * Builds share text as the title plus a bracketed list of the non-empty artist, album and year.
   * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; album "B" and
   * year "2000" without an artist give "Song (B, 2000)". With no title the URI alone is used,
   * without brackets. A null item, or one with neither title nor URI, gives an empty argument; the
   * result always goes through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String result = "";
    
    if (item != null)
    {
      String title = item.title;
      
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        
        // The brackets are added only when at least one of the three parts is present, so a bare
        // title stays as it is.
        if (hasArtist || hasAlbum || hasYear)
        {
          title += " (";
          
          if (hasArtist)
          {
            title += artist;
            
            if (hasAlbum)
            {
              title += ", " + album;
              
              if (hasYear) title += ", " + year;
            }
            else
            {
              if (hasYear) title += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            title += album;
            
            if (hasYear) title += ", " + year;
          }
          else
          {
            if (hasYear) title += year;
          }
          
          title += ")";
        }
        
        // A remote item also gets a space and its URI after any bracket list; for example title
        // "Song" with artist "A" becomes "Song (A) " followed by the URI.
        if (item.isRemote())
        {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
        
        result = title;
      }
      else
      {
        String uri = item.uri;
        
        if ((uri != null) && (uri.length() > 0))
        {
          result = item.uri;
        }
      }
      
    }
    
    return getString(R.string.listening_to, result);
  }
  
  
  /**
   * Starts a ringtone request once write-settings access is granted. Without
   * WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK button requests the
   * permission, or requests it directly; either way the answer comes back in
   * onRequestPermissionsResult under the same request code. With the permission already held it
   * runs setRingtoneFromItem at once for the kind matching the request code.
   */
  private void checkPermissionAndSetRingtone(int requestCode, int position)
  {
    // Stored first so the dialog callbacks, onActivityResult and onRequestPermissionsResult can
    // find the row and kind later; the paths that end a request reset both to -1.
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    
    // Check if the permissions have been granted
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Permission not granted.
      // Check if we need to show an explanation.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user asynchronously; the callback
        // will retry the permission operation if the user agrees.
        
        // Create a confirmation dialog
        String message = getString(R.string.file_save_permission_request);
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // One listener serves both dialog buttons, so `which` decides; Cancel and any other
            // value drop the pending request.
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Request the permission. The result will be received in the
                // callback method.
                ActivityCompat.requestPermissions(Audio307798.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                // Don't request permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        
        showConfirmDialog(message, listener, cancelListener);
      }
      else
      {
        // No explanation needed; request the permission.
        // The result will be received in the callback method.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // Only the three known request codes set a ringtone; any other code does nothing but still
      // clears the pending state below.
      switch (requestCode)
      {
        case setRingtoneRequestIndex:
        {
          setRingtoneFromItem(position, ringtoneTypeRingtone);
          break;
        }
        case setNotificationSoundRequestIndex:
        {
          setRingtoneFromItem(position, ringtoneTypeNotificationSound);
          break;
        }
        case setAlarmSoundRequestIndex:
        {
          setRingtoneFromItem(position, ringtoneTypeAlarmSound);
          break;
        }
        default:
          break;
      }
      
      // Cleared here because nothing will call back later for a request that was served
      // immediately.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
    
  }
  
  private static boolean flag = true;
  
  private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
  
  
  // Playlist-related variables
  private boolean playlistExpandable;
  /**
   * The playlist this screen shows. It is replaced whenever the playlist manager broadcasts a
   * loaded or expanded playlist, and onServiceConnected may swap it for the service's own object
   * when both hold the same content, so a reference taken earlier may no longer be the current
   * one.
   */
  private Playlist playlist;
  private CacheEntry cacheEntry;
  
  // User interface-related variables
  private boolean needRefresh;
  /**
   * The action-bar refresh item; null until the options menu is built, and whenever needRefresh is
   * false, in which case the item is removed from the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * True while a refresh indicator is wanted but could not be shown yet; onCreateOptionsMenu
   * starts the indicator when it finds this set. It is saved across recreation as
   * StartProgressWhenActionReady.
   */
  private boolean refreshing;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several handlers
   * compare it with the no_track string to decide whether to overwrite or blank the title.
   */
  private String statusText;
  
  /**
   * autoPlayOnStart is true only on a fresh launch not opened from a notification; autoPlayTrack
   * is the AutoPlayTrack intent extra, -1 when absent. Both are consumed once, by whichever of
   * onServiceConnected or refreshPlaylistView first finds both a playlist and a connected service.
   */
  private boolean autoPlayOnStart;
  private int autoPlayTrack = -1;
  
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;
  
  /**
   * Control views cached on first lookup; onStop and playTrack null some of them so the next
   * setter finds them again in the current layout.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  
  /**
   * Looked up lazily by updatePlayPauseButtons as well as by onCreate; after each update exactly
   * one of the two is visible.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * Built in onCreate with a LinearLayoutManager; onCreate uses the view without a null check, so
   * the audio_main layout must contain R.id.recycler.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  // Receivers for service broadcasts
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver is created and registered in onStart only when its field is null, and
   * unregistered and nulled in onStop, so each is registered at most once; the audio receiver
   * above follows the same rule.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  
  // Local broadcast manager
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * Filled in onCreate from AppInfoUtils.getAppNameResId and passed back to
   * AppInfoUtils.getAppName to build the fallback share text.
   */
  int colorIndex = -1;
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAutoPauseEnabled();
    }
    
  }
  
  /**
   * Updates the controls from audio-service broadcasts carrying a state change, a position, a
   * now-playing text or an error. Every broadcast is ignored while the service is not playing this
   * activity's playlist, which also covers the case of no connected service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
      boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
      
      // Without this guard, playback of another playlist would move this screen's seek bar and
      // change its title.
      if (!isCurrentPlaylist) return;
      
      // Check the state parameter
      if ("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.STATE");
        intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
        
        // valueOf needs the STATE extra to be the exact name of a PlaybackState constant; a
        // missing or unknown name throws here.
        AudioService.PlaybackState pState = AudioService.PlaybackState.valueOf(state);
        
        switch(pState)
        {
          // On stop the seek bar, the current time and the play button return to their idle look
          // and the blink stops, leaving the time label visible.
          case Stopped:
          {
            // Audio playback has been stopped
            
            // Reset the seek bar
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTrackTitleBlink();
            
            // Update the title text
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              // The title is blanked only when it does not already show the no-track text, so that
              // message survives a stop.
              setTrackTitle("");
            }
            
            break;
          }
          // While paused the blinker toggles the current-time label; the Playing, Preparing and
          // Stopped branches stop it again.
          case Paused:
          {
            // Playback has been paused
            updatePlayPauseButtons(false);
            
            // Start the blinker
            if (blinker != null)
            {
              blinker.start();
            }
            
            break;
          }
          // refreshPlaybackUi reloads duration and position and restarts the one-second progress
          // loop for the new track.
          case Playing:
          {
            // Playback has started
            shouldRefreshUi();
            refreshPlaybackUi();        
            updatePlayPauseButtons(true);
            stopTrackTitleBlink();
            
            break;
          }
          // Preparing keeps the pause button visible and resets the position to 0:00 before the
          // duration is known.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            
            updatePlayPauseButtons(true);
            stopTrackTitleBlink();
            
            // Reset the seek bar
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            
            setCurrentTime("0:00");
            
            break;
          }
          default:
            break;
        }
        
        // Every state change redraws all rows so they are rebuilt from the current state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        
        // The previous sync task is cancelled and replaced; the new task reads the activity
        // through its activity field, which must be set before execute because doInBackground
        // dereferences it.
        if (cacheSyncTask != null)
        {
          cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio307798.this;
        cacheSyncTask.execute();
        
      }
      else if ("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED".equals(action))
      {
        // The SEEK_POSITION extra, default 0, moves the bar and is formatted by TimeFormatter for
        // the label; without a seek bar the update is dropped.
        if (seekBar != null)
        {
          // Get the parameters
          int position = intent.getIntExtra("com.pelverel.theoffspringlagulawas.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(position);
          
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          isDebugLogging();
        }
      }
      else if ("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // The text arrives already formatted by the service. A missing or empty text shows
        // no_track. A text arriving while the service is stopped blanks the title instead, unless
        // the title already reads no_track, in which case the new text is shown.
        shouldShowNowPlaying();
        
        // Get the new track title
        // Note: this is already formatted depending on whether the current track
        // is remote or local.
        String trackTitle = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.NOW_PLAYING_TEXT");
        
        if ((trackTitle == null) || (trackTitle.length() == 0))
        {
          trackTitle = getString(R.string.no_track);
        }
        else if (audioService != null)
        {
          // If playback is stopped, ignore the text change
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
          {
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              trackTitle = "";
            }
          }
        }
        
        setTrackTitle(trackTitle);
      }
      else if ("com.pelverel.theoffspringlagulawas.broadcast.ERROR".equals(action))
      {
        // Get the error message
        String errorMessage = intent.getStringExtra("com.pelverel.theoffspringlagulawas.extra.ERROR_MESSAGE");
        
        // A null message leaves the title as it was.
        if (errorMessage != null)
        {
          // Set the current track text to the error message
          setTrackTitle(errorMessage);
        }
        
      }
      
    }
  }
  
  /**
   * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by
   * loadPlaylist, expandPlaylist and savePlaylist. Loaded and expanded playlists are taken from
   * Audio307798_PlaylistManager.getCurrentPlaylist and pushed to the adapter and the service; a
   * PLAYLIST_NOT_LOADED answer starts an expansion instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      // isCurrentPlaylist is decided before this.playlist is replaced, so it compares the
      // service's playlist with the one this screen had until now; a service holding no playlist
      // also counts as current.
      if ("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        Playlist playlist = null;
        boolean isCurrentPlaylist = false;
        
        if ((audioService != null) && ((audioService.getPlaylist() == null) 
            || audioService.getPlaylist().isSameAs(Audio307798.this.playlist)))
        {
          isCurrentPlaylist = true;
        }
        
        // The saved repeat and shuffle modes are read first and then applied to the new playlist,
        // so a choice stored in preferences overrides whatever the delivered playlist carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        
        playlist = Audio307798_PlaylistManager.getCurrentPlaylist();
        
        if (playlist != null)
        {
          Audio307798.this.playlist = playlist;
          Audio307798.this.playlist.repeatMode = repeatMode;
          Audio307798.this.playlist.shuffleMode = shuffleMode;
          
          // syncServicePlaylist may carry the service's current track and playback state into the
          // new playlist before handing it over; after the view and icons are updated,
          // savePlaylist asks the manager to store it under Audio307798_playlist.json.
          syncServicePlaylist(Audio307798.this.playlist);
          
          // Update the adapter
          refreshPlaylistView();
          
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          
          // Save the playlist
          savePlaylist();
          
          // The service's playlist is set here only when the service was on this screen's playlist
          // or had none, and its retry count restarts at 0.
          if (isCurrentPlaylist)
          {
            audioService.setPlaylist(Audio307798.this.playlist);
            audioService.retryCount = 0;
          }
          
          shouldRefreshUi();
          refreshPlaybackUi();
          isDebugLogging();
          
          // After a reload into a paused service the time label resumes blinking, since
          // refreshPlaybackUi does not start the blinker.
          if ((audioService != null) &&
              isPlayingCurrentPlaylist() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            // Start the blinker
            if (blinker != null)
            {
              blinker.start();
            }
          }
          
          isAutoPauseEnabled();
        }
        
      }
      else if ("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A PLAYLIST_NOT_LOADED answer to loadPlaylist is followed by an expansion request built
        // from the track resource arrays.
        expandPlaylist();
      }
      else if ("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled like PLAYLIST_LOADED except that no save request is sent here, the expand
        // request having set SAVE_AFTER_EXPANDING, and the refresh indicator stops even when no
        // playlist came back.
        Playlist playlist = null;
        boolean isCurrentPlaylist = false;
        
        if ((audioService != null) && ((audioService.getPlaylist() == null) 
            || audioService.getPlaylist().isSameAs(Audio307798.this.playlist)))
        {
          isCurrentPlaylist = true;
        }
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        
        playlist = Audio307798_PlaylistManager.getCurrentPlaylist();
        
        if (playlist != null)
        {
          Audio307798.this.playlist = playlist;
          Audio307798.this.playlist.repeatMode = repeatMode;
          Audio307798.this.playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(Audio307798.this.playlist);
          
          // Update the adapter
          refreshPlaylistView();
        
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          
          if (isCurrentPlaylist)
          {
            audioService.setPlaylist(Audio307798.this.playlist);
            audioService.retryCount = 0;
          }
          
          isAutoPauseEnabled();
        }
        
        stopRefreshIndicator();
      }
      else if ("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.STATUS");
        
        if (status != null)
        {
          // The STATUS extra must be the exact name of a PlaylistStatus constant, because
          // valueOf throws on any other name.
          PlaylistStatus playlistManagerStatus = 
            PlaylistStatus.valueOf(status);
          
          // Only a failed expansion needs handling here, to stop the indicator started by
          // expandPlaylist; save and load errors leave the screen unchanged.
          switch (playlistManagerStatus)
          {
            case ERROR_EXPANDING:
            {
              stopRefreshIndicator();
              break;
            }
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
            {
              break;
            }
          }
          
        }
        
      }
      
    }
  }
  
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if (!"com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR".equals(action);
      }
      
    }
  }
  
  private int lastRotation = -1;
  
  /**
   * Picks the control colours and tints the music controls. A toolbarTextColor of -1 asks for the
   * toolbar theme's text colour; if the theme attribute is missing, defaultColor keeps its earlier
   * value. accentColor is the theme's inactive shade of defaultColor, or defaultColor itself
   * without a theme. Buttons, time labels and title use defaultColor; the shuffle and repeat
   * indicators start in accentColor until their update methods retint them for the current mode.
   */
  private void applyThemeColors(int toolbarTextColor)
  {
    if (toolbarTextColor == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      
      if (toolbarTheme != 0)
      {
        defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      defaultColor = toolbarTextColor;
    }
    
    accentColor = defaultColor;
    
    // The theme id is read again because the branch above looks it up only for -1.
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    
    if (toolbarTheme != 0)
    {
      accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
    }
    
    // Set the play and pause buttons' colors
    ImageView playImage = (ImageView) findViewById(R.id.play);
    
    if (playImage != null)
    {
      playImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    
    if (pauseImage != null)
    {
      pauseImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    
    // Set the text color of the track title
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    
    if (trackTitleView != null)
    {
      trackTitleView.setTextColor(defaultColor);
    }
    
    TextView textView = (TextView) findViewById(R.id.time_current);
    
    if (textView != null)
    {
      textView.setTextColor(defaultColor);
    }
    
    textView = (TextView) findViewById(R.id.time_total);
    
    if (textView != null)
    {
      textView.setTextColor(defaultColor);
    }
    
    // Set the forward and rewind buttons' colors
    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    
    if (prevImage != null)
    {
      prevImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    
    if (nextImage != null)
    {
      nextImage.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
    }
    
    // Set the shuffle and repeat indicators' colors to accent
    ImageView shuffleIndicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
    
    if (shuffleIndicatorImage != null)
    {
      shuffleIndicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
    
    if (repeatIndicatorImage != null)
    {
      repeatIndicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  { return false; }
  
  /**
   * Connection to AudioService. On connect it stores the service, refreshes the controls, resumes
   * the blink for a paused current playlist, reconciles the two playlists and serves any pending
   * autoplay; the shuffle and repeat icons are redrawn last, even with no playlist yet.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() 
  {
    @Override
    public final void onServiceConnected(
        ComponentName className, IBinder binder) 
    {
      // The binder must be a ServiceBinder, whose serviceRef supplies the service object.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      
      audioService = (AudioService) serviceBinder.serviceRef.get();
      serviceBound = true;
      
      refreshPlaybackUi();
      
      isDebugLogging();
      
      if ((audioService != null) &&
          isPlayingCurrentPlaylist())
      {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
          // Start the blinker
          if (blinker != null)
          {
            blinker.start();
          }
        }
      }
      
      // If there is a new controller, set the playlist
      // to the one in the service.
      if ((playlist != null) && (audioService != null))
      {
        // An empty service takes this screen's playlist. When the service already holds one with
        // the same content, the screen adopts the service's object, so both share one current
        // index and playback state, and the adapter is pointed at it; a different playlist in the
        // service is left alone.
        Playlist servicePlaylist = audioService.getPlaylist();
        
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          // The service's playlist is empty; fill it with
          // the activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setResumePlayback(isAutoPauseEnabled());
        }
        else
        {
          // The services's playlist is not empty; if it has the
          // same content as the activity's playlist, then the activity's
          // playlist should be replaced by the service's playlist.
          boolean samePlaylists = playlist.isSameAs(servicePlaylist);
          
          if (samePlaylists)
          {
            playlist = servicePlaylist;
            
            audioService.retryCount = 0;
            audioService.setResumePlayback(isAutoPauseEnabled());
            isAutoPauseEnabled();
            
            // Update the adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
            
          }
          
        }
        
        isAutoPauseEnabled();
        
        // An explicit track from the intent takes precedence over starting at track 0. Both
        // requests are cleared once used, so a later rebind does not start playback again.
        // Autoplay starts only when the service is stopped, or paused on a different playlist.
        boolean canAutoPlay = audioService.isStopped() ||
          (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        
        // Example: a fresh launch with AutoPlayTrack 3 while the service is stopped starts track
        // 3; if the service is paused on this same playlist nothing starts, but both requests are
        // still cleared.
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart)
        {
          if (canAutoPlay) playTrack(0);
          autoPlayOnStart = false;
        }
        
      }
      
      updateShuffleIcon(getPlaylistMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) 
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
    
  };
  
  /**
   * serviceBinding records that bindService has been called, so onStart and playTrack do not bind
   * twice; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  
  private boolean cacheBound;
  
  // Connection to the cache service
  private ServiceConnection cacheServiceConnection = new ServiceConnection() 
  {
    // On connect the cache service is given its current file and told to preload a second file,
    // then a fresh CacheSyncTask reconciles the list with the cache.
    @Override
    public final void onServiceConnected(
        ComponentName className, IBinder binder) 
    {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      
      cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      
      cacheBound = true;
      
      cacheService.setCurrentFile("audio_cache.dat");
      
      cacheService.preloadCache("Audio307798_cache.dat");
      
      isAutoPauseEnabled();
      
      if (cacheSyncTask != null)
      {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio307798.this;
      cacheSyncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) 
    {
      // cacheService keeps its old reference after disconnect; only cacheBound and cacheEntry are
      // reset.
      cacheBound = false;
      cacheEntry = null;
      isAutoPauseEnabled();
    }
    
  };
  
  private AudioService audioService;
  private AudioCacheService cacheService;
  
  // Show/hide the blinker for paused playback
  private boolean blinkVisible = false;
  /**
   * Each run flips currentTimeView between visible and invisible; stopTrackTitleBlink stops it and
   * forces the label visible. When and how often the runnable runs is up to BlinkController.
   */
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  // Progress updater
  private final Handler handler = new Handler();
  /**
   * Copies the service position into the seek bar and label, then reposts itself after 1000 ms
   * through the seek bar while the service is playing, so the loop ends by itself on pause or
   * stop. refreshPlaybackUi starts the loop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          
          // Update again in 1 second, if the audio service is playing
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
          
          return;
        }
        
        isDebugLogging();
      }
      
    }
  };
  
  // Cache synchronization task
  private CacheSyncTask cacheSyncTask;
  /**
   * Background task that makes the cache service's per-track records agree with the files on disk,
   * the network policy and the audio service's current track, then redraws the list when anything
   * changed. doInBackground runs off the main thread and reads the activity's fields directly,
   * seeing them as they are at each step.
   */
  final class CacheSyncTask extends AsyncTask
  {
    
    Audio307798 activity;
    
    // Background processing.
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist activityPlaylist = activity.playlist;
      boolean listAdapterChanged = false;
      
      if ((activityPlaylist != null) && (activity.cacheService != null))
      {
        // Both policy flags are read once per run: the caching flag decides whether downloaded
        // files are kept, the download flag whether queued rows are queued again.
        boolean canUseMobile = NetworkPolicy.isCachingAllowed();
        boolean canPreload = NetworkPolicy.isDownloadAllowed();
        
        if (activity.audioService != null)
        {
          // When another playlist is playing, AudioItem.empty() is compared instead of the
          // service's item, and the current-track branch below is skipped because
          // isCurrentPlaylist is false.
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          
          int size = activity.playlist.size();
          
          // isCancelled is checked on every row so a replaced task stops early.
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            
            if (item != null)
            {
              String url = item.uri;
              boolean currentTrack = item.isSameAs(currentItem);
              
              // Rows the cache service has no record for are not reconciled, but can still get a
              // playback status in the current-track branch below.
              if (activity.cacheService.isLoaded(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                
                // Example: with caching allowed and the file present the flag stays; if caching is
                // not allowed or the file is gone, the flag is cleared and the list is marked
                // changed.
                if (cacheItem.downloaded)
                {
                  // A row keeps its downloaded flag only while caching is allowed and its file is
                  // still on disk; otherwise the flag is cleared.
                  if (!(canUseMobile && activity.cacheFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setDownloadedFlag(url, false);
                    listAdapterChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED record without the flag gets the flag when its file is usable and
                  // otherwise falls back to NONE; either way the list is redrawn.
                  if (canUseMobile && activity.cacheFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setDownloadedFlag(url, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  
                  listAdapterChanged = true;
                }
                
                CacheItem.CacheState state = cacheItem.state;
                
                // With downloading allowed, QUEUED rows are queued again, but only for cacheable
                // items that are not live streams.
                if (canPreload &&
                    (state == CacheItem.CacheState.QUEUED))
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) ||
                          (state == CacheItem.CacheState.STREAMING)) &&
                         (!isCurrentPlaylist || !currentTrack))
                {
                  // A PLAYING or STREAMING status left on a row that is not the service's current
                  // track is reset to STOPPED.
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  listAdapterChanged = true;
                }
                
              }
              
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. In any other state the row is skipped with continue
              // and does not mark the list changed.
              if (isCurrentPlaylist &&
                  currentTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(
                        url, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setStatus(
                        url, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  
                  activity.cacheService.setStatus(
                      url, CacheItem.CacheState.PAUSED);
                }
                
                listAdapterChanged = true;
              }
              
            }
            
          }
          
        }
        else // No audio service
        {
          // Without an audio service only the downloaded-flag and file checks run; playback
          // statuses are left as they are.
          int size = activity.playlist.size();
          
          for (int i = 0; (i < size) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            
            if (item != null)
            {
              String url = item.uri;
              
              if (activity.cacheService.isLoaded(url))
              {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                
                if (cacheItem.downloaded)
                {
                  if (canUseMobile && activity.cacheFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  
                  activity.cacheService.setDownloadedFlag(url, false);
                }
                else
                {
                  // Records that are neither flagged downloaded nor in the DOWNLOADED state need
                  // no work.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  
                  if (canUseMobile && activity.cacheFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setDownloadedFlag(url, true);
                  }
                  else
                  {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                
                listAdapterChanged = true;
              }
              
            }
            
          }
          
        }
        
      }
      else if (activity.playlist != null)
      {
        // Cache is not bound (yet?)
        AudioCacheService service = activity.cacheService;
      }
      
      // Boxed so onPostExecute can read it back from the untyped AsyncTask result.
      return new Boolean(listAdapterChanged);
    }
    
    // Processing completion.
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean listAdapterChanged = (Boolean) result;
      
      // The adapter is redrawn only after an uncancelled run that changed something, and only
      // while the list view exists.
      if (!isCancelled() && listAdapterChanged.booleanValue() && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        
      }
      
    }
    
    // Cancel the task.
    @Override
    protected final void onCancelled()
    {
    }
    
  }
  
  // Returns true if the named file exists in the cache
  private boolean cacheFileExists(String fileName)
  {
    // A missing cache service or a null or empty name counts as absent; otherwise the service's
    // path for the name is checked on disk.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }
  
  // Hands a new playlist to the audio service, keeping the current track
  private void syncServicePlaylist(Playlist playlist)
  {
    // Callers assign the new playlist to this.playlist before calling, so the matches check below
    // compares the service's playlist with that new object. The hand-over happens only when the
    // service holds no playlist, holds this same object, or holds one with the same content; a
    // different playlist that is already playing is left in the service.
    if ((audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null)
      {
        // If the playlist has been updated, its IDs will change,
        // so they must be found again.
        Playlist.resetIds();
        
        // If the old playlist and new playlist are
        // different, find the currently playing item
        // in the new playlist.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(playlist))
          {
            return;
          }
          
          // The service's current index is reused when its playlist's item at that index is still
          // the one being played; otherwise the new playlist is searched for that item, first by
          // item and then by URI. Example: service index -1 while the playing item's URI sits at
          // row 5 of the new playlist gives index 5.
          int currentTrackIndex = servicePlaylist.getCurrentIndex();
          
          if ((currentTrackIndex == -1) || 
              !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            
            if (item != null)
            {
              currentTrackIndex = playlist.indexOf(item);
              
              if (currentTrackIndex == -1)
              {
                // Try by URI
                currentTrackIndex = playlist.indexOfUri(item.uri);
              }
            }
            else
            {
              currentTrackIndex = -1;
            }
          }
          
          // An index outside the new playlist, including -1 when the item was not found, leaves
          // the new playlist's own current index in place.
          if (playlist.isValidIndex(currentTrackIndex))
          {
            playlist.setCurrentIndex(currentTrackIndex);
          }
        }
        
        // The new playlist takes over the service's playback state so views reading it show the
        // same state.
        playlist.playbackState = audioService.getPlaybackState();
      }
      
      // Reached whenever the service exists and the playlist is non-null, unless the early return
      // above kept a different playlist in the service.
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
    }
  }
  
  // Connects the recycler view with the playlist
  private void refreshPlaylistView()
  {
    // Does nothing before onCreate has set up the recycler view.
    if (recyclerView == null) return;
    
    // If the adapter does not exist, create it;
    // otherwise, set the playlist.
    AudioListAdapter adapter = null;
    
    // The first call creates the adapter, passing this activity three times along with the
    // playlist and the audio_list_row_audio307798 row layout; later calls only swap the playlist.
    if (recyclerView.getAdapter() == null)
    {
      adapter = 
        new AudioListAdapter(this, this, this, 
                             playlist, 
                             R.layout.audio_list_row_audio307798);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      adapter = (AudioListAdapter) recyclerView.getAdapter();
      
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
      
    }
    
    // Retrieve the starting position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    
    if (prefs != null)
    {
      // Scroll position saved by savePlaybackState under listIndex in
      // Activity.getPreferences(MODE_PRIVATE), a different store from the className-named one
      // holding the modes; 0 when never saved.
      int startPosition = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(startPosition);
      }
      
    }
    
    // Start the track indicated by autoPlayTrack
    if ((playlist != null) && (audioService != null))
    {
      // Pending autoplay is served here when the playlist arrives after the service connected. A
      // request plays only if the service is stopped, or paused on another playlist; example:
      // AutoPlayTrack 2 with the service paused on this playlist starts nothing, yet autoPlayTrack
      // is still reset to -1.
      boolean isCurrentPlaylist = false;
      
      if (autoPlayTrack >= 0)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        
        isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
        
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isCurrentPlaylist)) // Service not playing, or different playlist
        {
          playTrack(autoPlayTrack);
        }
        
        autoPlayTrack = -1;
      }
      else if (autoPlayOnStart)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        
        isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
        
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isCurrentPlaylist)) // Service not playing, or different playlist
        {
          playTrack(0);
        }
        
      }
      else return;
      
      // Cleared once either request was looked at, so a later reload of the playlist does not
      // start playback again.
      autoPlayOnStart = false;
    }
    
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    // Only the write-settings screen's result is handled; every request code still reaches the
    // base class afterwards.
    switch (requestCode) 
    {
      case managePermissionsRequestIndex:
        // With access now granted and a request pending, the flow continues into the
        // storage-permission step; without access the request is dropped.
        if (canWriteSettings())
        {
          if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
          {
            // Set the ringtone with the specified type for the specified item
            checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
          }
          
        }
        else
        {
          // Clear the pending request code and track index
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        
        break;
      default:
        break;
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  // Shows or hides the expanding progress view
  private void startRefreshIndicator()
  {
    // Example: called from onCreate before any menu exists, refreshMenuItem is null, so refreshing
    // stays true and onCreateOptionsMenu starts the indicator later; with the item present the
    // action view expands and the flag is reset.
    refreshing = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshing = false;
    }
  }
  
  private void stopRefreshIndicator()
  {
    // Collapses the refresh action view when the item exists; the flag is cleared either way, so a
    // start still waiting for the menu is dropped.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    
    refreshing = false;
  }
  
  // Expands the current playlist
  private void expandPlaylist()
  {
    // Sends EXPAND to Audio307798_PlaylistManager. First an expander with this playlist's path,
    // source, saved modes and activity class becomes the manager's current playlist; the intent
    // then names the four track resource arrays, the save file and SAVE_AFTER_EXPANDING. The
    // answer arrives as PLAYLIST_EXPANDED or ERROR.
    Intent intent = 
      new Intent("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.action.EXPAND", null, 
                 getApplicationContext(), Audio307798_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio307798/playlist_790759_495624_307798";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    
    // Set the modes (which are only used if the existing playlist doesn't have them)
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    
    Audio307798_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307798_track_files);
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307798_track_titles);
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307798_track_descriptions);
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307798_track_types);
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME", "Audio307798_playlist.json");
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    // The indicator starts right after the request and is stopped by the PLAYLIST_EXPANDED handler
    // or an ERROR_EXPANDING status.
    startService(intent);
    startRefreshIndicator();
  }
  
  
  // Loads the current playlist
  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the manager to load Audio307798_playlist.json, passing maxAgeMillis in
    // MAX_AGE_MILLISECS. The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
    // expandPlaylist.
    Intent intent = 
      new Intent("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.action.LOAD", null, 
                 this, Audio307798_PlaylistManager.class);
    
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                    "Audio307798_playlist.json");
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  // Saves the current playlist
  private void savePlaylist()
  {
    // The manager's current playlist is set to this screen's playlist before the SAVE request for
    // Audio307798_playlist.json is sent.
    Intent intent = 
      new Intent("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.action.SAVE", null, 
                 this, Audio307798_PlaylistManager.class);
    
    intent.putExtra("com.pelverel.theoffspringlagulawas.PlaylistManager.extra.FILENAME",
                    "Audio307798_playlist.json");
    
    Audio307798_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(intent);
  }
  
  // Returns the preferences object
  private SharedPreferences getPreferences()
  {
    // Preferences file named by the className constant, holding REPEAT_MODE and PLAYLIST_MODE;
    // list position and playback state go to Activity.getPreferences(MODE_PRIVATE) instead.
    return getSharedPreferences(className, Context.MODE_PRIVATE);
  }
  
  // Returns the repeat mode saved in the shared preferences
  private Playlist.RepeatMode getRepeatMode()
  {
    // getString falls back to the OFF name, so a non-null prefs always yields a mode and the later
    // fallbacks run only when prefs is null. A stored name that is not a RepeatMode constant makes
    // valueOf throw.
    Playlist.RepeatMode repeatMode = null;
    
    // Get the repeat mode from the shared preferences (if saved)
    SharedPreferences prefs = getPreferences();
    
    if (prefs != null)
    {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    
    if (repeatMode == null)
    {
      // If there is a playlist, use its repeat mode
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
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
  
  // Returns the playlist mode saved in the shared preferences
  private Playlist.ShuffleMode getPlaylistMode()
  {
    // Same pattern as getRepeatMode with SEQUENTIAL as the default: preferences first, then the
    // playlist, the service, and finally SEQUENTIAL.
    Playlist.ShuffleMode playlistMode = null;
    
    // Get the playlist mode from the shared preferences (if saved)
    SharedPreferences prefs = getPreferences();
    
    if (prefs != null)
    {
      playlistMode = Playlist.ShuffleMode.valueOf(
                      prefs.getString("PLAYLIST_MODE", 
                                      Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    
    if (playlistMode == null)
    {
      // If there is a playlist, use its play mode
      if (playlist != null)
      {
        playlistMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        playlistMode = audioService.getShuffleMode();
      }
      else
      {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      
    }
    
    return playlistMode;
  }
  
  // Starts playing a track
  private void playTrack(int trackIndex)
  {
    // Sets the playlist's current index first, then asks the adapter for the item at trackIndex;
    // with no adapter, no item or no service nothing is sent. Otherwise the service gets this
    // playlist and a play intent carrying TRACK_INDEX, and is bound here if no connection exists
    // yet.
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    
    // The recycler view is used without a check, so playTrack must run after onCreate.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;
    
    if (adapter != null)
    {
      selectedItem = (AudioItem) adapter.getItem(trackIndex);
    }
    
    if ((selectedItem != null) && (audioService != null))
    {
      // Send the playlist to the audio service
      audioService.setPlaylist(this.playlist);
      audioService.retryCount = 0;
      audioService.setResumePlayback(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), 
                                 null, this, audioService.getClass()); 
      intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", 
                      trackIndex);
      
      startService(intent);
      
      // Dropping the cached title view makes the next refreshPlaybackUi rewrite the title, since
      // it rewrites only when trackTitleView is null or the status is null or no_track.
      trackTitleView = null;
      
      // The play intent doubles as the bind intent when no connection exists yet.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
      
    }
  }
  
  // Saves the playback state in the preferences
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row; -1, as for an empty list, is saved as 0.
      int startPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      
      if (startPosition == -1)
      {
        startPosition = 0;
      }
      
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        
        if (editor != null)
        {
          // Writes listIndex and, with a playlist, playerState as the PlaybackState name and
          // currentTrack as its index; commit writes synchronously before the caller continues.
          editor.putInt("listIndex", startPosition);
          
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
        
      }
      
    }
    
  }
  
  // Returns true if the current playlist is the one in the audio service
  private boolean isPlayingCurrentPlaylist()
  {
    // True only with a connected service and a playlist whose isSameAs matches the service's
    // playlist; broadcast handling, seeking and the pause button depend on it.
    if ((audioService != null) && (playlist != null) &&
        playlist.isSameAs(audioService.getPlaylist()))
    {
      return true;
    }
    
    return false;
  }
  
  // A confirmation dialog to manage permissions
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by its which argument; cancelling
    // the dialog goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
      setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
   * this package, whose return is handled in onActivityResult under managePermissionsRequestIndex;
   * Cancel, other buttons or dismissal clear the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    // Remember what the caller wants to do
    pendingRequestCode = requestCode;
    pendingTrackIndex = position;
    
    // Create a confirmation dialog
    String message = getString(R.string.write_settings_permission_request);
    
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            // Go to settings
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            
            intent.setData(Uri.parse("package:com.pelverel.theoffspringlagulawas"));
            startActivityForResult(intent, managePermissionsRequestIndex);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            // Reset the request type and position
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    
    showConfirmDialog(message, listener, cancelListener);
  }
  
  private static final String className = "com.pelverel.theoffspringlagulawas.AudioActivity";
  
  // Updates the visibility/status of the play/pause buttons
  private void updatePlayPauseButtons(boolean showControls)
  {
    // Example: showControls true while the service plays another playlist still shows Play, since
    // showPause needs both conditions.
    final boolean showPause = showControls && isPlayingCurrentPlaylist();
    
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    
    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    
    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
    
  }
  
  private static String getAnalyticsEventName()
  {
    // Produces "audio_event" by lowercasing the prefix and adding the suffix.
    String prefix = "Audio";
    
    return prefix.toLowerCase() + "_event"; 
  }
  
  private static boolean shouldRefreshUi()
  {
    return true;
  }
  
  private static boolean isDebugLogging()
  {
    return false;
  }
  
  private static boolean shouldShowNowPlaying()
  {
    return true;
  }
  
  private static boolean isAutoPauseEnabled()
  {
    return false;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio307798_activity_title);
  }
  
  @Override
  protected boolean isDetailActivity()
  { return false; }
  
  // Shows a message to the user
  private void showToast(String message)
  {
    if ((message == null) || (message.length() <= 0)) return;
    
    // One Toast is made once and reused, so a new message replaces the shown text rather than
    // queuing another toast.
    if (toast == null)
    {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    
    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
    
  }
  
  private boolean canWriteSettings()
  {
    // Before API 23 writing system settings needs no runtime grant, so the result stays true.
    boolean allowed = true;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      allowed = Settings.System.canWrite(this);
    }
    return allowed;
  }
  
  /**
   * Resets the controls to the no-track state when no service is connected or it plays another
   * playlist. Otherwise it enables the seek bar and, once the player is prepared, sets max,
   * position, times and title from the service and starts the progress loop while playing. A new
   * seek listener is attached on each call that reaches the connected branch.
   */
  private void refreshPlaybackUi()
  {
    // Looked up again on every call so a seek bar from a re-inflated layout is picked up.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    
    if (seekBar != null)
    {
      if ((audioService == null) || !isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        
        setTrackTitle(getString(R.string.no_track));
        stopTrackTitleBlink();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        
      }
      else
      {
        // Service connected
        
        // Update the SeekBar
        seekBar.setEnabled(true);
        
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          
          // Set the track title if needed
          if ((trackTitleView == null) ||
               (this.statusText == null) || 
               this.statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          
          // Update the current position
          int position = audioService.getCurrentPosition();
          
          // -1 from the service means no position and shows 0:00; the duration below follows the
          // same rule.
          if (position != -1)
          {
            seekBar.setProgress(position);
            
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          
          // Update the duration
          int duration = audioService.getDuration();
          
          if (duration != -1)
          {
            setTotalTime(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTime("0:00");
          }
          
          // Start the progress updater
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
          
        }
        else
        {
          // Clear the controls
          seekBar.setProgress(0);
          
        }
        
	      // Set up the controls for various media-related events
	      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	      {
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
	        {
	          // Only drags by the user seek. The service seeks only when it plays this playlist,
	          // yet the label follows the drag either way.
	          if (fromUser)
	          {
	            if (audioService != null)
	            {
	              // Do not seek if a different playlist is playing
	              if (isPlayingCurrentPlaylist())
	              {
	                audioService.seekTo(position);
	              }
	              
	              setCurrentTime(TimeFormatter.format(position));
	            }
	            
	          }
	          
	        }
	        
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar)
	        {
	        }
	        
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar)
	        {
	        }
	      });
	      
        // Shows Pause while playing and Play otherwise, subject to the same-playlist rule in
        // updatePlayPauseButtons.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      
    }
    
  }
  
  /**
   * Initial colours, replaced by applyThemeColors in onCreate and again when the toolbar swatch
   * arrives.
   */
  private int defaultColor = -536870913;
  private int accentColor = -536870913;
  
  /**
   * Looks the label up on first use and keeps it; when the layout lacks the view the text is
   * dropped.
   */
  private void setCurrentTime(String timeString)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeString);
    }
    
  }
  
  private void setTotalTime(String timeString)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null)
    {
      totalTimeView.setText(timeString);
    }
    
  }
  
  private void setTrackTitle(String trackTitle)
  {
    // Stored before the view lookup so statusText is current even when the layout has no title
    // view.
    statusText = trackTitle;
    
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
    
  }
  
  private void stopTrackTitleBlink()
  {
    // Until setCurrentTime has found currentTimeView this does nothing, not even stopping the
    // blinker.
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      
      // Ensure that the time view is visible
      currentTimeView.setVisibility(View.VISIBLE);
    }
    
  }
  
  /**
   * True while the info dialog is open; cleared by its OK button and its cancel listener, and
   * saved as ShowingTrackInfo.
   */
  boolean showingTrackInfo;
  
  private View trackInfoView;
  
  /**
   * Compared by hasNewHtml and kept across recreation under LastBad7Html; onCreate reads it back
   * from the saved state.
   */
  volatile String lastBadHtml;
  
  /**
   * The item whose info is being fetched. Non-null means the progress dialog is pending;
   * onPrepareDialog reads it to start the fetch, and it is parcelled into the saved state so
   * onCreate knows a fetch was pending.
   */
  AudioItem gettingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * Scroll offset of the description, captured in onSaveInstanceState and applied in
   * onPrepareDialog; set to 0 for each new info dialog.
   */
  int trackInfoScrollY;
  
  /**
   * The running fetch task, cancelled by Back on the progress dialog and in onDestroy.
   */
  MetadataTask trackInfoTask;
  
  /**
   * True only for a non-null value different from lastBadHtml; example: with lastBadHtml null any
   * non-null URI gives true, and null gives false.
   */
  private boolean hasNewHtml(String bad7Html)
  {
    boolean hasNew = false;
    
    if (bad7Html != null)
    {
      if (!bad7Html.equals(lastBadHtml))
      {
        hasNew = true;
      }
      
    }
    
    return hasNew;
  }
  
  /**
   * Builds the two managed dialogs on their first showDialog: the info dialog around the inflated
   * audio_track_info view, and an indeterminate progress dialog. Other ids go to the base class.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the fields
        // and scroll view inside it.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        { 
          // Cancel listener is called by the dialog
          // manager when the user presses the phone's
          // Back button.
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
        
        break;
      }
      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          // Cancel listener is called by the dialog
          // manager when the user presses the phone's
          // Back button.
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Back stops the task and forgets the request, and removeDialog discards the managed
            // dialog so the next showDialog builds a fresh one through onCreateDialog.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null; // Released
              gettingTrackInfo = null; // Also released
              
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
            
          }
        });
        
        dialog = progressDialog;
        
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    
    return dialog;
  }
  
  // Fills the track info fields from the item and its metadata
  private void prepareTrackInfo(AudioItem item, TrackMetadata trackMetadata)
  {
    String shoutcastText;
    
    // TrackMetadata.empty() is compared by identity, so only that exact object counts as no
    // metadata. With metadata the title becomes the item title, two line separators and the stream
    // title when one exists, and a five-line block lists status, current and unique listeners,
    // peak, maximum and bitrate.
    if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty()))
    {
      String newLine = System.getProperty("line.separator");
      
      trackInfoTitle = (trackMetadata.getStreamTitle().length() > 0)
        ? item.title + newLine + newLine + trackMetadata.getStreamTitle() : item.title;
      
      shoutcastText = new StringBuilder()
        .append(getString((trackMetadata.status != 0)
                          ? R.string.metadata_status_online
                          : R.string.metadata_status_offline)).append(newLine)
        .append(getString(R.string.metadata_current_listeners,
                          Integer.valueOf(trackMetadata.currentListeners),
                          Integer.valueOf(trackMetadata.uniqueListeners))).append(newLine)
        .append(getString(R.string.metadata_peak_listeners,
                          Integer.valueOf(trackMetadata.peakListeners))).append(newLine)
        .append(getString(R.string.metadata_max_listeners,
                          Integer.valueOf(trackMetadata.maxListeners))).append(newLine)
        .append(getString(R.string.metadata_bitrate,
                          Integer.valueOf(trackMetadata.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are cleared here every time, so onPrepareDialog hides those three
    // sections; the description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata)
  {
    // Both fields are cleared at once, so a later Back on the progress dialog finds no task to
    // cancel.
    trackInfoTask = null;
    gettingTrackInfo = null;
    
    if (handler != null)
    {
      // Posted through handler, which belongs to the thread that created the activity; the
      // progress dialog is removed before the info dialog is filled and shown scrolled to the top.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          prepareTrackInfo(item, trackMetadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewHtml(item.uri);
        }
      });
    }
  }
  
  // Ends the fetch: the task and the pending item are cleared, as in showTrackInfo.
  static void endTrackInfoFetch(Audio307798 activity)
  {
    activity.trackInfoTask = null;
    activity.gettingTrackInfo = null;
  }
  
  // A new info dialog starts scrolled to the top.
  static void applyTrackInfo(Audio307798 activity)
  {
    activity.trackInfoScrollY = 0;
  }
  
  // Nothing to prepare before dialog 2 is shown.
  static void refreshViews(Audio307798 activity)
  {
  }
  
  /**
   * Fills the info dialog each time it is shown, or starts the metadata fetch when the progress
   * dialog is about to show.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    if (id == DIALOG_TRACK_INFO)
    {
      // Nothing is filled when the dialog is shown without showingTrackInfo set or before its view
      // was inflated.
      if (showingTrackInfo && (trackInfoView != null))
      {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        
        if (titleTextView != null)
        {
          // A null or empty title shows track_has_no_title.
          String titleTextString = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) 
            ? trackInfoTitle : getString(R.string.track_has_no_title);
            
          titleTextView.setText(titleTextString);
        }
        
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = 
          (TextView) trackInfoView.findViewById(R.id.artist_text);
        
        // The artist, album, year, shoutcast and description sections follow one rule: heading,
        // divider and text are shown with a non-empty value and all three are GONE otherwise.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
          if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
          if (artistTextView != null)
          {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
          
        }
        else
        {
          if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
          if (artistLineView != null) artistLineView.setVisibility(View.GONE);
          if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }
        
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = 
          (TextView) trackInfoView.findViewById(R.id.album_text);
        
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
          if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
          if (albumTextView != null)
          {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
          
        }
        else
        {
          if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
          if (albumLineView != null) albumLineView.setVisibility(View.GONE);
          if (albumTextView != null) albumTextView.setVisibility(View.GONE);
        }
        
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = 
          (TextView) trackInfoView.findViewById(R.id.year_text);
        
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
          if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
          if (yearTextView != null)
          {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
          
        }
        else
        {
          if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
          if (yearLineView != null) yearLineView.setVisibility(View.GONE);
          if (yearTextView != null) yearTextView.setVisibility(View.GONE);
        }
        
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = 
          (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null)
          {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
          
        }
        else
        {
          if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
          if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        }
        
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = 
          (TextView) trackInfoView.findViewById(R.id.description_text);
        
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
          
          if (descriptionTextView != null)
          {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            
            // Restore the scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
              // Posted rather than applied at once, so the scroll runs later on the UI thread,
              // after this preparation has finished.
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
          if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
          if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
        }
        
      }
      
    }
    else if (id == DIALOG_GETTING_TRACK_INFO)
    {
      // Start the getting track info task
      final AudioItem item = gettingTrackInfo;
      
      // A null request, for example after Back cancelled it, ends with a failure toast.
      if (item != null)
      {
        // Live streams go through MetadataFetchTask when hasNewHtml accepts the URI; otherwise the
        // dialog opens at once with empty metadata.
        if (item.type.isLiveStream())
        {
          if (hasNewHtml(item.uri))
          {
            gettingTrackInfo = item;
            // The callback holds this activity and the item; the fetch task reports its result
            // through it.
            MetadataFetchTask.ResultCallback taskListener = new Audio307798_MetadataResultCallback(this, item);
            
            MetadataFetchTask fetchTask = 
              new MetadataFetchTask(taskListener);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
          
        }
        else
        {
          // Non-live items use an asset or a stream metadata task, both reporting to the same
          // InfoCallback.
          gettingTrackInfo = item;
          
          InfoCallback taskListener = new Audio307798_TrackInfoCallback(this, item);
          
          if (item.isAsset())
          {
            AssetMetadataTask assetTask = 
              new AssetMetadataTask(taskListener);
            trackInfoTask = assetTask;
            
            try
            {
              String assetName = item.uri;
              // A non-empty playlist folder prefixes the asset name: folder "music" and URI
              // "a.mp3" open "music/a.mp3".
              String assetFolder = playlist != null ? playlist.folder : null;
              
              if ((assetFolder != null) && !"".equals(assetFolder))
              {
                assetName = assetFolder + "/" + assetName;
              }
              
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
            }
            catch (IOException ex)
            {
              // An asset that cannot be opened drops the request and posts the fallback runnable
              // for the item.
              ex.printStackTrace();
              
              // Released
              trackInfoTask = null;
              gettingTrackInfo = null; // Also released
              
              if (handler != null)
              {
                handler.post(new Audio307798_TrackInfoFallback(this, item));
              }
              
            }
            
          }
          else
          {
            // Items that are not assets are read from their URI.
            StreamMetadataTask streamTask = 
              new StreamMetadataTask(taskListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
          
        }
        
      }
      else
      {
        if (handler != null)
        {
          handler.post(new Audio307798_TrackInfoErrorToast(this));
        }
        
      }
      
    }
    
  }
  
  @Override
  public void onBackPressed() 
  {
    super.onBackPressed();
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  /**
   * Cancels any info fetch and drops the pending request before the base class tears down;
   * audioService is cleared as well.
   */
  @Override
  protected void onDestroy() 
  {
    // Cancel the track info task
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    
    gettingTrackInfo = null;
    
    // Remove listeners
    audioService = null;
    
    // Call the inherited method
    super.onDestroy();
  }
  
  @Override
  protected void onStop() 
  {
    super.onStop();
    
    // Save the playlist 
    if (playlistExpandable && !Audio307798_PlaylistManager.isSavingOrExpanding(this))
    {
      // Skipped while the manager reports a save or expansion in progress, and for playlists that
      // are not expandable.
      savePlaylist();
    }
    
    // The sync task is cancelled and forgotten; the cache connection or the next state broadcast
    // starts a new one.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Unregister the service connection
    if (serviceBound)
    {
      // Both flags are reset so onStart binds again on the next start.
      unbindService(serviceConnection);
      
      serviceBound = false;
      serviceBinding = false;
    }
    
    // The cache service was also started in onStart, so unbinding here does not by itself stop it.
    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    
    // Unregister the broadcast receivers
    if (audioServiceReceiver != null)
    {
      // broadcastManager is set in onCreate, so it exists whenever a receiver is registered.
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshIndicator();
  }
  
  /**
   * Handles the storage-permission answer: the first grant result must be PERMISSION_GRANTED, and
   * the row comes from pendingTrackIndex rather than from the callback. Pending state is cleared
   * whatever the outcome; unknown codes go to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case setRingtoneRequestIndex:
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          // Set the ringtone with the specified type for the specified item
          setRingtoneFromItem(pendingTrackIndex, ringtoneTypeRingtone);
        }
        break;
      case setNotificationSoundRequestIndex:
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          // Set the ringtone with the specified type for the specified item
          setRingtoneFromItem(pendingTrackIndex, ringtoneTypeNotificationSound);
        }
        break;
      case setAlarmSoundRequestIndex:
        if ((grantResults.length > 0)
            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          // Set the ringtone with the specified type for the specified item
          setRingtoneFromItem(pendingTrackIndex, ringtoneTypeAlarmSound);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  
  /**
   * Rejects the request with a toast when external storage is not mounted, the playlist or row is
   * missing, the item is a live stream, or a ringtone is asked for on a device without telephony.
   * Otherwise SetRingtoneService gets the item, the playlist folder and the kind, and its
   * RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
   */
  private void setRingtoneFromItem(int selectedRow, int ringtoneType)
  {
    // Check the state of external storage
    String extStorageState = Environment.getExternalStorageState();
    
    if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
    {
      // Not mounted/available for writing
      Toast.makeText(this, 
                     getString(R.string.unable_to_set_no_external_storage, 
                               getRingtoneTypeName(ringtoneType)), 
          Toast.LENGTH_LONG).show();
      return;
    }
    
    // Get the item
    AudioItem item = null;
    
    if (playlist != null)
    {
      // An out-of-range row leaves item null and ends in the could-not-get-item toast.
      if (playlist.isValidIndex(selectedRow))
      {
        item = playlist.getItem(selectedRow);
      }
      
      if (item != null)
      {
        // Live streams can't be used as ringtones
        if (item.type.isLiveStream())
        {
          Toast.makeText(this, 
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          return;
        }
        else
        {
          // Only the ringtone kind needs telephony; notification and alarm sounds are allowed on
          // any device.
          boolean telephonySupported = hasTelephony();
          
          // Do not allow setting the ringtone on devices
          // that don't have a telephony stack (e.g. tablets and some
          // TV boxes)
          if (!telephonySupported && (ringtoneType == ringtoneTypeRingtone))
          {
            Toast.makeText(this, 
                           R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
            
            return;
          }
          
          // Asynchronously create the ringtone
          Intent intent = 
            new Intent(this, SetRingtoneService.class);
          
          intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          
          startService(intent);
        }
        
      }
      else
      {
        Toast.makeText(this, 
                       R.string.error_could_not_get_selected_item,
                       Toast.LENGTH_LONG).show();
      }
      
    }
    else
    {
      Toast.makeText(this, 
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
    }
    
  }
  
  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
   * onCreateContextMenu relies on the same check to hide the ringtone option.
   */
  private boolean hasTelephony()
  {
    // Check if the device has a telephony stack;
    // if it doesn't (e.g. a tablet or TV box)
    // then it is not allowed to set a ringtone
    boolean result = false;
    
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    
    if ((telephonyManager == null) || (telephonyManager.getPhoneType() != 
          TelephonyManager.PHONE_TYPE_NONE))
    {
      result = true;
    }
    
    return result;
  }
  
  
  private Toast toast = null;
  
  /**
   * Maps a ringtone kind to its label for the error toasts.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int subjectResId = -1;
    
    switch (ringtoneType)
    {
      case ringtoneTypeRingtone:
        subjectResId = R.string.ringtone;
        break;
      case ringtoneTypeNotificationSound:
        subjectResId = R.string.notification_sound;
        break;
      case ringtoneTypeAlarmSound:
        subjectResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    
    return getString(subjectResId);
  }
  
  // This method is executed when the user presses an item in the list
  @Override
  public final void onItemClick(final int position)
  {
    // Negative positions from the adapter are ignored.
    if (position < 0) return;
    
    playTrack(position);
    
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) return;
    
    int id = view.getId();
    
    // Play sends this screen's playlist to the service and starts the playlist's current index, or
    // 0 with no playlist; nothing happens before the service connects.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", 
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
        startService(intent);
        
        getAnalyticsEventName();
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
      // Previous and next go through the service only when it plays this playlist; otherwise only
      // the playlist's current index moves and the rows are redrawn, without starting playback.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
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
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        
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
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; the saved mode, not the playlist's,
      // decides which one is current.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
      // toast.
      switch (getRepeatMode())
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
  
  // Handles the selections of the track context menu
  @Override
  public boolean onContextItemSelected(MenuItem aItem)
  {
    // Ignore items without a position
    if (aItem.getItemId() != -1)
    {
      // The item id carries the row position and the group id carries the option, as set up by
      // onCreateContextMenu. An id of -1 goes straight to the base class.
      int selectedIndex = aItem.getItemId();
      
      switch (aItem.getGroupId())
      {
        // Info stores the row's item in gettingTrackInfo and shows the progress dialog;
        // onPrepareDialog then starts the fetch.
        case OPTION_INFO:
        {
          AudioItem item = null;
          
          if (playlist != null)
          {
            item = playlist.getItem(selectedIndex);
            
            if (item != null)
            {
              item.type.isLiveStream();
              
              gettingTrackInfo = item;
              
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          
          return true;
        }
        // Each ringtone kind first needs write-settings access; with it the storage-permission
        // step runs, otherwise the settings screen is requested. The allowed flags gate the
        // handlers as well as the menu entries.
        case OPTION_RINGTONE:
        {
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              checkPermissionAndSetRingtone(setRingtoneRequestIndex, selectedIndex);
            }
            else
            {
              requestWriteSettingsPermission(setRingtoneRequestIndex, selectedIndex);
            }
          }
          
          return true;
        }
        case OPTION_NOTIFICATION_SOUND:
        {
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              checkPermissionAndSetRingtone(setNotificationSoundRequestIndex, selectedIndex);
            }
            else
            {
              requestWriteSettingsPermission(setNotificationSoundRequestIndex, selectedIndex);
            }
          }
          
          return true;
        }
        case OPTION_ALARM_SOUND:
        {
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              checkPermissionAndSetRingtone(setAlarmSoundRequestIndex, selectedIndex);
            }
            else
            {
              requestWriteSettingsPermission(setAlarmSoundRequestIndex, selectedIndex);
            }
          }
          
          return true;
        }
        case OPTION_SHARE:
        {
          if (shareAllowed)
          {
            Intent i = null;
            
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(selectedIndex);
              
              if (item != null)
              {
                String text = buildNowPlayingText(item);
                
                if (text.length() == 0)
                {
                  text = getString(R.string.listening_to, AppInfoUtils.getAppName(this, colorIndex));
                }
                
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                Toast.makeText(this, 
                    R.string.error_could_not_get_selected_item, 
                    Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, 
                  R.string.error_no_playlist, 
                  Toast.LENGTH_LONG).show();
            }
            
            if (i != null)
            {
              startActivity(i);
            }
          }
          
          return true;
        }
        // Pinning builds a play request for the row and asks the cache service to download the
        // item with that request attached. The play intent carries the row index, player type 0,
        // the playlist id, the manager's action prefix, the title when present, and a second
        // PendingIntent that reloads Audio307798_playlist.json.
        case OPTION_PIN:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(selectedIndex);
            
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
            {
              // Distinct request codes from RequestCodes.next keep the PendingIntents apart, since
              // PendingIntents that differ only in their extras match one another.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = item.title;
              
              Intent serviceIntent = 
                new Intent("com.pelverel.theoffspringlagulawas.audio.action.PLAY", null,
                           this, AudioService.class);
              serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TRACK_INDEX", selectedIndex);
              serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
              
              if (currentPlaylist != null) 
              {
                serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              
              serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_MANAGER_PREFIX", 
                                     Audio307798_PlaylistManager.getActionPrefix());
              
              if ((title != null) && !title.isEmpty())
              {
                serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.TITLE", title);
              }
              
              Intent playlistLoadIntent = 
                Audio307798_PlaylistManager.newLoadIntent(this, "Audio307798_playlist.json");
              
              serviceIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYLIST_LOAD_INTENT", 
                                     PendingIntent.getService(this, RequestCodes.next(), 
                                                              playlistLoadIntent, 0));
              
              PendingIntent pendingIntent = 
                PendingIntent.getService(this, requestCode,
                                         serviceIntent, 0);
              
              if (pendingIntent != null)
              {
                // A bound cache service is called directly; without it the same download is
                // requested through a DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                // AUTOPLAY_INTENT.
                if (cacheService != null)
                {
                  // Use the cache service to download the item and
                  // start playback once the download completes.
                  cacheService.download(item.uri, false, true, pendingIntent);
                }
                else
                {
                  // The cache service is not bound; ask it to download
                  // the item through an intent.
                  Intent queueIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheService.class);
                  
                  queueIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item.uri);
                  queueIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", true);
                  queueIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY_INTENT",
                                       pendingIntent);
                  
                  startService(queueIntent);
                }
                
                // break leaves the switch, so a successful pin reaches the analytics calls and
                // returns true; a null PendingIntent shows an error toast instead.
                break;
              }
              
              Toast.makeText(this, 
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              
              return true;
            }
            
          }
          
          return true;
        }
        // For a cacheable, non-live row this queues a download through the bound cache service, or
        // sends a DOWNLOAD intent with AUTOPLAY false when the service is not bound.
        case OPTION_UNPIN:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(selectedIndex);
            
            if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.queueDownload(item.uri);
                return true;
              }
              
              Intent unpinIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DOWNLOAD",
                                              null,
                                              getApplicationContext(),
                                              AudioCacheService.class);
              
              unpinIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item.uri);
              unpinIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.AUTOPLAY", false);
              
              startService(unpinIntent);
              return true;
            }
            
          }
          
          return true;
        }
        // Cancelling a download needs a bound cache service; otherwise the choice is ignored.
        case OPTION_CACHE_STOP:
        {
          if ((playlist != null) && (cacheService != null))
          {
            AudioItem item = playlist.getItem(selectedIndex);
            
            if (item != null)
            {
              cacheService.cancelDownload(item.uri);
              return true;
            }
            
          }
          
          return true;
        }
        // Both play options start the row and then reach the analytics calls after the switch.
        case OPTION_PLAY:
        case OPTION_PLAY_CONTEXT_MENU:
        {
          playTrack(selectedIndex);
          break;
        }
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        case OPTION_PAUSE:
        {
          if ((audioService != null) && (playlist != null)
              && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(selectedIndex))
          {
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            
            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                              null, this, audioService.getClass());
            startService(serviceIntent);
            
            return true;
          }
          
          return true;
        }
        case OPTION_STOP:
        {
          if ((audioService != null) && (playlist != null)
              && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(selectedIndex))
          {
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            
            Intent serviceIntent = 
              new Intent(audioService.getStopAction(),
                         null, this, audioService.getClass());
            startService(serviceIntent);
            
            return true;
          }
          
          return true;
        }
        case OPTION_RESTART_DOWNLOAD:
        {
          boolean rebindAdapter = false;
          
          if ((audioService != null) && (playlist != null))
          {
            if (playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(selectedIndex))
            {
              // For the current row of the playing playlist the service seeks to 0; in both
              // branches the cache service's saved progress for the row's URI is set to 0 when
              // that service is bound.
              audioService.retryCount = 0;
              audioService.setResumePlayback(false);
              
              // For the row being played, playback goes back to the start and its saved
              // position is reset to 0.
              audioService.seekTo(0);
              
              if (cacheService != null)
              {
                // Reset the saved position
                cacheService.setProgress2(playlist.getUri(selectedIndex), 0);
              }
              
              rebindAdapter = true;
            }
            else if (cacheService != null)
            {
              // Reset the saved position
              cacheService.setProgress2(playlist.getUri(selectedIndex), 0);
              rebindAdapter = true;
            }
            
            // Rows are redrawn only when something was reset.
            if (rebindAdapter)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
              
            }
            
          }
          
          return true;
        }
        // Removal goes to the bound cache service directly or, when it is not bound, through a
        // DELETE intent for the item's URI.
        case OPTION_UNCACHE:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(selectedIndex);
            
            if (item != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteFromCache(item.uri);
                return true;
              }
              
              Intent uncacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
              
              uncacheIntent.putExtra("com.pelverel.theoffspringlagulawas.extra.FROM_URI", item.uri);
              
              startService(uncacheIntent);
              return true;
            }
            
          }
          
          return true;
        }
        default:
        {
          return super.onContextItemSelected(aItem);
        }
      }
      
      // Reached only through the break statements of the play and pin cases.
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      
      return true;
    }
    else
    {
      return super.onContextItemSelected(aItem);
    }
    
  }
  
  /**
   * Group ids that tag context-menu entries; onCreateContextMenu puts the row position into each
   * entry's item id. It adds only the INFO, RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND and SHARE
   * groups.
   */
  private static final int OPTION_RINGTONE = 1;
  private static final int OPTION_NOTIFICATION_SOUND = 2;
  private static final int OPTION_ALARM_SOUND = 3;
  private static final int OPTION_SHARE = 4;
  private static final int OPTION_INFO = 6;
  private static final int OPTION_PIN = 11;
  private static final int OPTION_UNPIN = 12;
  private static final int OPTION_CACHE_STOP = 13;
  private static final int OPTION_PLAY = 14;
  private static final int OPTION_PLAY_CONTEXT_MENU = 15;
  private static final int OPTION_PAUSE = 16;
  private static final int OPTION_STOP = 17;
  private static final int OPTION_RESTART_DOWNLOAD = 18;
  private static final int OPTION_UNCACHE = 19;
  
  /**
   * Builds the row menu only for a valid index of a loaded playlist. Example: long-pressing row 4
   * adds entries with group OPTION_INFO, OPTION_RINGTONE and so on, each with item id 4, which
   * onContextItemSelected reads back.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int position)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(position))
      {
        // Create a context menu for the current item
        String titleText = "";
        
        AudioItem item = playlist.getItem(position);
        
        // The info entry exists only when the row has an item; otherwise the generic menu title is
        // used as header.
        if (item != null)
        {
          titleText = item.title;
          
          contextMenu.setHeaderTitle(titleText);
          contextMenu.add(OPTION_INFO, position, 0, 
                          R.string.audio_context_menu_track_info);
        }
        else
        {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // The ringtone entry also requires telephony, matching the check in setRingtoneFromItem.
        if (ringtoneAllowed && hasTelephony())
        {
          // Ringtone is only allowed if the device
          // has a telephony stack
          contextMenu.add(OPTION_RINGTONE, position, 0, 
              R.string.audio_context_menu_ringtone);
        }
        
        if (notificationAllowed)
        {
          contextMenu.add(OPTION_NOTIFICATION_SOUND, position, 0, 
              R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmAllowed)
        {
          contextMenu.add(OPTION_ALARM_SOUND, position, 0, 
              R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareAllowed)
        {
          contextMenu.add(OPTION_SHARE, position, 0, 
              R.string.audio_context_menu_share);
        }
        
      }
      
    }
    
  }
  
  /**
   * All four allowed switches start true and gate both the context-menu entries and their
   * handlers; shareVisible decides whether the action-bar share item stays in the menu.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // The share item is forced to always show as an action with the share icon; with shareVisible
    // false it is removed instead.
    if (shareVisible)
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
    else // DO NOT SHOW the share button
    {
      menu.removeItem(R.id.share);
    }
    
    // The refresh item stays only when needRefresh is set, which tracks whether the playlist is
    // expandable; a refresh requested earlier starts its indicator now that the item exists.
    if (needRefresh)
    {
      // Show the refresh item in the options menu
      refreshMenuItem = menu.findItem(R.id.refresh);
      
      if (refreshing)
      {
        // Show the progress
        startRefreshIndicator();
      }
      
    }
    else
    {
      // DO NOT show the refresh item in the options menu
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Check the current item from the repeat / shuffle modes
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      
      if (shuffleSubMenu != null)
      {
        // The submenu entry matching the saved shuffle mode is checked; the repeat submenu below
        // maps ONE_TRACK to single, ALL_TRACKS to all and any other mode to off.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        
        MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
        
        if (shuffleItem != null)
        {
          shuffleItem.setChecked(true);
        }
        
      }
      
    }
    
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    
    if (repeatMenuItem != null)
    {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId;
        
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            repeatItemId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            repeatItemId = R.id.repeat_mode_all;
            break;
          }
          default:
          {
            repeatItemId = R.id.repeat_mode_off;
            break;
          }
        }
        
        MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
        
        if (repeatItem != null)
        {
          repeatItem.setChecked(true);
        }
        
      }
      
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    
    // Handle item selection
    switch (item.getItemId())
    {
      // Shuffle choices apply the mode but leave handled false, so the base class also sees the
      // item.
      case R.id.shuffle_mode_on:
      {
        // Set the playlist mode to shuffle
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        
        handled = false;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        // Set the playlist mode to sequential
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        
        handled = false;
        break;
      }
      // Repeat choices need a loaded playlist; without one they pass to the base class.
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          // Set the playlist's repeat mode to none
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          handled = false;
        }
        
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          // Set the playlist's repeat mode to all tracks
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          handled = false;
        }
        
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          // Set the playlist's repeat mode to one track
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          handled = false;
        }
        
        break;
      }
      // layoutManager is used without a null check; it is set in onCreate.
      case R.id.goto_current_track:
      {
        // The list scrolls to the playlist's current track; a toast tells when there is none.
        if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, 
                         Toast.LENGTH_LONG).show();
        
        break;
      }
      // The scroll position and playback state are saved before the playlist is expanded again.
      case R.id.refresh:
      {
        savePlaybackState();
        
        // Initiate the refresh of the current playlist
        expandPlaylist();
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent serviceIntent = 
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        
        break;
      }
      
      // Share text comes from the service when it has a prepared track: its now-playing text
      // through listening_to, plus the URI of a remote item. Otherwise the playlist's current item
      // goes through buildNowPlayingText. Example: an empty service text on a remote item gives
      // just the URI; with no text at all the app name is used.
      case R.id.share:
      {
        String str = "";
        
        if ((audioService != null) &&
             audioService.isPrepared())
        {
          // Get the current track
          String statusText = audioService.getNowPlayingText();
          
          if ((statusText != null) &&
              (statusText.length() > 0) &&
              !statusText.equals(getString(R.string.no_track)))
          {
            str = getString(R.string.listening_to, statusText);
          }
          
          AudioItem currentItem = audioService.getCurrentItem();
          
          if ((currentItem != null) && currentItem.isRemote())
          {
            if (str.length() > 0) str += " ";
            str += currentItem.uri;
          }
          
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          AudioItem currentItem = playlist.getCurrentItem();
          
          str = buildNowPlayingText(currentItem);
        }
        
        if (str.length() == 0)
        {
          str = getString(R.string.listening_to, AppInfoUtils.getAppName(this, colorIndex));
        }
        
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, str);
        
        startActivity(i);
        
        break;
      }
      default:
      {
        handled = false;
        break;
      }
      
    }
    
    // Unhandled items are offered to the base class, and its answer is returned.
    if (!handled)
    {
      // Let the base class handle the item
      if (super.onOptionsItemSelected(item))
      {
        return true;
      }
      
      return false;
    }
    
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    
    // Saving on pause stores the list position and current track before the activity may be
    // stopped.
    savePlaybackState();
    
    retainingInstance = false;
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Applies a repeat mode to the service, the playlist and the icon, stores it as REPEAT_MODE and
   * shows the message when non-empty; the options menu passes null, so it shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    
    if (playlist != null)
    {
      // Set the playlist's repeat mode
      playlist.repeatMode = repeatMode;
    }
    
    updateRepeatIcon(repeatMode);
    
    // Save the repeat mode in the shared preferences
    SharedPreferences prefs = getPreferences();
    
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
      
    }
    
    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
    
  }
  
  /**
   * Sets the shuffle mode on this playlist and on the service's playlist, reshuffling for SHUFFLE;
   * the service's is reshuffled only when its order differs from this playlist's, so when both
   * hold the same object it is shuffled once. The mode is saved as PLAYLIST_MODE.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      // Set the playlist's mode
      playlist.shuffleMode = shuffleMode;
      
      // If setting shuffle mode, create a new shuffle index
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
      
    }
    
    // Update the service playlist's mode
    
    Playlist servicePlaylist = null;
    
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // If the playlists share the same order, there's no need
        // to shuffle the service playlist.
        if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
        {
          servicePlaylist.shuffle();
        }
        
      }
      
    }
    
    // Update the shuffle icon
    updateShuffleIcon(shuffleMode);
    
    // Save the playlist mode in the shared preferences
    SharedPreferences prefs = getPreferences();
    
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
      
    }
    
    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
    
  }
  
  // Updates the ImageView indicator for shuffle mode
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    // Set the indicator for this mode
    ImageButton indicator = 
      (ImageButton) findViewById(R.id.indicator_shuffle);
    
    // SEQUENTIAL shows the shuffle icon in accentColor; SHUFFLE only switches the tint to
    // defaultColor and keeps the current drawable.
    if (indicator != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
        case SHUFFLE:
        {
          indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
      }
      
    }
    
  }
  
  /**
   * ALL_TRACKS and OFF use the repeat icon and ONE_TRACK the repeat-one icon; OFF is tinted
   * accentColor and the two active modes defaultColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    // Set the indicator for this mode
    ImageView indicator = 
      (ImageView) findViewById(R.id.indicator_repeat);
    
    if (indicator != null)
    {
      switch (repeatMode)
      {
        case ALL_TRACKS:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          // The next setColorFilter replaces this one, so ALL_TRACKS ends tinted with
          // defaultColor.
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case OFF:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
        default:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          
          break;
        }
      }
      
    }
    
  }
  
  /**
   * Saves the info dialog state, the title text and the refresh flags so onCreate can rebuild
   * them; the scroll offset is captured only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    super.onSaveInstanceState(savedInstanceState);
    // gettingTrackInfo is parcelled only when a fetch is pending; onCreate treats its presence as
    // a pending progress dialog.
    if (gettingTrackInfo != null)
    {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    if (showingTrackInfo && (trackInfoView != null))
    {
      // Save the scroll position
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
      
    }
    
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    savedInstanceState.putString("StatusText", statusText);
    
  }
  
  /**
   * Marks that the instance is being retained across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Builds the screen in order: local broadcast manager, title, controls inflated from the view
   * stub, button listeners, recycler view, saved state, autoplay extras, the playlist (built now
   * or requested from the manager), the music volume stream, the banner, the display rotation and
   * the control colours. Services and receivers are attached later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Build a local broadcast manager for the activity
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio307798_activity_title);
    
    // Inflate the music controls view
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      
      // With NO_ID the inflated music_controls root keeps the id from its own layout instead of
      // taking one from the stub.
      stub.setInflatedId(View.NO_ID);
      
      View inflated = stub.inflate();
      
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
      
    }
    
    // Initialize the play/pause buttons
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
    
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    
    // Initialize the recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    
    // Use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);
    
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // Filled once; the value feeds the share fallback text.
    if (colorIndex == -1)
    {
      colorIndex = AppInfoUtils.getAppNameResId(this);
    }
    
    boolean showingProgressDialog = false;
    
    if (savedInstanceState != null)
    {
      // Checking "showingTrackInfo" alone doesn't work
      // when the info dialog was in the DIALOG_GETTING_TRACK_INFO
      // state at the time the activity was destroyed,
      // because in this case showingTrackInfo will be false;
      // the extra "gettingTrackInfo" variable is needed
      // to know that.
      showingProgressDialog |= savedInstanceState.getBoolean("ShowingTrackInfo");
      
      // At this point showingProgressDialog holds only the saved ShowingTrackInfo; a pending
      // gettingTrackInfo below also sets it.
      showingTrackInfo = showingProgressDialog;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = 
        (AudioItem) 
        savedInstanceState.getParcelable("GettingTrackInfo");
      
      if (gettingTrackInfo != null)
      {
        showingProgressDialog = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      
      // The scroll position is applied when the dialog is prepared
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      // Restored through setTrackTitle so statusText and the view agree again.
      statusText = savedInstanceState.getString("StatusText");
      
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      
      refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      
    }
    
    // Check if the activity has been started with a track to play
    Intent intent = getIntent();
    
    boolean startFromNotification = false;
    
    if (intent != null)
    {
      // AutoPlayTrack names a row to start, -1 when absent; fromNotification suppresses the
      // start-at-row-0 autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      startFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    
    // Example: a first launch from the launcher gives true; recreation after rotation, or a launch
    // from the notification, gives false.
    autoPlayOnStart = ((savedInstanceState == null) && !startFromNotification);
    
    // Get the playlist - if not loading or expanding
    if (!Audio307798_PlaylistManager.isLoadingOrExpanding(this))
    {
      // If the playlist is expandable, load it;
      // otherwise create it now
      playlistExpandable = 
        Playlist.isExpandable(this, R.array.Audio307798_track_types, 
                              R.array.Audio307798_track_files);
      
      // An expandable playlist is requested from the manager, and needRefresh adds the refresh
      // item to the menu; otherwise the playlist is built straight from the four resource arrays
      // and shown.
      if (playlistExpandable)
      {
        // Start loading the playlist
        needRefresh = true;
        
        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
        long maxAgeMillis = 86400000; // One day
        
        // If showing track info, load regardless of age
        if (showingTrackInfo || showingProgressDialog)
        {
          // A pending or open info dialog passes 0 as the maximum age.
          maxAgeMillis = 0; // Always reload
        }
        
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // Create the playlist
        Playlist.PlaylistExpander expander = 
          new Playlist.PlaylistExpander(this);
        expander.path = "Audio307798/playlist_790759_495624_307798";
        expander = expander.withResources(this, R.array.Audio307798_track_files, 
          R.array.Audio307798_track_titles, R.array.Audio307798_track_descriptions, 
          R.array.Audio307798_track_types);
        
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        
        // Set the modes (which are only used if the existing playlist doesn't have them)
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        
        playlist = expander.build();
    
        refreshPlaylistView();
      }
      
    }
    else // A playlist manager task is already running - just wait for the broadcast
    {
      // A manager job is already running, so no request is sent and its broadcast will deliver the
      // playlist. needRefresh is recomputed only on a fresh start, since recreation restored it
      // from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = 
          Playlist.isExpandable(this, R.array.Audio307798_track_types, 
                                R.array.Audio307798_track_files);
        
        // Set the needRefresh flag so that
        // the action bar menu will contain
        // the Refresh option
        needRefresh = playlistExpandable;
      }
      
      // If an expanding playlist task is running, show the
      // refresh progress.
      if (Audio307798_PlaylistManager.isExpanding(this))
      {
        // A running expansion shows the indicator, which PLAYLIST_EXPANDED or an expansion error
        // will stop.
        startRefreshIndicator();
      }
      
    }
    
    // Set the volume control stream so that the hardware volume keys
    // control this app's playback volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null)
    {
      // Records the display rotation at creation.
      lastRotation = display.getRotation();
    }
    
    // -1 asks applyThemeColors for the toolbar theme's own text colour until a swatch arrives.
    applyThemeColors(-1);
    
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * A swatch of -1 leaves the controls background unchanged; the text colour is applied either
   * way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    
    applyThemeColors(textColor);
  }
  
  /**
   * After returning from the background an expandable playlist is refreshed: status EXPANDED
   * triggers a new expansion, SAVED a load accepting files up to one day old; any other status
   * changes nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    if (playlistExpandable)
    {
      AdManager.refresh();
      
      PlaylistStatus status = Audio307798_PlaylistManager.readStatus(this);
      
      if (status == PlaylistStatus.EXPANDED)
      {
        // Update the playlist
        expandPlaylist();
        return;
      }
      
      if (status == PlaylistStatus.SAVED)
      {
        // One day
        long maxAgeMillis = 86400000; 
        
        loadPlaylist(maxAgeMillis);
      }
      
    }
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // Restore the play mode
    playerType = PodcastPreferences.getPlayerType(this);
    
    // Try to bind the audio service
    if (!serviceBound && !serviceBinding)
    {
      // serviceBinding is set before bindService so a second onStart before the connection arrives
      // does not bind again.
      serviceBinding = true;
      
      // Player type 0 matches the play intents sent by the click and context-menu handlers.
      Intent intent = new Intent("com.pelverel.theoffspringlagulawas.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.pelverel.theoffspringlagulawas.extra.PLAYER_TYPE", 0);
      
      this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Started as well as bound, so that a running download outlives the screen
    Intent cacheIntent = new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, this, AudioCacheService.class);
    // The cache service is started and bound on every start; onStop only unbinds it.
    this.startService(cacheIntent);
    this.bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    
    // Register the service receiver on start to catch up with the updates 
    // that happened while the activity was stopped.
    if (audioServiceReceiver == null)
    {
      // Every receiver is registered through LocalBroadcastManager, so only broadcasts sent within
      // this app through that manager reach them.
      IntentFilter playbackFilter = 
        new IntentFilter("com.pelverel.theoffspringlagulawas.broadcast.STATE_CHANGED");
      
      playbackFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playbackFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.POSITION_CHANGED");
      playbackFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.TRACK_CHANGED");
      playbackFilter.addAction("com.pelverel.theoffspringlagulawas.broadcast.ERROR");
      
      playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver,
                                          playbackFilter);
      }
      
    }
    
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.pelverel.theoffspringlagulawas.SetRingtoneService.RINGTONE_SET");
      
      ringtoneFilter.addAction("com.pelverel.theoffspringlagulawas.SetRingtoneService.ERROR");
      
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver,
                                          ringtoneFilter);
      }
      
    }
    
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = 
        new IntentFilter("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.pelverel.theoffspringlagulawas.Audio307798.PlaylistManager.broadcast.ERROR");
      
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistReceiver = new PlaylistManagerReceiver();
      
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver,
                                          playlistFilter);
      }
      
    }
    
    // Before the service connects this shows the no-track state; onServiceConnected refreshes
    // again once it has the service.
    refreshPlaybackUi();
    
  }
  
}
