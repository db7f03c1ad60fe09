/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem on behalf of an Audio307797
 * screen. A result is handed, together with the item, to the static
 * Audio307797.showFetchedTrackInfo. An error with status -1 or -3 stores its path in the screen's
 * errorPath.
 */
package com.pelverel.theoffspringlagulawas;

final class Audio307797_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
    final Audio307797 audio;
    final AudioItem item;

    Audio307797_MetadataResultCallback(Audio307797 context, AudioItem item) {
        this.audio = context;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Audio307797.showFetchedTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(String path, int status) {
    	// Only statuses -1 and -3 record the path in errorPath. All other values, including 1, are
    	// ignored.
    	switch (status) {
        
        case 1:
            break;

        case -3:
        case -1:
            audio.errorPath = path;
            break;
        default:
            break;
        }
    }
}
