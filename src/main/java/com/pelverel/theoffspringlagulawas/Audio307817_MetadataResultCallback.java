/*
 * Passes a MetadataFetchTask outcome for one AudioItem to Audio307817. Results go to the static
 * showFetchedTrackInfo with the stored activity and item, and errors with status -3 or -1 store
 * the given text in lastHtml.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Receives the metadata
 */
final class Audio307817_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
	
	Audio307817_MetadataResultCallback(Audio307817 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int status) {
		switch (status) {
			case -3:
			case -1:
				this.activity.lastHtml = html;
				break;
		}
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio307817.showFetchedTrackInfo(this.activity, this.item, metadata);
	}

	final Audio307817 activity;
	final AudioItem item;
}
