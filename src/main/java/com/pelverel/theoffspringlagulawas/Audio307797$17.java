package com.pelverel.theoffspringlagulawas;

final class Audio307797$17 implements InfoCallback {
    final Audio307797 audio;
    final AudioItem item;

    Audio307797$17(Audio307797 context, AudioItem item) {
        this.audio = context;
        this.item = item;
    }

    /**
     * The wait dialog 3 is removed first. A null info gives empty artist, album and genre rather
     * than null.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
        Audio307797.access$5300(audio);
        audio.infoTitle = item.title;
        if (info != null) {
        	audio.infoArtist = info.artist;
        	audio.infoAlbum = info.album;
        	audio.infoGenre = info.genre;
        } else {
        	audio.infoArtist = "";
        	audio.infoAlbum = "";
        	audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio307797.access$5100(audio);
        // All info fields are set before showDialog(2), so the dialog is built from this track.
        audio.infoShowing = true;
        Audio307797.access$5500(audio);
        audio.showDialog(2);
    }
}
