package com.pelverel.theoffspringlagulawas;

/**
 * Receives the metadata
 */
final class Audio307817_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
	
	Audio307817_MetadataResultCallback(Audio307817 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$audioItem = item;
	}
	
	@Override
	public final void onError(String html, int status) {
		switch (status) {
			case -3:
			case -1:
				this.this$0.lastHtml = html;
				break;
		}
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio307817.showFetchedTrackInfo(this.this$0, this.val$audioItem, metadata);
	}

	final Audio307817 this$0;
	final AudioItem val$audioItem;
}
