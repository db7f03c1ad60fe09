package com.pelverel.theoffspringlagulawas;

final class Audio307817$18 implements Runnable {
	Audio307817$18(Audio307817 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio307817.access$5300(this.this$0);
		Audio307817.access$5500(this.this$0);
		this.this$0.dialogTitle = this.val$audioItem.title;
		this.this$0.dialogArtist = "";
		this.this$0.dialogAlbum = "";
		this.this$0.dialogYear = "";
		this.this$0.dialogComment = "";
		this.this$0.dialogDescription = this.val$audioItem.description;
		Audio307817.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

	final Audio307817 this$0;
	final AudioItem val$audioItem;
}
