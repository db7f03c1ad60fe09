/*
 * Fills an Audio307788 screen's track-info fields from one item and its InfoCallback result, then
 * shows dialog 2. Before that it removes progress dialog 3 and ends the fetch through the screen's
 * static helper.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307788_TrackInfoCallback
        implements InfoCallback {
    final Audio307788 owner;
    final AudioItem item;

    Audio307788_TrackInfoCallback(Audio307788 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 goes first, so the progress spinner is never left on top of the info dialog.
        this.owner.removeDialog(3);
        Audio307788.endTrackInfoFetch(this.owner);
        // The title comes from the item on both branches, never from the read tags.
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo sets artist, album and year to empty strings, so values from an earlier
        // item are overwritten.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, since neither path here has a value for it.
        this.owner.trackInfoShoutcast = "";
        // The description also comes from the item, not from the result.
        this.owner.trackInfoDescription = this.item.description;
        Audio307788.scrollTrackInfoToTop(this.owner);
        this.owner.showingTrackInfo = true;
        // All fields and showingTrackInfo are set before dialog 2 is shown.
        this.owner.showDialog(2);
    }
}
