/*
 * Turns a TrackInfo answer for one AudioItem into the contents of dialog 2 on Audio307819. It
 * follows the same steps as the Runnable fallback, except that artist, album and year may come
 * from the answer. Dialog 3 is removed and endTrackInfoFetch is called before any field is
 * written.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307819_TrackInfoCallback implements InfoCallback {
    final /* synthetic */ Audio307819 activity;
    final /* synthetic */ AudioItem item;

    Audio307819_TrackInfoCallback(final Audio307819 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * Fills the trackInfo fields before showDialog(2) so the dialog is built from them. With a
     * null trackInfo the artist, album and year become empty strings rather than null. Shoutcast
     * is always empty here.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio307819.endTrackInfoFetch(
            activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // The description comes from the item, not from trackInfo, so it is set the same way
        // whether or not trackInfo is null.
        activity.trackInfoDescription = item.description;
        Audio307819.scrollTrackInfoToTop(
            activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
