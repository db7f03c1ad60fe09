/*
 * Runnable used when an item's tags cannot be read. It ends the fetch and shows dialog 2 built
 * only from the item's own title and description.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307787_TrackInfoFallback implements Runnable {
	final Audio307787 owner;
	final AudioItem item;
	Audio307787_TrackInfoFallback(final Audio307787 owner, AudioItem item) { this.owner = owner; this.item = item; }
	/**
	 * Shows dialog 2 with only the item's own title and description. The other fields are blanked
	 * so that an earlier track's values do not appear.
	 */
	@Override public final void run() {
		owner.removeDialog(3);
		owner.unbindTrackInfoService();
		// Here prepareTrackInfoDialog runs before the fields are assigned, while the track-info
		// callback calls it after them.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setAudioActivityTitle();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
