package com.pelverel.theoffspringlagulawas;

final class Audio307815_TrackInfoCallback implements InfoCallback {
	final Audio307815 audio;
	final AudioItem item;
	
	Audio307815_TrackInfoCallback(Audio307815 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideProgressIndicator();
		audio.infoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. The comment is
		// always cleared, and the title and file always come from the item.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoFile = item.uri;
		// Every info field is assigned before updateInfoViews and showDialog(2) run, so both see
		// this item's values.
		audio.updateInfoViews();
		audio.infoLoaded = true;
		audio.refreshControls();
		audio.showDialog(2);
	}
}
