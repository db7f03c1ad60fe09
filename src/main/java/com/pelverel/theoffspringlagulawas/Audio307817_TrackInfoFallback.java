/*
 * Runnable that opens dialog 2 on Audio307817 for one AudioItem with no TrackInfo, after removing
 * dialog 3 and calling endTrackInfoFetch.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307817_TrackInfoFallback implements Runnable {
	Audio307817_TrackInfoFallback(Audio307817 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio307817.endTrackInfoFetch(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked, the same values the callback sets for a
		// null info; only title and description come from the item.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio307817.scrollTrackInfoToTop(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final Audio307817 activity;
	final AudioItem item;
}
