/*
 * Runnable that fills Audio307819's trackInfo fields for one AudioItem with no TrackInfo and opens
 * dialog 2. Its steps and their order match the callback's null-trackInfo branch: remove dialog 3,
 * end the fetch, set the fields, scroll to top, set trackInfoShowing, then show.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307819_TrackInfoFallback implements Runnable {
    final /* synthetic */ Audio307819 activity;
    final /* synthetic */ AudioItem item;

    Audio307819_TrackInfoFallback(final Audio307819 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Shows the same dialog with only title and description.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio307819.endTrackInfoFetch(
            activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio307819.scrollTrackInfoToTop(
            activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
