/*
 * Drives the screen's ringtone, alarm and notification entries through their permission steps and
 * on to the start of SetRingtoneService with the chosen sound type. These steps are the
 * write-settings app op with its system page, and the storage runtime permission with or without a
 * rationale. MediaStoreStandIn is registered under the MediaStore authority so the service's
 * insert can be read back. One full run checks the copied file, the inserted row and the new
 * default ringtone.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class SetAsSoundTest
{
    /**
     * Prefix of SetRingtoneService's intent extra keys; startedSoundType appends AUDIO_ITEM and
     * RINGTONE_TYPE to it.
     */
    private static final String P = "com.pelverel.theoffspringlagulawas.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Stand-in for the MediaStore provider, which Robolectric lacks: keeps the inserted rows' values. */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Rows in insert order; a row's id is its position plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert( Uri uri, ContentValues values )
        {
            rows.add( values );
            // The returned id is the new row count. The first insert gets .../1, which the
            // ringtone test expects in the default ringtone uri.
            return ContentUris.withAppendedId( uri, rows.size() );
        }

        @Override
        public String getType( Uri uri )
        {
            // Reverses insert's numbering: id 1 reads rows.get(0) and answers with the MIME type
            // stored there. An id that was never inserted throws IndexOutOfBoundsException.
            return rows.get( ( int ) ContentUris.parseId( uri ) - 1 ).getAsString( MediaStore.MediaColumns.MIME_TYPE );
        }

        @Override
        public int delete( Uri uri, String selection, String[] selectionArgs )
        {
            return 0;
        }

        @Override
        public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
        {
            return null;
        }

        @Override
        public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
        {
            return 0;
        }
    }

    private AppHost host;
    private Audio307786 screen;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp()
    {
        // The provider is registered and external storage is marked mounted before the host and
        // any screen exist, so the copy and the insert have somewhere to go.
        mediaStore = Robolectric.setupContentProvider( MediaStoreStandIn.class, MediaStore.AUTHORITY );
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        host = new AppHost();
    }

    @After
    public void close()
    {
        host.close();
    }

    private void open( Class<? extends Audio307786> type )
    {
        screen = Robolectric.buildActivity( type ).setup().get();
        host.runStartedServices();
        // Lays the list out so its rows have view holders for the context menu helpers.
        ScreenRows.layOut( screen );
    }

    /** What the user allows on the system's "modify system settings" page. */
    private void allowWriteSettings( boolean allowed )
    {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; a refusal is
        // MODE_ERRORED.
        shadowOf( ( AppOpsManager ) screen.getSystemService( Context.APP_OPS_SERVICE ) ).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED );
    }

    /** Checks the confirm dialog's message and presses OK. */
    private void confirm( int messageId )
    {
        AlertDialog dialog = ( AlertDialog ) ShadowDialog.getLatestDialog();
        assertEquals( screen.getString( messageId ),
                ( ( TextView ) dialog.findViewById( android.R.id.message ) ).getText().toString() );
        // Presses the positive button and idles the main looper, so whatever OK posts has run,
        // such as opening the settings page or the permission request.
        dialog.getButton( Dialog.BUTTON_POSITIVE ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** Returns from the write settings page the screen opened. */
    private void returnFromWriteSettings( int resultCode )
    {
        // Takes the activity the screen started for a result and checks it is the system
        // write-settings page for this package before feeding resultCode back.
        ShadowActivity.IntentForResult settings = shadowOf( screen ).getNextStartedActivityForResult();
        assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction() );
        assertEquals( "package:" + screen.getPackageName(), settings.intent.getDataString() );
        shadowOf( screen ).receiveResult( settings.intent, resultCode, null );
    }

    /** The system's answer to the screen's storage permission request. */
    private void answerStorageRequest( int result )
    {
        ShadowActivity.PermissionsRequest request = shadowOf( screen ).getLastRequestedPermission();
        assertEquals( STORAGE, request.requestedPermissions[0] );
        // Granting on the app first makes later permission checks agree with the granted result
        // handed to the screen. A denied answer leaves the permission ungranted.
        if ( result == PackageManager.PERMISSION_GRANTED )
            shadowOf( host.app ).grantPermissions( STORAGE );
        // Only one result is answered, which matches the single storage entry asserted above.
        screen.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { result } );
    }

    /** The sound type SetRingtoneService was started with for this track, -1 when not started. */
    private int startedSoundType( String uri )
    {
        // Takes the next started service, so each call consumes one start; null means nothing was
        // started.
        Intent start = shadowOf( host.app ).getNextStartedService();
        if ( start == null )
            return -1;
        assertEquals( SetRingtoneService.class.getName(), start.getComponent().getClassName() );
        // Not reached when nothing was started, which is why the live-stream test can pass null.
        assertEquals( uri, ( ( AudioItem ) start.getParcelableExtra( P + "AUDIO_ITEM" ) ).uri );
        return start.getIntExtra( P + "RINGTONE_TYPE", -1 );
    }

    @Test
    public void ringtoneAsksForBothPermissionsThenBecomesTheDefault()
    {
        open( Audio307786.class );
        // Write settings are refused and the storage rationale is due, so both explanation dialogs
        // appear in order. Write settings come first, then storage after the settings page returns
        // with the op now allowed.
        allowWriteSettings( false );
        shadowOf( screen.getPackageManager() ).setShouldShowRequestPermissionRationale( STORAGE, true );

        ScreenRows.choose( screen, 0, R.string.audio_context_menu_ringtone );
        confirm( R.string.write_settings_permission_request );
        allowWriteSettings( true );
        returnFromWriteSettings( Activity.RESULT_OK );
        confirm( R.string.file_save_permission_request );
        answerStorageRequest( PackageManager.PERMISSION_GRANTED );
        // Runs the started SetRingtoneService, so the copy, the insert and the default change have
        // happened before they are checked.
        host.runStartedServices();

        // The asset is copied whole into the shared ringtones folder and entered there as a ringtone
        File copy = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_RINGTONES ), "track_1.mp3" );
        assertEquals( new File( "src/main/assets/Audio307786/playlist_790759_495624_307786/track_1.mp3" ).length(),
                copy.length() );
        ContentValues row = mediaStore.rows.get( 0 );
        assertEquals( "Track 1", row.getAsString( MediaStore.MediaColumns.TITLE ) );
        assertEquals( copy.getAbsolutePath(), row.getAsString( MediaStore.MediaColumns.DATA ) );
        assertTrue( row.getAsBoolean( MediaStore.Audio.AudioColumns.IS_RINGTONE ) );
        // The default ringtone is the content uri for the copy's path plus "/1", the id
        // MediaStoreStandIn gave the first insert.
        assertEquals( MediaStore.Audio.Media.getContentUriForPath( copy.getAbsolutePath() ) + "/1",
                RingtoneManager.getActualDefaultRingtoneUri( screen, RingtoneManager.TYPE_RINGTONE ).toString() );
        assertEquals( screen.getString( R.string.sound_set, screen.getString( R.string.ringtone ) ),
                ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void alarmAndNotificationSoundsTakeTheirOwnTypes()
    {
        open( Audio307786.class );
        // Storage asked for at once (no rationale): the alarm comes back through the permission result.
        ScreenRows.choose( screen, 1, R.string.audio_context_menu_alarm_sound );
        answerStorageRequest( PackageManager.PERMISSION_GRANTED );
        // Row 1 is "track_2.mp3", and the alarm entry starts the service with TYPE_ALARM.
        assertEquals( RingtoneManager.TYPE_ALARM, startedSoundType( "track_2.mp3" ) );

        // Storage granted, a device without a phone: no ringtone entry, the notification sound goes straight on.
        shadowOf( ( TelephonyManager ) screen.getSystemService( Context.TELEPHONY_SERVICE ) )
                .setPhoneType( TelephonyManager.PHONE_TYPE_NONE );
        assertFalse( ScreenRows.hasEntry( screen, 0, R.string.audio_context_menu_ringtone ) );
        ScreenRows.choose( screen, 0, R.string.audio_context_menu_notification_sound );
        assertEquals( RingtoneManager.TYPE_NOTIFICATION, startedSoundType( "track_1.mp3" ) );
    }

    @Test
    public void refusedPermissionsStartNothing()
    {
        open( Audio307786.class );
        allowWriteSettings( false );
        ScreenRows.choose( screen, 0, R.string.audio_context_menu_ringtone );
        confirm( R.string.write_settings_permission_request );
        // Cancelling the settings page ends the flow: no storage request follows.
        returnFromWriteSettings( Activity.RESULT_CANCELED );
        assertNull( shadowOf( screen ).getLastRequestedPermission() );

        allowWriteSettings( true );
        // With write settings allowed and no rationale set, choosing goes straight to the storage
        // request. It is denied here, so no service start is left to take.
        ScreenRows.choose( screen, 0, R.string.audio_context_menu_ringtone );
        answerStorageRequest( PackageManager.PERMISSION_DENIED );
        assertEquals( -1, startedSoundType( "track_1.mp3" ) );
    }

    @Test
    public void liveStreamCannotBecomeASound()
    {
        shadowOf( host.app ).grantPermissions( STORAGE );
        open( ScreenRows.Audio307786WithRows.class );
        // Row 2 is the first appended row, the live stream, since two shipped rows come before it.
        ScreenRows.choose( screen, 2, R.string.audio_context_menu_alarm_sound );

        // Storage is granted before the screen opens, so the live row is refused on its type
        // alone, and the toast names the kind of sound.
        assertEquals( screen.getString( R.string.unable_to_set_live_stream, screen.getString( R.string.alarm_sound ) ),
                ShadowToast.getTextOfLatestToast() );
        assertEquals( -1, startedSoundType( null ) );
    }
}
