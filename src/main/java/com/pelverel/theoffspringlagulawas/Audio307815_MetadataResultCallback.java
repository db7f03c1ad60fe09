/*
 * Routes the outcome of a MetadataFetchTask for one AudioItem back into Audio307815. A result is
 * handed to handleLoadResult together with the item the fetch was started for, and an error may
 * record retryUrl.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307815_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
	final Audio307815 audio;
	final AudioItem item;
	
	Audio307815_MetadataResultCallback(Audio307815 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata loadResult) {
		audio.handleLoadResult(item, loadResult);
	}
	@Override
	public final void onError(String message, int errorCode) {
		// Codes -3 and -1 store the given string as retryUrl; all other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				audio.retryUrl = message;
				break;
			}
		}
	}	
}
