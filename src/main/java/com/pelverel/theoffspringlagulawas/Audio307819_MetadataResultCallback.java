/*
 * Relays a MetadataFetchTask outcome for one AudioItem to Audio307819. Both fields are set once in
 * the constructor, so every callback refers to the activity and item the fetch was started with.
 * An error never reaches showFetchedTrackInfo.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Delivers the metadata result for one item back to the activity that asked for it.
 */
final class Audio307819_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
    final /* synthetic */ Audio307819 activity;
    final /* synthetic */ AudioItem item;

    Audio307819_MetadataResultCallback(final Audio307819 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
         // Passes along the item the fetch was started for.
         Audio307819.showFetchedTrackInfo(
            activity, item, trackMetadata);
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        // Only codes -3 and -1 record the text; other codes keep the previous lastBadHtml.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = message;
        }
    }
}
