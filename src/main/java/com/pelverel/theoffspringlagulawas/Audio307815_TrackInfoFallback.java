/*
 * Runnable that opens dialog 2 on Audio307815 for one AudioItem without any TrackInfo, after
 * removing dialog 3. Unlike the callback, it calls refreshControls before the info fields and
 * infoLoaded are set, not after.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307815_TrackInfoFallback implements Runnable {
	final Audio307815 audio;
	final AudioItem item;
	
	Audio307815_TrackInfoFallback(Audio307815 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This gives the same result as a null trackInfo: title and file come from the item, and
		// every other info field is blank.
		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.refreshControls();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFile = item.uri;
		audio.updateInfoViews();
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
}
