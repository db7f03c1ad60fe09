/*
 * Receives the outcome of a metadata fetch for one AudioItem on behalf of Audio307813. A
 * successful TrackMetadata goes, together with the stored item, to the activity's static
 * showTrackInfo. An error can at most change the activity's lastErrorText field. The activity and
 * the item are fixed at construction.
 */
package com.pelverel.theoffspringlagulawas;

/**
 * Handles the track info load result. Errors of type -1 and -3 only record their message on the
 * activity. Other types are ignored.
 */
final class Audio307813_MetadataResultCallback
        implements MetadataFetchTask.ResultCallback {
    final Audio307813 activity;
    final AudioItem item;

    @Override
    public final void onResult(final TrackMetadata trackInfoLoadResult) {
        Audio307813.showTrackInfo(this.activity, this.item, trackInfoLoadResult);
    }

    @Override
    public final void onError(final String errorMessage, final int errorType) {
        switch (errorType) {
            case -1:
            case -3:
                this.activity.lastErrorText = errorMessage;
                break;
        }
    }

    Audio307813_MetadataResultCallback(final Audio307813 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
