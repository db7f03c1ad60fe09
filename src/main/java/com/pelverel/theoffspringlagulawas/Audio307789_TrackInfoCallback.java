/*
 * Handles a track-info lookup for one audio item by writing into Audio307789's track fields,
 * refreshing its views and opening dialog 2. The title and description always come from the
 * captured item. Artist, album and year come from the lookup only when it returned info, and the
 * shoutcast field is always emptied.
 */
package com.pelverel.theoffspringlagulawas;

    /**
     * Fills the owner's track fields from the looked-up info, then swaps dialog 3 for dialog 2.
     */
    final class Audio307789_TrackInfoCallback
        implements InfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed first, so it is already gone by the time dialog 2 is shown at
            // the end.
            owner.removeDialog(3);
            Audio307789.clearTrackInfo(owner);
            owner.trackTitle = item.title;
            // Without info, artist, album and year are blanked so values from an earlier track do
            // not show.
            if(trackinfo != null)
            {
                owner.trackArtist = trackinfo.artist;
                owner.trackAlbum = trackinfo.album;
                owner.trackYear = trackinfo.year;
            } else
            {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackYear = "";
            }
            owner.trackShoutcast = "";
            owner.trackDescription = item.description;
            // Views are refreshed before showingTrackInfo is set and dialog 2 is opened.
            Audio307789.refreshTrackInfoViews(owner);
            owner.showingTrackInfo = true;
            Audio307789.resetTrackInfoState(owner);
            owner.showDialog(2);
        }

        final Audio307789 owner;
        final AudioItem item;

    Audio307789_TrackInfoCallback(Audio307789 screen, AudioItem audioItem)
    {
        owner = screen;
        item = audioItem;
    }
}
