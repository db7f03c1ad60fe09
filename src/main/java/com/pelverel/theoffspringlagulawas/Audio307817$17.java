package com.pelverel.theoffspringlagulawas;

final class Audio307817$17 implements InfoCallback {
	Audio307817$17(Audio307817 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audio307817.access$5300(this.this$0);
		this.this$0.dialogTitle = this.val$audioItem.title;
		if (info != null) {
			this.this$0.dialogArtist = info.artist;
			this.this$0.dialogAlbum = info.album;
			this.this$0.dialogYear = info.year;
		}
		else {
			this.this$0.dialogArtist = "";
			this.this$0.dialogAlbum = "";
			this.this$0.dialogYear = "";
		}
		this.this$0.dialogComment = "";
		this.this$0.dialogDescription = this.val$audioItem.description;
		Audio307817.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio307817.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}

	final Audio307817 this$0;
	final AudioItem val$audioItem;
}
