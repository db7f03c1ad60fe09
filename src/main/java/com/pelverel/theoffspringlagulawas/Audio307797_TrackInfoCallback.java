/*
 * Turns a track info lookup for one AudioItem into the info dialog of an Audio307797 screen.
 * onTrackInfo closes dialog 3 and ends the fetch. It then copies the item's title and uri and the
 * lookup's artist, album and genre into the screen's info fields, scrolls the info view to the top
 * and shows dialog 2.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307797_TrackInfoCallback implements InfoCallback {
    final Audio307797 audio;
    final AudioItem item;

    Audio307797_TrackInfoCallback(Audio307797 context, AudioItem item) {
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
        Audio307797.endTrackInfoFetch(audio);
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
        // The comment field is blanked on both branches, so text from an earlier track never
        // reaches the dialog.
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio307797.scrollTrackInfoToTop(audio);
        // All info fields are set before showDialog(2), so the dialog is built from this track.
        audio.infoShowing = true;
        audio.showDialog(2);
    }
}
