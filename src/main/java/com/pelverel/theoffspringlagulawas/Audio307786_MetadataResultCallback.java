/*
 * Binds one Audio307786 screen and one AudioItem to a MetadataFetchTask. A result is then shown
 * for the item that started the fetch, and selected failures are recorded on the screen.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Forwards fetched metadata to the activity through showFetchedTrackInfo.
 */
final class Audio307786_MetadataResultCallback implements MetadataFetchTask.ResultCallback {
    final Audio307786 activity;
    final AudioItem audioItem;

    Audio307786_MetadataResultCallback(
            Audio307786 activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        // Passes the item captured at construction, not whatever item the screen holds by the time
        // the result arrives.
        Audio307786.showFetchedTrackInfo(activity, audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastHtml; every other code is dropped.
        switch (code) {
            case -3:
            case -1:
                activity.lastHtml = message;
                break;
            default:
                break;
        }
    }
}
