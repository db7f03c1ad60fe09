/*
 * Runnable that shows the Audio307797 info dialog 2 with no lookup result. It closes dialog 3 and
 * ends the fetch, fills title and path from the item, blanks artist, album, genre and comment, and
 * scrolls the info view to the top before showing the dialog.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307797_TrackInfoFallback implements Runnable {
    final Audio307797 audio;
    final AudioItem item;

    Audio307797_TrackInfoFallback(Audio307797 context, AudioItem item) {
        this.audio = context;
        this.item = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
        Audio307797.endTrackInfoFetch(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.uri;
        Audio307797.scrollTrackInfoToTop(audio);
        audio.infoShowing = true;
        audio.showDialog(2);
    }
}
