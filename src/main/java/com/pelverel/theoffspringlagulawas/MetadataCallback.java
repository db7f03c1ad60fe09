/*
 * Adapts MetadataFetchTask's ResultCallback to an Audio307794 screen for one AudioItem. Results go
 * to updateMetadata with that item, and error codes -3 and -1 store their first argument in
 * lastBadHtml.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Result callback for a metadata request.
 * 
 */
final class MetadataCallback implements MetadataFetchTask.ResultCallback {
    // Outer class
    final Audio307794 audio;
    /** The item playing */
    final AudioItem item;
    
    /**
     * Default constructor
     */
    MetadataCallback(Audio307794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Called with the track metadata.
     */
	@Override
	public void onResult(TrackMetadata metadata) {
		// Hands the metadata to the activity along with the item it was requested for.
		audio.updateMetadata(item, metadata);
	}

    /**
     * Called with error responses.
     * @param html the html response
     * @param code the error response code
     */
	@Override
	public void onError(String html, int code) {
        // Only these two codes keep the response body in lastBadHtml. Other errors are dropped.
        if (code == -3
        		|| code == -1) {
            // MetadataFetchTask passes the requested URL as this argument, so that URL is what
            // gets stored. onResult still follows with empty metadata, so updateMetadata runs on
            // failure too.
            audio.lastBadHtml = html;
        }
	}
}
