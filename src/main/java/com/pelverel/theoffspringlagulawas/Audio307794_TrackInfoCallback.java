/*
 * Fills the outer screen's track info fields once a track info lookup answers, then replaces the
 * progress dialog with the info dialog. The title and description come from the item, while
 * artist, album and year come from the lookup result. The dialog is prepared only after every
 * field has been set.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Callback for getting a track's info.
 * 
 */
final class Audio307794_TrackInfoCallback implements InfoCallback {
    // Outer class
    final Audio307794 audio;
    /** The AudioItem whose track info is wanted */
    final AudioItem item;

    /**
     * Default constructor.
     */
    Audio307794_TrackInfoCallback(Audio307794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info progress dialog
		audio.removeDialog(3);
        audio.stopProgressDialog();
        // The title and description always come from the item, not from the lookup.
        audio.trackInfoTitle = item.title;
        
        // A null result is the only failure signal this callback receives, and it is handled like
        // a lookup that returned no details.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            // With no track info, the fields are blanked so values from an earlier track are not
            // shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";            
        }
        // Always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called only after all six fields are assigned, so it sees the new values.
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        // All fields are set before the dialog is prepared and shown.
        audio.prepareTrackInfoDialog();
        // 2: track info dialog
        audio.showDialog(2);
	}
}
