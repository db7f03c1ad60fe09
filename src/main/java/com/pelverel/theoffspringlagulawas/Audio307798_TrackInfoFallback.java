/*
 * Runnable that shows an Audio307798 screen's track info dialog from the AudioItem alone. It
 * closes DIALOG_GETTING_TRACK_INFO, ends the fetch, refreshes the views and fills every trackInfo
 * field. After that it calls applyTrackInfo, sets showingTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Shows the track info dialog with only the item's title and description; the other fields are set
 * empty.
 */
final class Audio307798_TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio307798.DIALOG_GETTING_TRACK_INFO);
        Audio307798.endTrackInfoFetch(activity);
        // Here refreshViews runs before the fields are filled, unlike the tag callback.
        Audio307798.refreshViews(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // applyTrackInfo runs only after every trackInfo field has been written, so it never sees
        // a mix of this item's values and an earlier track's.
        Audio307798.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio307798.DIALOG_TRACK_INFO);
    }

    Audio307798_TrackInfoFallback(Audio307798 screen, AudioItem audioItem)
    {
        activity = screen;
        item = audioItem;
    }

    final Audio307798 activity;
    final AudioItem item;
}
