/*
 * Runnable posted when an item's tags cannot be read. It shows dialog 2 with only the item's title
 * and description, blanking artist, album, year and shoutcast so that nothing from an earlier item
 * shows.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307788_TrackInfoFallback
        implements Runnable {
    final Audio307788 owner;
    final AudioItem item;

    Audio307788_TrackInfoFallback(Audio307788 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as Audio307788_TrackInfoCallback with a null TrackInfo.
        this.owner.removeDialog(3);
        Audio307788.endTrackInfoFetch(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio307788.scrollTrackInfoToTop(this.owner);
        // Set before showDialog(2), in the same order as the track-info callback.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
