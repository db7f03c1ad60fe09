package com.pelverel.theoffspringlagulawas;

final class Audio307788$18
        implements Runnable {
    final Audio307788 owner;
    final AudioItem item;

    Audio307788$18(Audio307788 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as Audio307788$17 with a null TrackInfo, except that access$5500 runs before
        // the fields are set.
        this.owner.removeDialog(3);
        Audio307788.access$5300(this.owner);
        Audio307788.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio307788.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
