/*
 * Receives the InfoCallback result for one item, copies it into the screen's track-info fields,
 * and shows dialog 2 in place of the progress dialog.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307786_TrackInfoCallback implements InfoCallback {
    final Audio307786 activity;
    final AudioItem audioItem;

    Audio307786_TrackInfoCallback(
            Audio307786 activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio307786.endTrackInfoFetch(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result, which AssetMetadataTask delivers on any failure, leaves artist, album and
        // year as empty strings, so no values from an earlier track remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on both branches because neither one has any listener statistics to show.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Audio307786.scrollTrackInfoToTop(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
