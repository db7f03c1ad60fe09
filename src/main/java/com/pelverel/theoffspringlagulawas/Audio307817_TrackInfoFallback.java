package com.pelverel.theoffspringlagulawas;

final class Audio307817_TrackInfoFallback implements Runnable {
	Audio307817_TrackInfoFallback(Audio307817 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio307817.endTrackInfoFetch(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio307817.scrollTrackInfoToTop(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio307817 this$0;
	final AudioItem val$audioItem;
}
