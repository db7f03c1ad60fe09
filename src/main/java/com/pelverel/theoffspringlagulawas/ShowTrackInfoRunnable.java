package com.pelverel.theoffspringlagulawas;

/**
 * Runnable that shows the track info after cancelling the get track info
 * progress bar dialog
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
    // Outer class
    final Audio307794 audio;
    /** The AudioItem whose track info is wanted */
    final AudioItem item;

    /**
     * Default constructor.
     * @param item the AudioItem whose track info is wanted
     */
    ShowTrackInfoRunnable(Audio307794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // 3: track info progress dialog
        audio.removeDialog(3);
        audio.stopProgressDialog();            
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        // Every other field is blanked so values from an earlier track do not remain in the
        // dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);
    }
}
