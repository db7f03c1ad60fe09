/*
 * Adapts MetadataFetchTask.ResultCallback to an Audio307787 screen. It holds the item so that a
 * fetched result is shown for the item that was asked for.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Shows fetched metadata for one item. Only error codes -1 and -3 keep their message in
 * owner.lastBadHtml; all other errors are ignored.
 */
final class Audio307787_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
	final Audio307787 owner;
	final AudioItem item;
	Audio307787_MetadataResultCallback(final Audio307787 owner, AudioItem item) { this.owner = owner; this.item = item; }
	/**
	 * Passes the captured item, not the screen's current one.
	 */
	@Override public final void onResult(TrackMetadata metadata) { owner.showTrackInfo(item, metadata); }
	@Override public final void onError(final String message, final int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
