package com.pelverel.theoffspringlagulawas;

final class Audio307817_TrackInfoCallback implements InfoCallback {
	Audio307817_TrackInfoCallback(Audio307817 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio307817.endTrackInfoFetch(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio307817.scrollTrackInfoToTop(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio307817 this$0;
	final AudioItem val$audioItem;
}
