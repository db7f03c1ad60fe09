/*
 * Callback for a track info lookup started by an Audio307798 screen; the constructor binds the
 * screen and the AudioItem being looked up. onTrackInfo writes the item's title and description
 * and the lookup's artist, album and year into the screen's trackInfo fields. Only then do
 * applyTrackInfo, refreshViews and showDialog run, so they all read one complete set of values.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * When track info arrives, replaces dialog 3 with dialog 2 filled from the item and the info.
 */
final class Audio307798_TrackInfoCallback
    implements InfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(Audio307798.DIALOG_GETTING_TRACK_INFO);
        Audio307798.endTrackInfoFetch(activity);
        activity.trackInfoTitle = item.title;
        // With null info, artist, album and year are set empty so no earlier track's values
        // remain.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio307798.applyTrackInfo(activity);
        // The flag is set before refreshViews and showDialog, so both run with showingTrackInfo
        // already true.
        activity.showingTrackInfo = true;
        Audio307798.refreshViews(activity);
        activity.showDialog(Audio307798.DIALOG_TRACK_INFO);
    }

    Audio307798_TrackInfoCallback(Audio307798 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }

    final Audio307798 activity;
    final AudioItem item;
}
