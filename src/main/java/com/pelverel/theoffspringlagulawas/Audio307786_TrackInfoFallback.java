/*
 * Runnable that shows dialog 2 for an item whose tags could not be read. It leaves the screen in
 * the same state as the track-info callback given a null result.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307786_TrackInfoFallback implements Runnable {
    final Audio307786 activity;
    final AudioItem audioItem;

    Audio307786_TrackInfoFallback(
            Audio307786 activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Used when no track info is available. It shows only title and description and clears the
     * other fields.
     */
    @Override
    public final void run () {
        activity.removeDialog(3);
        Audio307786.endTrackInfoFetch(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // Title and description come from the item itself, so they still appear even though
        // nothing was read from the file.
        activity.trackInfoDescription = audioItem.description;
        Audio307786.scrollTrackInfoToTop(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
