/*
 * Turns the InfoCallback result for one item into the screen's track-info fields, then shows
 * dialog 2 in place of progress dialog 3.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307787_TrackInfoCallback implements InfoCallback {
	final Audio307787 owner;
	final AudioItem item;
	Audio307787_TrackInfoCallback(final Audio307787 owner, AudioItem item) { this.owner = owner; this.item = item; }
	/**
	 * Dialog 3 is removed and the service unbound before the track-info fields are filled and
	 * dialog 2 is shown.
	 */
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.unbindTrackInfoService();
		// The title always comes from the item, never from the read tags.
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result yields empty strings, so no values from an earlier track remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// An InfoCallback never carries listener statistics, so this field is cleared on both
		// branches.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setAudioActivityTitle();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
