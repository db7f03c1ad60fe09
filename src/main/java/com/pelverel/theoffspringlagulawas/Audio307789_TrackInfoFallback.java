/*
 * Fills Audio307789's track fields from the captured item alone, then shows dialog 2 after
 * removing dialog 3. As a Runnable it takes no lookup result, and it calls the same owner helpers
 * as the lookup callback, but with resetTrackInfoState ahead of the field writes and the view
 * refresh.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Shows only the item's title and description, with every other track field blanked.
 */
final class Audio307789_TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio307789.clearTrackInfo(owner);
        // Here the state is reset before the fields are filled.
        Audio307789.resetTrackInfoState(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio307789.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio307789 owner;
    final AudioItem item;

    Audio307789_TrackInfoFallback(Audio307789 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;
    }
}
